/*
 * Handles the account screen's controls, with one listener class serving several of them through
 * the kind value set at construction. Kind 0 closes the screen, and 1 launches the activity's
 * image picker for any image type. Kind 2 opens a dialog to edit the nickname. Any other value
 * opens a logout confirmation whose confirm button goes to DialogClickListener mode 0.
 */
package app.chat2;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.chat.model.UserInfo;
import com.cysara.xiuliao.AccountCenterActivity;

public final class AccountCenterClick implements View.OnClickListener {
    /**
     * Fixed at construction. Every value other than 0, 1 and 2 falls to the logout branch.
     */
    public final int kind;
    public final AccountCenterActivity activity;

    public AccountCenterClick(AccountCenterActivity accountCenterActivity, int kind) {
        this.kind = kind;
        this.activity = accountCenterActivity;
    }

    @Override
    public final void onClick(View view) {
        String name;
        AccountCenterActivity accountCenterActivity = this.activity;
        switch (this.kind) {
            case 0:
                accountCenterActivity.finish();
                return;
            case 1:
                accountCenterActivity.imagePickerLauncher.launch("image/*");
                return;
            case 2:
                EditText editText = new EditText(accountCenterActivity);
                UserInfo userInfo = accountCenterActivity.accountState;
                // The prefill prefers the display name. When that name or the whole account state
                // is null, the username is used instead. When the username is also missing, the
                // field gets an empty string, so setText never receives null.
                if (userInfo != null && (name = userInfo.getDisplayName()) != null) {
                    editText.setText(name);
                } else {
                    UserInfo state = accountCenterActivity.accountState;
                    if (state != null) {
                        name = state.getUsername();
                    } else {
                        name = null;
                    }
                    if (name == null) {
                        name = "";
                    }
                    editText.setText(name);
                }
                // Moves the cursor after the prefilled text, so typing appends to the current name
                // instead of inserting at the start.
                editText.setSelection(editText.getText().length());
                editText.setHint("\u8bf7\u8f93\u5165\u6635\u79f0");
                AlertDialog.Builder builder = new AlertDialog.Builder(accountCenterActivity).setTitle("\u4fee\u6539\u6635\u79f0").setView(editText);
                builder.setNegativeButton("\u53d6\u6d88", null);
                // Saving is left to DialogClickDispatcher mode 0, which receives this field.
                DialogClickDispatcher saveListener = new DialogClickDispatcher(0, editText, accountCenterActivity);
                builder.setPositiveButton("\u4fdd\u5b58", saveListener);
                builder.show();
                return;
            default:
                AlertDialog.Builder logoutBuilder = new AlertDialog.Builder(accountCenterActivity).setTitle("\u9000\u51fa\u767b\u5f55");
                logoutBuilder.setMessage("\u786e\u5b9a\u8981\u9000\u51fa\u5f53\u524d\u8d26\u53f7\u5417\uff1f");
                // The cancel button has no listener, so it only dismisses the dialog. Only the
                // confirm button reaches the logout handler.
                logoutBuilder.setNegativeButton("\u53d6\u6d88", null);
                logoutBuilder.setPositiveButton("\u9000\u51fa", new DialogClickListener(0, accountCenterActivity));
                logoutBuilder.show();
                return;
        }
    }
}
