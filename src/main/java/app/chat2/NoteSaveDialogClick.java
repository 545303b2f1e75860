package app.chat2;

import android.content.DialogInterface;
import android.widget.EditText;

import com.cysara.xiuliao.UserDetailActivity;

/**
 * Reads the field text at save time, untrimmed and possibly empty. It hands that text to
 * SaveRemarkTask along with the group flag that chose the dialog variant.
 */
public final class NoteSaveDialogClick implements DialogInterface.OnClickListener {
    public final EditText editText;
    public final UserDetailActivity activity;
    public final boolean isGroupRoom;

    public NoteSaveDialogClick(EditText editText, UserDetailActivity userDetailActivity, boolean z) {
        this.editText = editText;
        this.activity = userDetailActivity;
        this.isGroupRoom = z;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        int i2 = UserDetailActivity.DEFAULT_PAGE_SIZE_UNUSED;
        String obj = this.editText.getText().toString();
        UserDetailActivity activity = this.activity;
        C4.F_2.f(androidx.lifecycle.V_2.e(activity), null, new SaveRemarkTask(this.isGroupRoom, activity, obj, null), 3);
    }
}
