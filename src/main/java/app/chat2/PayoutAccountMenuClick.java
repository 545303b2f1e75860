/*
 * Handles clicks on one payout account row of the payout accounts screen, bound to that account at
 * construction. Kinds 0 and 1 both open the edit screen for the account. Any other kind asks for
 * confirmation before deleting it.
 */
package app.chat2;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.chat.model.PayoutAccount;
import com.cysara.xiuliao.PayoutAccountsActivity;

public final class PayoutAccountMenuClick implements View.OnClickListener {
    public final int kind;
    public final PayoutAccountsActivity activity;
    /**
     * The row's account, handed on to openEditPayout or DialogClickDispatcher. The delete branch
     * calls its getters, so it must be non-null there.
     */
    public final PayoutAccount account;

    public PayoutAccountMenuClick(PayoutAccountsActivity payoutAccountsActivity, PayoutAccount payoutAccount, int kind) {
        this.kind = kind;
        this.activity = payoutAccountsActivity;
        this.account = payoutAccount;
    }

    @Override
    public final void onClick(View view) {
        PayoutAccount payoutAccount = this.account;
        PayoutAccountsActivity payoutAccountsActivity = this.activity;
        switch (this.kind) {
            case 0:
                payoutAccountsActivity.openEditPayout(payoutAccount);
                return;
            case 1:
                payoutAccountsActivity.openEditPayout(payoutAccount);
                return;
            default:
                AlertDialog.Builder builder = new AlertDialog.Builder(payoutAccountsActivity).setTitle("\u5220\u9664\u6536\u6b3e\u65b9\u5f0f");
                StringBuilder sb = new StringBuilder("\u786e\u5b9a\u5220\u9664");
                // The method label and the account name are joined with no separator inside the
                // prompt text.
                sb.append(payoutAccount.getMethodLabel());
                sb.append(payoutAccount.getAccountName());
                sb.append("\u5417\uff1f");
                builder.setMessage(sb.toString());
                // Cancel has no listener, so it only dismisses the dialog and leaves the account
                // as it is.
                builder.setNegativeButton("\u53d6\u6d88", null);
                // Deletion is left to DialogClickDispatcher mode 3. This click itself only shows the
                // prompt.
                builder.setPositiveButton("\u5220\u9664", new DialogClickDispatcher(3, payoutAccountsActivity, payoutAccount));
                builder.show();
                return;
        }
    }
}
