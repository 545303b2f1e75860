/*
 * Shows a personal or team wallet, and the scope read from the intent decides the title, whether
 * the team-balance row appears and which payout hint is shown. onCreate binds the views to public
 * lateinit fields. Each onResume launches LoadWalletAction in lifecycleScope, so the data loads
 * again whenever the screen returns to the front. createLedgerRow builds a single ledger row for
 * the caller to add.
 */
package com.cysara.xiuliao

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import androidx.appcompat.app.AppCompatActivity
import app.chat2.LoadWalletAction
import app.chat2.WalletNavClickListener
import app.chat2.WalletUtils
import app.remote.ChatRepository
import kotlinx.coroutines.launch

class WalletActivity : AppCompatActivity() {
    /**
     * Public and set only in onCreate; reading any of these before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var repository: ChatRepository
    lateinit var progressBar: ProgressBar
    lateinit var balanceText: TextView
    lateinit var teamBalanceText: TextView
    lateinit var ledgerList: LinearLayout
    lateinit var withdrawalList: LinearLayout
    lateinit var ledgerEmpty: TextView
    lateinit var withdrawalEmpty: TextView
    lateinit var scope: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet)
        repository = ChatRepository(this)
        scope = WalletUtils.getWalletScope(intent)
        // Only the exact value "team" selects team mode; any other scope string is treated as the
        // personal wallet.
        val team = scope == "team"

        progressBar = findViewById(R.id.progressBar)
        balanceText = findViewById(R.id.balanceText)
        teamBalanceText = findViewById(R.id.teamBalanceText)
        ledgerList = findViewById(R.id.ledgerList)
        withdrawalList = findViewById(R.id.withdrawalList)
        ledgerEmpty = findViewById(R.id.ledgerEmpty)
        withdrawalEmpty = findViewById(R.id.withdrawalEmpty)
        findViewById<MaterialToolbar>(R.id.toolbar).run {
            if (team) title = "团队余额"
            setNavigationOnClickListener { finish() }
        }
        findViewById<View>(R.id.teamBalanceRow).run {
            // In team mode the row is hidden and gets no click listener; otherwise it is shown and
            // gets a WalletNavClickListener with code 1.
            isVisible = !team
            if (!team) setOnClickListener(WalletNavClickListener(this@WalletActivity, 1))
        }
        findViewById<TextView>(R.id.payoutEntryHint).text = if (team) "微信 / 支付宝" else "银行卡"
        findViewById<View>(R.id.withdrawButton).setOnClickListener(WalletNavClickListener(this, 2))
        findViewById<View>(R.id.payoutEntry).setOnClickListener(WalletNavClickListener(this, 3))
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only after onCreate, so the data is fetched again each time
        // the activity comes back to the foreground; lifecycleScope cancels it if the activity is
        // destroyed.
        lifecycleScope.launch { LoadWalletAction(this@WalletActivity).run() }
    }

    /**
     * Returns an unattached row built with ledgerList's layout params; the caller adds it. A blank
     * detail hides the detail view. The colour is applied to the amount.
     */
    fun createLedgerRow(color: Int, title: String, detail: String, amount: String): View {
        return LayoutInflater.from(this).inflate(R.layout.item_wallet_ledger, ledgerList, false).apply {
            findViewById<TextView>(R.id.ledger_title).text = title
            findViewById<TextView>(R.id.ledger_time).apply {
                // Each call inflates a new view, so hiding the time view here cannot carry over to
                // another row.
                if (detail.isBlank()) visibility = View.GONE else text = detail
            }
            findViewById<TextView>(R.id.ledger_amount).apply { text = amount; setTextColor(color) }
        }
    }
}
