/*
 * Copies each checkbox toggle of a multi-choice dialog into a shared boolean array, indexed by
 * item position.
 */
package app.chat2;

import android.content.DialogInterface;

public final class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    public final boolean[] checked;

    public MultiChoiceListener(boolean[] checked) {
        this.checked = checked;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
        // which must be below checked.length, or this throws ArrayIndexOutOfBoundsException.
        this.checked[which] = isChecked;
    }
}
