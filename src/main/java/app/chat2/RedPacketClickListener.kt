/*
 * Handles clicks on the red-packet screen, with the type code choosing the action: back,
 * packet-type chooser, member picker, password setup, or send. The send action has two modes.
 * While the password-setup form is shown, it checks and saves a new pay password. Otherwise it
 * checks the amount, count and exclusive member, then opens a full-screen PIN pad. All the pad's
 * key listeners share one digit buffer, the six dot views and one submitting flag.
 */
package app.chat2

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import app.listeners.ClickHandler
import com.cysara.xiuliao.R
import com.cysara.xiuliao.RedPacketActivity
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

internal class RedPacketClickListener(
    private val activity: RedPacketActivity,
    private val type: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (type) {
            0 -> {
                // 返回
                activity.finish()
            }
            1 -> {
                // 弹出红包类型选择
                AlertDialog.Builder(activity).setTitle("红包类型")
                    .setItems(arrayOf<CharSequence>("普通红包", "专属红包"), DialogClickListener(5, activity)).show()
            }
            2 -> {
                // 选择专属成员
                val roomId = activity.intent.getStringExtra("room_id").orEmpty()
                // Runs in lifecycleScope, so the picker's suspend work is cancelled if the
                // activity is destroyed.
                activity.lifecycleScope.launch { openMemberPicker(activity, roomId) }
            }
            3 -> {
                // 设置支付密码
                activity.showPasswordSetup()
            }
            else -> {
                // 发送红包
                if (activity.passwordSetupShown) {
                    // 支付密码设置模式：校验输入后保存支付密码
                    val pwd = activity.findViewById<EditText>(R.id.redPacketPayPasswordInput).text.toString().trim()
                    val confirm = activity.findViewById<EditText>(R.id.redPacketConfirmPasswordInput).text.toString().trim()
                    // Read from redPacketPayPasswordSetupInput and passed to SavePayPasswordTask
                    // together with the new password.
                    val current = activity.findViewById<EditText>(R.id.redPacketPayPasswordSetupInput).text.toString().trim()

                    // Only exactly six digits pass. For example, "12345" and "12345a" are both
                    // rejected. Confirmation is compared only after this format check.
                    if (!pwd.matches(Regex("\\d{6}"))) {
                        activity.showError("支付密码必须是 6 位数字")
                        return
                    }
                    if (pwd != confirm) {
                        activity.showError("两次输入的支付密码不一致")
                        return
                    }

                    activity.setLoading(true)
                    // SavePayPasswordTask ends loading whether the update succeeds or fails, and on
                    // success returns the screen to the send form.
                    activity.lifecycleScope.launch { SavePayPasswordTask(activity, current, pwd).save() }
                    // Returning keeps setup mode from falling through into the send checks below.
                    return
                }

                // 正常页环节：校验数据后展开支付密码输入
                val amountText = activity.findViewById<EditText>(R.id.redPacketAmountInput).text.toString().trim()
                // Direct and exclusive packets always use a count of 1, and the count field is
                // ignored. Otherwise non-numeric text becomes 0, which the count check rejects.
                val count = if (activity.intent.getBooleanExtra("direct", false) || activity.exclusive) {
                    1
                } else {
                    activity.findViewById<EditText>(R.id.redPacketCountInput).text.toString().trim().toIntOrNull() ?: 0
                }
                val remark = activity.findViewById<EditText>(R.id.redPacketRemarkInput).text.toString().trim()

                // An exclusive packet needs selectedUserId above zero. Zero or less is treated as
                // no member chosen.
                if (activity.exclusive && activity.selectedUserId <= 0L) {
                    activity.showError("请选择专属成员")
                    return
                }
                val amount = amountText.toBigDecimalOrNull()
                // The amount must be positive with at most two decimal places. For example, "0.01"
                // passes, while "0", "-1" and "1.500" (scale 3) are rejected.
                if (amount == null || amount <= BigDecimal.ZERO || amount.scale() > 2) {
                    activity.showError("请输入正确的金额")
                    return
                }
                if (count < 1) {
                    activity.showError("请填写红包个数")
                    return
                }

                // Without a pay password, the user is sent to the setup form instead of the PIN
                // pad.
                if (!activity.hasPayPassword) {
                    activity.showError("请先设置 6 位支付密码")
                    activity.showPasswordSetup()
                    return
                }

                // 关闭键盘
                activity.currentFocus?.let { focused ->
                    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(focused.windowToken, 0)
                    focused.clearFocus()
                }

                // 展示金额对应的支付密码键盘弹窗
                val dialog = Dialog(activity).apply {
                    requestWindowFeature(Window.FEATURE_NO_TITLE)
                }
                val view = activity.layoutInflater.inflate(R.layout.dialog_red_packet_pin, null)
                dialog.setContentView(view)
                dialog.window?.apply {
                    setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    // 确保铺满全屏
                    setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    // 去掉默认可能带来的暗背景遮罩
                    setDimAmount(0f)
                }

                // Holds the digits typed so far. The digit keys and the back key all edit this
                // same buffer.
                val pinInput = StringBuilder()
                val digitDots = arrayListOf<TextView>(
                    view.findViewById(R.id.pinDigit1),
                    view.findViewById(R.id.pinDigit2),
                    view.findViewById(R.id.pinDigit3),
                    view.findViewById(R.id.pinDigit4),
                    view.findViewById(R.id.pinDigit5),
                    view.findViewById(R.id.pinDigit6)
                )
                val statusText = view.findViewById<TextView>(R.id.pinStatusText)

                // 金额显示
                val showAmount = amountText.toBigDecimalOrNull()?.setScale(2, RoundingMode.HALF_UP)?.toPlainString() ?: amountText
                view.findViewById<TextView>(R.id.pinAmountTitle).text = "¥$showAmount"

                // Handed to every keypad and cancel listener, so all of them see the same
                // submitting state.
                val passwordSubmittingState = Ref.BooleanRef()
                val digitKeys = listOf(
                    R.id.pinKey0 to '0',
                    R.id.pinKey1 to '1',
                    R.id.pinKey2 to '2',
                    R.id.pinKey3 to '3',
                    R.id.pinKey4 to '4',
                    R.id.pinKey5 to '5',
                    R.id.pinKey6 to '6',
                    R.id.pinKey7 to '7',
                    R.id.pinKey8 to '8',
                    R.id.pinKey9 to '9'
                )
                // Each digit listener captures the amount text, count and remark as they are now.
                // Edits to the form after the pad opens are not used.
                digitKeys.forEach { (id, value) ->
                    view.findViewById<View>(id).setOnClickListener(
                        PinDigitClickListener(
                            value,
                            passwordSubmittingState,
                            pinInput,
                            statusText,
                            activity,
                            amountText,
                            count,
                            remark,
                            dialog,
                            digitDots
                        )
                    )
                }
                // The back key works on the same buffer, status text and dots as the digit keys.
                view.findViewById<View>(R.id.pinKeyBack).setOnClickListener(
                    ClickHandler(
                        2,
                        passwordSubmittingState,
                        pinInput,
                        statusText,
                        digitDots
                    )
                )
                view.findViewById<View>(R.id.pinKeyCancel).setOnClickListener(
                    DialogDismissClickListener(passwordSubmittingState, dialog, 1)
                )
                view.findViewById<View>(R.id.pinCancel).setOnClickListener(
                    DialogDismissClickListener(passwordSubmittingState, dialog, 0)
                )

                // A back press cancels the dialog without checking passwordSubmittingState, unlike
                // the two cancel controls.
                dialog.setCancelable(true)
                dialog.show()
            }
        }
    }
}
