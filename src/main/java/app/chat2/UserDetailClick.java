/*
 * Handles the controls of the user detail screen, one class serving several of them through kind.
 * Kind 0 closes the screen, and 1 starts AddFriendTask in the activity's lifecycle scope. Kind 2
 * opens a dialog to edit a remark, which NoteSaveDialogClick saves. Any other value runs
 * shareSessions in the same scope.
 */
package app.chat2;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LifecycleOwnerKt;

import com.cysara.xiuliao.UserDetailActivity;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class UserDetailClick implements View.OnClickListener {
    public final int kind;
    public final UserDetailActivity activity;

    public UserDetailClick(UserDetailActivity userDetailActivity, int kind) {
        this.kind = kind;
        this.activity = userDetailActivity;
    }

    @Override
    public final void onClick(View view) {
        UserDetailActivity activity = this.activity;
        switch (this.kind) {
            case 0:
                activity.finish();
                return;
            case 1:
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        (scope, continuation) -> new AddFriendTask(activity).run(continuation));
                return;

            case 2:
                // The remark dialog opens only for a positive user id. Otherwise the click does
                // nothing.
                if (activity.userId > 0) {
                    // A non-blank groupRoomId makes this a group remark. isBlank is true for empty
                    // or whitespace-only text.
                    boolean isGroupRoom = !StringsKt.isBlank(activity.groupRoomId);
                    // For a group room the click is ignored until identityLoaded is true. A friend
                    // remark has no such condition.
                    if (!isGroupRoom || activity.identityLoaded) {
                        EditText inputField = new EditText(activity);
                        inputField.setHint(isGroupRoom ? "\u8f93\u5165\u7fa4\u5185\u5907\u6ce8" : "\u8f93\u5165\u5907\u6ce8\u540d\u79f0");
                        if (isGroupRoom) {
                            // Only the group remark is prefilled. The friend remark field starts
                            // empty.
                            inputField.setText(activity.groupRemark);
                        }
                        inputField.setMaxLines(1);

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                                .setTitle(isGroupRoom ? "\u7fa4\u5185\u5907\u6ce8" : "\u597d\u53cb\u5907\u6ce8")
                                .setView(inputField);

                        builder.setNegativeButton("\u53d6\u6d88", null);
                        // The group flag decided above travels with the field, so the save path
                        // matches the dialog that was shown.
                        builder.setPositiveButton("\u4fdd\u5b58", new NoteSaveDialogClick(inputField, activity, isGroupRoom));

                        builder.show();
                        return;
                    }
                    return;
                }
                return;
            default:
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        (scope, continuation) -> ShareSessionsCoroutineKt.shareSessions(activity, continuation));
                return;
        }
    }
}
