/*
 * Withdrawal screen whose state lives in public fields at the bottom of the class: the balance,
 * the payout accounts and the selected one. onCreate sets up the repository and attaches
 * WithdrawClick to the three buttons. Each onResume launches WithdrawBalanceLoader.
 * showPaymentMethod records and displays a chosen account.
 */
package com.cysara.xiuliao

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import androidx.appcompat.app.AppCompatActivity
import app.chat2.WalletUtils
import app.chat2.WithdrawBalanceLoader
import app.chat2.WithdrawClick
import app.chat.model.PayoutAccount
import app.remote.ChatRepository
import kotlinx.coroutines.launch

class WithdrawActivity : AppCompatActivity() {
    /**
     * Lazy, so the intent is read on first use instead of during construction.
     */
    val walletScope: String by lazy { WalletUtils.getWalletScope(intent) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw)
        repository = ChatRepository(this)
        progressBar = findViewById(R.id.progressBar)

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener {
            finish()
        }
        findViewById<View>(R.id.withdrawAll).setOnClickListener(WithdrawClick(this, 1))
        findViewById<View>(R.id.payoutChooser).setOnClickListener(WithdrawClick(this, 2))
        findViewById<View>(R.id.submitButton).setOnClickListener(WithdrawClick(this, 3))
    }

    override fun onResume() {
        super.onResume()
        lifecycleScope.launch { WithdrawBalanceLoader(this@WithdrawActivity).load() }
    }

    fun showPaymentMethod(account: PayoutAccount?) {
        // Records the choice before updating the labels, so a null argument also clears any
        // earlier selection.
        selectedMethod = account
        findViewById<TextView>(R.id.methodTitleText).text = account?.let {
            // A blank methodLabel falls back to the raw method; for example a blank methodLabel,
            // method "bank" and accountName "Main" give "bank · Main".
            val label = it.methodLabel.ifBlank { it.method }
            "$label · ${it.accountName}"
        } ?: "请添加收款方式"
        findViewById<TextView>(R.id.methodDetailText).text = if (account == null) {
            if (walletScope == "team") "请添加微信或支付宝收款方式" else "请添加银行卡收款方式"
        } else {
            WalletUtils.describeAccount(account)
        }
    }

    lateinit var repository: ChatRepository
    lateinit var progressBar: ProgressBar
    @JvmField var balance = "0.00"
    @JvmField var methods: List<PayoutAccount> = emptyList()
    @JvmField var selectedMethod: PayoutAccount? = null
}
