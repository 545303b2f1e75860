package app.chat2;

import android.content.DialogInterface;
import android.content.Intent;

import app.chat.model.PayoutAccount;
import com.cysara.xiuliao.AddPayoutAccountActivity;
import com.cysara.xiuliao.WithdrawActivity;

/**
 * Listener for the account picker. Value 0 handles a tapped list item, and any other value opens
 * the add-account screen for the team scope.
 */
public final class WithdrawDialogClick implements DialogInterface.OnClickListener {
    public final int switching_field;
    public final WithdrawActivity activity;

    public WithdrawDialogClick(WithdrawActivity withdrawActivity, int i) {
        this.switching_field = i;
        this.activity = withdrawActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        WithdrawActivity withdrawActivity = this.activity;
        switch (this.switching_field) {
            case 0:
                // The tapped index goes straight into methods, so the shown list must match
                // methods in order and size.
                withdrawActivity.showPaymentMethod((PayoutAccount) withdrawActivity.methods.get(i));
                return;
            default:
                int i2 = WithdrawActivity.DEFAULT_ZERO;
                Intent putExtra = new Intent(withdrawActivity, AddPayoutAccountActivity.class).putExtra("wallet_scope", withdrawActivity.getWalletScope());
                withdrawActivity.startActivity(putExtra);
                return;
        }
    }
}
