/*
 * Finishes the forward picker when its dialog is cancelled, for example by back or a touch
 * outside, so the screen does not stay open with no dialog.
 */
package app.chat2;

import android.content.DialogInterface;

import com.cysara.xiuliao.ForwardPickerActivity;

public final class ForwardPickerCancelListener implements DialogInterface.OnCancelListener {
    public final ForwardPickerActivity activity;

    public ForwardPickerCancelListener(ForwardPickerActivity forwardPickerActivity) {
        this.activity = forwardPickerActivity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.activity.finish();
    }
}
