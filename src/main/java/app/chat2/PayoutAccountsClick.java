/*
 * Handles taps on the controls of the payout accounts screen.
 */
package app.chat2;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.cysara.xiuliao.AddPayoutAccountActivity;
import com.cysara.xiuliao.PayoutAccountsActivity;

/**
 * One listener serves several buttons, chosen by kind. Value 0 shows a toast, 1 closes
 * the screen, and any other value opens the add-account screen.
 */
public final class PayoutAccountsClick implements View.OnClickListener {
    /**
     * Chosen by the creator. Values other than 0 and 1 open the add screen; none of them does
     * nothing.
     */
    public final int kind;
    public final PayoutAccountsActivity activity;

    public PayoutAccountsClick(PayoutAccountsActivity payoutAccountsActivity, int kind) {
        this.kind = kind;
        this.activity = payoutAccountsActivity;
    }

    @Override
    public final void onClick(View view) {
        PayoutAccountsActivity payoutAccountsActivity = this.activity;
        switch (this.kind) {
            case 0:
                Toast.makeText(payoutAccountsActivity, "\u94f6\u884c\u5361\u4fe1\u606f\u7ed1\u5b9a\u540e\u4e0d\u53ef\u4fee\u6539", Toast.LENGTH_SHORT).show();
                return;
            case 1:
                payoutAccountsActivity.finish();
                return;
            default:
                // The activity's wallet scope is sent as the wallet_scope extra, so
                // AddPayoutAccountActivity gets the same scope value that this screen reports.
                payoutAccountsActivity.startActivity(new Intent(payoutAccountsActivity, AddPayoutAccountActivity.class).putExtra("wallet_scope", payoutAccountsActivity.getWalletScope()));
                return;
        }
    }
}
