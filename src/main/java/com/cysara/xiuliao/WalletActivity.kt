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
import base.ComponentActivityBase
import app.chat.CoroutineLauncher
import app.chat2.LoadWalletAction
import app.chat2.WalletNavClickListener
import app.chat2.WalletUtils
import app.remote.ChatRepository

class WalletActivity : ComponentActivityBase() {
    lateinit var repository: ChatRepository
    lateinit var progressBar: ProgressBar
    lateinit var emptyText: TextView
    lateinit var titleText: TextView
    lateinit var ledgerList: LinearLayout
    lateinit var summaryList: LinearLayout
    lateinit var balanceValue: TextView
    lateinit var balanceHint: TextView
    lateinit var accountType: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet)
        repository = ChatRepository(this)
        // Only the exact value "team" picks the team layout; any other scope is treated as
        // personal.
        accountType = WalletUtils.getWalletScope(intent)
        val team = accountType == "team"

        progressBar = findViewById(2131362505)
        emptyText = findViewById(2131361928)
        titleText = findViewById(2131362673)
        ledgerList = findViewById(2131362253)
        summaryList = findViewById(2131362758)
        balanceValue = findViewById(2131362252)
        balanceHint = findViewById(2131362757)
        findViewById<MaterialToolbar>(2131362699).run {
            if (team) title = "团队余额"
            setNavigationOnClickListener { finish() }
        }
        findViewById<View>(2131362672).run {
            // In team scope this view is hidden and gets no click listener.
            isVisible = !team
            if (!team) setOnClickListener(WalletNavClickListener(this@WalletActivity, 1))
        }
        findViewById<TextView>(2131362487).text = if (team) "微信 / 支付宝" else "银行卡"
        findViewById<View>(2131362755).setOnClickListener(WalletNavClickListener(this, 2))
        findViewById<View>(2131362486).setOnClickListener(WalletNavClickListener(this, 3))
    }

    /**
     * Reloads each time the screen returns to the foreground, so the figures reflect changes made
     * on other screens.
     */
    override fun onResume() {
        super.onResume()
        CoroutineLauncher.launch(lifecycleScope, null, LoadWalletAction(this, null), 3)
    }

    /**
     * Returns an unattached row built with ledgerList's layout params; the caller adds it. A blank
     * time hides the time view. Otherwise amountColor is applied to the time text, not the amount.
     */
    fun createLedgerRow(amountColor: Int, title: String, time: String, amount: String): View {
        return LayoutInflater.from(this).inflate(R.layout.item_wallet_ledger, ledgerList, false).apply {
            findViewById<TextView>(R.id.ledger_title).text = title
            findViewById<TextView>(R.id.ledger_time).apply {
                if (time.isBlank()) visibility = View.GONE else { text = time; setTextColor(amountColor) }
            }
            findViewById<TextView>(R.id.ledger_amount).text = amount
        }
    }
}
