/*
 * Dialog button listener for the forward picker that finishes the activity, whichever button
 * triggered it.
 */
package app.chat2;

import android.content.DialogInterface;

import com.cysara.xiuliao.ForwardPickerActivity;

public final class ForwardPickerCloseClick implements DialogInterface.OnClickListener {
    public final int kind;
    public final ForwardPickerActivity activity;

    public ForwardPickerCloseClick(ForwardPickerActivity forwardPickerActivity, int kind) {
        this.kind = kind;
        this.activity = forwardPickerActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        ForwardPickerActivity forwardPickerActivity = this.activity;
        // Both branches finish the activity, so kind only tells the call sites apart and has no
        // effect on behavior.
        switch (this.kind) {
            case 0:
                forwardPickerActivity.finish();
                return;
            default:
                forwardPickerActivity.finish();
                return;
        }
    }
}
