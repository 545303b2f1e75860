/*
 * Runs the red-packet screen in two modes chosen in onCreate. With a packet_id extra it shows a
 * read-only detail view filled by loadRedPacket. Without one it shows the send form, which
 * RedPacketInfoLoader fills in. The fields selectedOption, exclusive and hasPayPassword hold the
 * form state, and refreshPacketUi and showPasswordSetup redraw the views from them. Button and
 * toolbar taps go to RedPacketClickListener or ClickDispatcher with an integer selector and this
 * activity.
 */
package com.cysara.xiuliao

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import app.chat.model.RedPacketDetail
import app.remote.ChatRepository
import app.chat2.ClickDispatcher
import app.chat2.loadRedPacket
import app.chat2.RedPacketClickListener
import app.chat2.RedPacketInfoLoader
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class RedPacketActivity : AppCompatActivity() {
    companion object {
        @JvmStatic
        fun onRedPacketClick(activity: RedPacketActivity, detail: RedPacketDetail) {
            val greeting = detail.greeting.ifBlank { "恭喜发财，大吉大利" }
            // The exclusive prefix appears only when the packet is exclusive and has a non-blank
            // recipient name; otherwise just the greeting or its fallback shows.
            activity.findViewById<TextView>(R.id.greetingText).text =
                if (detail.exclusive && detail.exclusiveName.isNotBlank()) {
                    "发给${detail.exclusiveName}的专属红包\n$greeting"
                } else {
                    greeting
                }
            val mine = activity.findViewById<TextView>(R.id.mineAmountText)
            // The viewer's own amount is shown only after they have claimed; otherwise the view is
            // removed from layout with GONE.
            if (detail.claimed) {
                mine.visibility = View.VISIBLE
                mine.text = "¥${detail.mineAmount}"
            } else {
                mine.visibility = View.GONE
            }
            // Expiry wins over "finished": a packet with expired set but status "finished" still
            // shows the expired text. Otherwise the count shows, for example 3 of 10 claimed gives
            // "3/10".
            val statusText = when {
                detail.expired || detail.status == "expired" -> "已过期，未领取金额已退回"
                detail.status == "finished" -> "已领完"
                else -> "已领取 ${detail.claimedCount}/${detail.count} 个"
            }
            activity.findViewById<TextView>(R.id.metaText).text =
                "${detail.senderName}的红包 · $statusText\n共 ¥${detail.amount} / ${detail.count} 个，已领 ¥${detail.claimedAmount}"
            val claims = activity.findViewById<LinearLayout>(R.id.claimsContainer)
            // Removing old rows first keeps repeated calls from stacking duplicate claim rows.
            claims.removeAllViews()
            val button = activity.findViewById<MaterialButton>(R.id.actionButton)
            // The claim button is shown and rewired only when canClaim is true, so no click
            // handler is set when it stays hidden.
            if (detail.canClaim) {
                button.visibility = View.VISIBLE
                button.text = "开"
                button.setOnClickListener(ClickDispatcher(5, activity, detail))
            } else {
                button.visibility = View.GONE
            }

            if (detail.claims.isEmpty()) {
                val empty = TextView(activity)
                empty.text = "还没有人领取"
                empty.setTextColor(activity.getColor(R.color.fill_loading))
                claims.addView(empty)
            } else {
                // One formatter is made per call and shared by every row. It uses Locale.CHINA and
                // the device's default time zone.
                val format = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
                for (claim in detail.claims) {
                    val row = TextView(activity)
                    val bestLabel = if (claim.bestLuck) " · 手气最佳" else ""
                    // claimedAt is passed to Date, so it is read as milliseconds since the epoch.
                    // A value of 0 or below leaves the time line empty.
                    val time = if (claim.claimedAt > 0) format.format(Date(claim.claimedAt)) else ""
                    val name = claim.displayName.ifBlank { "用户" }
                    row.text = "$name$bestLabel  ¥${claim.amount}\n$time"
                    // These padding values are raw pixels, not dp, so the spacing varies with
                    // screen density.
                    row.setPadding(0, 16, 0, 16)
                    row.setTextColor(activity.getColor(R.color.server))
                    claims.addView(row)
                }
            }
        }

        // Shows one dot per character entered so far.
        @JvmStatic
        fun updateDotMarkers(dotViews: ArrayList<*>, entered: StringBuilder) {
            for (i in dotViews.indices) {
                (dotViews[i] as TextView).text = if (i < entered.length) "●" else ""
            }
        }
    }

    lateinit var repository: ChatRepository
    /**
     * A blank value makes refreshPacketUi show the "请选择" placeholder instead.
     */
    var selectedOption = ""
    var exclusive = false
    var hasPayPassword = false
    var passwordSetupShown = false
    var selectedUserId = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_red_packet)
        repository = ChatRepository(this)

        findViewById<MaterialToolbar>(R.id.toolbar)
            .setNavigationOnClickListener(RedPacketClickListener(this, 0))

        val packetId = intent.getStringExtra("packet_id").orEmpty()
        // Detail mode returns early, so none of the send-form listeners below are attached and
        // RedPacketInfoLoader never runs.
        if (packetId.isNotBlank()) {
            findViewById<MaterialToolbar>(R.id.toolbar).title = "红包详情"
            findViewById<View>(R.id.sendForm).visibility = View.GONE
            findViewById<View>(R.id.passwordForm).visibility = View.GONE
            findViewById<View>(R.id.resultView).visibility = View.VISIBLE
            findViewById<MaterialButton>(R.id.actionButton).visibility = View.GONE
            setLoading(true)
            lifecycleScope.launch { loadRedPacket(packetId) }
            return
        }

        // A direct packet hides the exclusive option and the home tip rows from the start;
        // refreshPacketUi applies the same rule later.
        val direct = intent.getBooleanExtra("direct", false)
        findViewById<View>(R.id.exclusiveRow).visibility =
            if (direct) View.GONE else View.VISIBLE
        findViewById<View>(R.id.exclusiveTipText).visibility =
            if (direct) View.GONE else View.VISIBLE
        findViewById<View>(R.id.exclusiveRow).setOnClickListener(
            RedPacketClickListener(this, 1)
        )
        findViewById<View>(R.id.passwordSetting).setOnClickListener(
            RedPacketClickListener(this, 2)
        )

        findViewById<View>(R.id.homeTipText).visibility =
            if (direct) View.GONE else View.VISIBLE
        findViewById<View>(R.id.homeTitleText).visibility =
            if (direct) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.payPasswordButton).setOnClickListener(
            RedPacketClickListener(this, 3)
        )
        findViewById<MaterialButton>(R.id.actionButton)
            .setOnClickListener(RedPacketClickListener(this, 4))
        lifecycleScope.launch { RedPacketInfoLoader(this@RedPacketActivity).load() }
    }

    fun refreshPacketUi() {
        // The direct flag is read from the intent again on each call rather than stored in a
        // field.
        val direct = intent.getBooleanExtra("direct", false)
        findViewById<TextView>(R.id.exclusiveValueText).text =
            if (exclusive) "专属红包" else "普通红包"
        // The home tip shows only when the packet is neither direct nor exclusive, and the
        // password setting shows only when it is exclusive and not direct. For example, exclusive
        // and not direct hides the tip and shows the setting.
        findViewById<View>(R.id.homeTipText).visibility =
            if (direct || exclusive) View.GONE else View.VISIBLE
        findViewById<View>(R.id.homeTitleText).visibility =
            if (direct || exclusive) View.GONE else View.VISIBLE
        findViewById<View>(R.id.passwordSetting).visibility =
            if (!direct && exclusive) View.VISIBLE else View.GONE
        findViewById<View>(R.id.passwordSettingTitle).visibility =
            if (!direct && exclusive) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.optionValueText).text =
            if (selectedOption.isBlank()) "请选择" else selectedOption
    }

    fun setLoading(loading: Boolean) {
        findViewById<ProgressBar>(R.id.progressBar).visibility =
            if (loading) View.VISIBLE else View.GONE
        // The action button is disabled while loading, so taps cannot start a second request.
        findViewById<MaterialButton>(R.id.actionButton).isEnabled = !loading
    }

    fun showPasswordSetup() {
        // Swaps the send form for the password form. The old-password field appears only when a
        // pay password already exists, and the toolbar title follows the same flag.
        passwordSetupShown = true
        findViewById<View>(R.id.sendForm).visibility = View.GONE
        findViewById<View>(R.id.passwordForm).visibility = View.VISIBLE
        findViewById<View>(R.id.oldPasswordTitle).visibility =
            if (hasPayPassword) View.VISIBLE else View.GONE
        findViewById<MaterialToolbar>(R.id.toolbar).title =
            if (hasPayPassword) "修改支付密码" else "设置支付密码"
        findViewById<MaterialButton>(R.id.actionButton).text = "保存支付密码"
    }

    fun showError(message: String?) {
        // A null message falls back to a generic failure text.
        Toast.makeText(this, message ?: "操作失败", Toast.LENGTH_SHORT).show()
    }
}
