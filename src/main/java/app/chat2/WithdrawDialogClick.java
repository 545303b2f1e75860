/*
 * Handles the payout method chooser on the withdraw screen. Kind 0 applies the tapped list item as
 * the selected method. Any other kind opens the add-account screen with the activity's wallet
 * scope.
 */
package app.chat2;

import android.content.DialogInterface;
import android.content.Intent;

import com.cysara.xiuliao.AddPayoutAccountActivity;
import com.cysara.xiuliao.WithdrawActivity;

public final class WithdrawDialogClick implements DialogInterface.OnClickListener {
    public final int kind;
    public final WithdrawActivity activity;

    public WithdrawDialogClick(WithdrawActivity withdrawActivity, int kind) {
        this.kind = kind;
        this.activity = withdrawActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        WithdrawActivity withdrawActivity = this.activity;
        switch (this.kind) {
            case 0:
                // which is the tapped item's position, so it indexes methods in the same order the
                // labels were built from.
                withdrawActivity.showPaymentMethod(withdrawActivity.methods.get(which));
                return;
            default:
                Intent intent = new Intent(withdrawActivity, AddPayoutAccountActivity.class).putExtra("wallet_scope", withdrawActivity.getWalletScope());
                withdrawActivity.startActivity(intent);
                return;
        }
    }
}
