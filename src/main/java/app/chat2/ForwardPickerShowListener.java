/*
 * Replaces the forward picker dialog's positive button handler once the dialog is shown. The new
 * handler is ClickHandler mode 1, which receives the item list, the activity, the dialog and the
 * checked array. Because of this, a tap no longer dismisses the dialog by itself.
 */
package app.chat2;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.cysara.xiuliao.ForwardPickerActivity;

import java.util.List;

import app.listeners.ClickHandler;

public final class ForwardPickerShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final List items;
    public final ForwardPickerActivity activity;
    /**
     * Stored by reference, so changes made to it while the dialog is open are what ClickHandler
     * sees.
     */
    public final boolean[] checked;

    public ForwardPickerShowListener(AlertDialog dialog, List items, ForwardPickerActivity forwardPickerActivity, boolean[] checked) {
        this.dialog = dialog;
        this.items = items;
        this.activity = forwardPickerActivity;
        this.checked = checked;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        AlertDialog alertDialog = this.dialog;
        // getButton returns a button only after the dialog is shown, which is why this wiring
        // happens in onShow and not at build time.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ClickHandler(1, this.items, this.activity, alertDialog, this.checked));
    }
}
