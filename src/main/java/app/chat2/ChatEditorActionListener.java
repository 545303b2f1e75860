/*
 * Sends the chat activity's pending attachments when the keyboard's send action fires.
 */
package app.chat2;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.cysara.xiuliao.ChatActivity;

public final class ChatEditorActionListener implements TextView.OnEditorActionListener {
    public final ChatActivity activity;

    public ChatEditorActionListener(ChatActivity chatActivity) {
        this.activity = chatActivity;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Only the send action is consumed. Any other action id returns false, so the default
        // editor handling still runs.
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            this.activity.sendAttachments();
            return true;
        }
        return false;
    }
}
