package app.chat2;

import android.content.DialogInterface;

import com.cysara.xiuliao.ForwardPickerActivity;

import java.util.List;

import app.listeners.ClickHandler;

/**
 * Attaches ClickHandler mode 1 once the dialog is showing. It shares the items list and the
 * checked array that MultiChoiceListener fills.
 */
public final class ForwardPickerShowListener implements DialogInterface.OnShowListener {
    public final h.i dialog;
    public final List items;
    public final ForwardPickerActivity activity;
    public final boolean[] checked;

    public ForwardPickerShowListener(h.i dialog, List list, ForwardPickerActivity forwardPickerActivity, boolean[] zArr) {
        this.dialog = dialog;
        this.items = list;
        this.activity = forwardPickerActivity;
        this.checked = zArr;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        int i = ForwardPickerActivity.initialFlag;
        h.i alertDialog = this.dialog;
        alertDialog.X.i.setOnClickListener(new ClickHandler(1, this.items, this.activity, alertDialog, this.checked));
    }
}
