/*
 * Saves a remark typed into a dialog on the user detail screen. On the positive click, it reads
 * the field's text and launches SaveRemarkTask in the activity's lifecycle scope, passing along
 * whether the remark is for a group room.
 */
package app.chat2;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.lifecycle.LifecycleOwnerKt;

import com.cysara.xiuliao.UserDetailActivity;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class NoteSaveDialogClick implements DialogInterface.OnClickListener {
    public final EditText editText;
    public final UserDetailActivity activity;
    public final boolean isGroupRoom;

    public NoteSaveDialogClick(EditText editText, UserDetailActivity userDetailActivity, boolean isGroupRoom) {
        this.editText = editText;
        this.activity = userDetailActivity;
        this.isGroupRoom = isGroupRoom;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The text is read once, before the coroutine starts, so later edits to the field do not
        // change what is saved. It is not trimmed, so blank input is passed on as it is.
        String remark = this.editText.getText().toString();
        UserDetailActivity activity = this.activity;
        boolean isGroupRoom = this.isGroupRoom;
        // Because the coroutine runs in lifecycleScope, the save is cancelled if the activity is
        // destroyed before it finishes.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                (scope, continuation) -> new SaveRemarkTask(isGroupRoom, activity, remark).run(continuation));
    }
}
