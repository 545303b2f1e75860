/*
 * Handles the clicks on the payout account screen, with the mode given at construction picking the
 * action: close, pick a code image, switch the payout type, open the bank list, or (any other
 * mode) validate and save. Saving reads the form, checks the fields the current payout type needs,
 * and stops at the first error passed to showError. It then launches a coroutine that uploads a
 * newly picked image and builds a request. The repository updates the account when payoutId is
 * positive and creates one otherwise, and the loading bar shows while this runs.
 */
package app.chat2

import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.cysara.xiuliao.AddPayoutAccountActivity
import com.cysara.xiuliao.R
import kotlinx.coroutines.launch
import app.chat.model.CreatePayoutAccountRequest

/**
 * One listener instance serves one control, so each view gets its own mode value.
 */
class AddPayoutAccountClickListener(
    private val activity: AddPayoutAccountActivity,
    private val mode: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (mode) {
            0 -> activity.finish()
            1 -> activity.pickImageLauncher.launch("image/*")
            2 -> activity.pickImageLauncher.launch("image/*")
            3 -> activity.setPayoutType("wechat")
            4 -> activity.setPayoutType("alipay")
            5 -> activity.setPayoutType("bank")
            // The list comes from activity.bankNames, and the chosen index goes to
            // DialogClickListener created with 1.
            6 -> AlertDialog.Builder(activity)
                .setTitle("选择开户银行")
                .setItems(activity.bankNames, DialogClickListener(1, activity))
                .show()
            else -> {
                // The inputs are trimmed, so a field holding only spaces counts as empty in the
                // checks below.
                val name = activity.findViewById<EditText>(R.id.inputName).text.toString().trim()
                val alipayAccount = activity.findViewById<EditText>(R.id.inputAccount).text.toString().trim()
                val typedCardNo = activity.findViewById<EditText>(R.id.inputBankCard).text.toString().trim()
                // In edit mode the card field shows the stored number masked; unless a new number
                // is typed, the stored number is sent.
                val storedNo = activity.intent.getStringExtra(AddPayoutAccountActivity.EXTRA_ACCOUNT_NO).orEmpty()
                // For a new account (payoutId 0) the typed text is always used. When editing, if
                // the field still holds exactly maskDigits(storedNo), the stored number is sent;
                // any edit sends the typed text.
                val cardNo = if (activity.payoutId > 0L && typedCardNo == WalletUtils.maskDigits(storedNo)) storedNo else typedCardNo
                val customBank = activity.findViewById<EditText>(R.id.inputCustomBank).text.toString().trim()
                // Selecting the "其他" entry means the bank name comes from the free-text field
                // instead of the list.
                val bank = if (activity.bankName == "其他") customBank else activity.bankName
                val type = activity.payoutType

                // Only the first failing check is reported. A wechat account needs only a picked
                // image or an existing qrUrl.
                if (type == "wechat") {
                    if (activity.payoutCodeUri == null && activity.qrUrl.isBlank()) {
                        activity.showError("请上传微信收款码", null)
                        return
                    }
                } else if (type == "alipay") {
                    if (activity.payoutCodeUri == null && activity.qrUrl.isBlank()) {
                        activity.showError("请上传支付宝收款码", null)
                        return
                    }
                    if (alipayAccount.isEmpty()) {
                        activity.showError("请填写支付宝收款账号", activity.findViewById<EditText>(R.id.inputAccount))
                        return
                    }
                    if (name.isEmpty()) {
                        activity.showError("请填写收款人姓名", activity.findViewById<EditText>(R.id.inputName))
                        return
                    }
                } else {
                    // Any type other than wechat or alipay is checked as a bank card.
                    if (name.isEmpty()) {
                        activity.showError("请填写持卡人姓名", activity.findViewById<EditText>(R.id.inputName))
                        return
                    }
                    if (cardNo.isEmpty()) {
                        activity.showError("请填写银行卡号", activity.findViewById<EditText>(R.id.inputBankCard))
                        return
                    }
                    if (activity.bankName.isEmpty()) {
                        activity.showError("请选择开户银行", activity.findViewById<View>(R.id.bankSelectText))
                        return
                    }
                    if (activity.bankName == "其他" && customBank.isEmpty()) {
                        activity.showError("请填写开户银行名称", activity.findViewById<EditText>(R.id.inputCustomBank))
                        return
                    }
                }

                // lifecycleScope is cancelled when the activity is destroyed. The form values were
                // already captured above, so later edits do not change this request.
                activity.lifecycleScope.launch {
                    activity.loadingBar.visibility = View.VISIBLE
                    val result = runCatching {
                        // Only a newly picked image is uploaded; otherwise a QR method keeps the stored
                        // qrUrl and a bank card sends none.
                        val isQr = activity.payoutType == "wechat" || activity.payoutType == "alipay"
                        // Traces: wechat with a picked uri uploads it and sends the returned URL;
                        // alipay with nothing picked sends the stored qrUrl; bank sends "".
                        val uploadUrl = if (isQr && activity.payoutCodeUri != null) activity.uploadImage(activity.payoutCodeUri!!) else if (isQr) activity.qrUrl else ""
                        // 上传后重新读取当前收款方式
                        val currentType = activity.payoutType
                        // wechat sends an empty name. The third value is the alipay account or the
                        // card number. The bank goes only with the bank type, and the fifth value
                        // is always empty.
                        val request = CreatePayoutAccountRequest(
                            currentType,
                            if (currentType == "wechat") "" else name,
                            if (currentType == "alipay") alipayAccount else if (currentType == "bank") cardNo else "",
                            if (currentType == "bank") bank else "",
                            "",
                            uploadUrl,
                            activity.walletScope
                        )
                        // 已有账户则更新，否则新建
                        if (activity.payoutId > 0L) {
                            // getOrThrow rethrows a failed repository result into runCatching, so
                            // its message reaches the failure toast.
                            activity.repository.updatePayoutAccount(activity.payoutId, request).getOrThrow()
                        } else {
                            activity.repository.createPayoutAccount(request).getOrThrow()
                        }
                    }
                    activity.loadingBar.visibility = View.GONE
                    // The screen closes only on success. On failure it stays open with the form
                    // unchanged, so the user can retry.
                    result.onSuccess {
                        Toast.makeText(activity, "收款方式已保存", Toast.LENGTH_SHORT).show()
                        activity.finish()
                    }.onFailure { e ->
                        Toast.makeText(activity, e.message ?: "保存失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

}
