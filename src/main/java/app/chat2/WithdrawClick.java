/*
 * Handles the withdraw screen's controls, chosen by kind. Kind 0 closes the screen and 1 fills the
 * amount field with the balance. Kind 2 lets the user pick a payout method. Any other value
 * validates the amount and asks for confirmation. Amounts are compared as the Long values from
 * WalletUtils.parseAmountCents, while the confirm dialog shows the trimmed text the user typed.
 * The withdrawal itself is left to DialogClickHandler, and method selection to
 * WithdrawDialogClick.
 */
package app.chat2;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.chat.model.PayoutAccount;
import com.cysara.xiuliao.AddPayoutAccountActivity;
import com.cysara.xiuliao.R;
import com.cysara.xiuliao.WithdrawActivity;

import java.util.ArrayList;
import java.util.List;

import kotlin.text.StringsKt;

public final class WithdrawClick implements View.OnClickListener {
    public final int kind;
    public final WithdrawActivity activity;

    public WithdrawClick(WithdrawActivity withdrawActivity, int kind) {
        this.kind = kind;
        this.activity = withdrawActivity;
    }

    @Override
    public final void onClick(View view) {
        WithdrawActivity withdrawActivity = this.activity;
        switch (this.kind) {
            case 0:
                withdrawActivity.finish();
                return;
            case 1:
                EditText editText = (EditText) withdrawActivity.findViewById(R.id.input_amount);
                // Copies the balance string as it is, so the field shows the same text the
                // activity holds.
                editText.setText(withdrawActivity.balance);
                return;
            case 2:
                // With no saved methods, the add-account screen opens directly instead of an empty
                // list.
                if (withdrawActivity.methods.isEmpty()) {
                    Intent intent = new Intent(withdrawActivity, AddPayoutAccountActivity.class).putExtra("wallet_scope", withdrawActivity.getWalletScope());
                    withdrawActivity.startActivity(intent);
                    return;
                }
                List<PayoutAccount> list = withdrawActivity.methods;
                // Labels follow the order of methods one to one, so the tapped index in
                // WithdrawDialogClick mode 0 maps straight back through methods.get.
                ArrayList labels = new ArrayList(list.size());
                for (PayoutAccount account : list) {
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append(account.getMethodLabel());
                    sb2.append(" \u00b7 ");
                    sb2.append(account.getAccountName());
                    sb2.append("  ");
                    // Each label reads: method label, a middle dot, account name, two spaces, then
                    // the text from WalletUtils.describeAccount.
                    sb2.append(WalletUtils.describeAccount(account));
                    labels.add(sb2.toString());
                }
                String[] items = (String[]) labels.toArray(new String[0]);
                AlertDialog.Builder builder = new AlertDialog.Builder(withdrawActivity).setTitle("\u9009\u62e9\u6536\u6b3e\u65b9\u5f0f");
                // Mode 0 selects the tapped method, and mode 1 opens the add screen.
                WithdrawDialogClick itemsClickListener = new WithdrawDialogClick(withdrawActivity, 0);
                builder.setItems(items, itemsClickListener);
                WithdrawDialogClick addCallback = new WithdrawDialogClick(withdrawActivity, 1);
                builder.setNeutralButton("\u6dfb\u52a0\u65b0\u7684", addCallback);
                builder.setNegativeButton("\u53d6\u6d88", null);
                builder.show();
                return;
            default:
                // The trimmed text is both parsed here and shown later in the prompt, so leading
                // or trailing spaces reach neither.
                String amountText = StringsKt.trim(((EditText) withdrawActivity.findViewById(R.id.input_amount)).getText().toString()).toString();
                Long amountCents = WalletUtils.parseAmountCents(amountText);
                // A balance that parses to null counts as zero, so any positive amount then fails
                // the balance check.
                Long parsedBalance = WalletUtils.parseAmountCents(withdrawActivity.balance);
                long balanceCents = parsedBalance != null ? parsedBalance.longValue() : 0L;
                PayoutAccount payoutAccount = withdrawActivity.selectedMethod;
                // The checks run in order: the amount must parse to a value above zero, it must
                // not exceed the balance, and a method must be selected. The first failure shows
                // its toast and stops. For example, if the input parses to 15000 and the balance
                // to 10000, the second check fails.
                if (amountCents != null && amountCents.longValue() > 0) {
                    // An amount equal to the balance is allowed. Only a strictly larger amount is
                    // refused.
                    if (amountCents.longValue() > balanceCents) {
                        Toast.makeText(withdrawActivity, "\u63d0\u73b0\u91d1\u989d\u4e0d\u80fd\u8d85\u8fc7\u53ef\u7528\u4f59\u989d", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (payoutAccount == null) {
                        Toast.makeText(withdrawActivity, "\u8bf7\u5148\u6dfb\u52a0\u6536\u6b3e\u65b9\u5f0f", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(withdrawActivity).setTitle("\u786e\u8ba4\u63d0\u73b0");

                        StringBuilder sb = new StringBuilder("\u786e\u8ba4\u63d0\u73b0 \u00a5");
                        sb.append(amountText);
                        sb.append(" \u5230");
                        sb.append(payoutAccount.getMethodLabel());
                        sb.append("\uff08");
                        sb.append(payoutAccount.getAccountName());
                        sb.append("\uff09\u5417\uff1f");

                        confirmBuilder.setMessage(sb.toString());
                        confirmBuilder.setNegativeButton("\u53d6\u6d88", null);
                        // DialogClickHandler receives the typed amount text, not the parsed value,
                        // together with the selected account.
                        confirmBuilder.setPositiveButton("\u786e\u8ba4", new DialogClickHandler(withdrawActivity, amountText, payoutAccount));
                        confirmBuilder.show();
                        return;
                    }
                } else {
                    Toast.makeText(withdrawActivity, "\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u63d0\u73b0\u91d1\u989d", Toast.LENGTH_SHORT).show();
                    return;
                }
        }
    }
}
