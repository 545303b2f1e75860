package com.cysara.xiuliao

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import app.chat.model.PayoutAccount
import app.chat2.LoadPayoutAccountsAction
import app.chat2.PayoutAccountsClick
import app.chat2.WalletUtils
import app.chat2.loadPrivilegedStatus
import app.remote.ChatRepository
import kotlinx.coroutines.launch

/**
 * Lists the payout accounts of one wallet scope ("wallet_scope" extra). Only a privileged user
 * edits or deletes them; any other user may add one account.
 */
class PayoutAccountsActivity : AppCompatActivity() {
    val walletScope: String by lazy { WalletUtils.getWalletScope(intent) }

    lateinit var repository: ChatRepository
    lateinit var accountList: LinearLayout
    lateinit var emptyText: TextView
    var isPrivileged = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payout_accounts)
        repository = ChatRepository(this)
        accountList = findViewById(R.id.accountList)
        emptyText = findViewById(R.id.emptyText)
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener(PayoutAccountsClick(this, 1))
        findViewById<View>(R.id.addPayoutPanel).setOnClickListener(PayoutAccountsClick(this, 2))
    }

    /**
     * Reloads on every return, so accounts added, edited or deleted on the form show at once.
     */
    override fun onResume() {
        super.onResume()
        load()
    }

    fun load() {
        lifecycleScope.launch { loadPrivilegedStatus() }
    }

    suspend fun loadPayoutAccounts() {
        LoadPayoutAccountsAction(this).run()
    }

    fun showAccountLockedToast() {
        PayoutAccountsClick(this, 0).onClick(accountList)
    }

    /** Opens the form in edit mode, with the account's fields as extras. */
    fun openEditPayout(account: PayoutAccount) {
        startActivity(
            Intent(this, AddPayoutAccountActivity::class.java)
                .putExtra("wallet_scope", walletScope)
                .putExtra(AddPayoutAccountActivity.EXTRA_PAYOUT_ID, account.id)
                .putExtra(AddPayoutAccountActivity.EXTRA_METHOD, account.method)
                .putExtra(AddPayoutAccountActivity.EXTRA_ACCOUNT_NAME, account.accountName)
                .putExtra(AddPayoutAccountActivity.EXTRA_ACCOUNT_NO, account.accountNo)
                .putExtra(AddPayoutAccountActivity.EXTRA_BANK_NAME, account.bankName)
                .putExtra(AddPayoutAccountActivity.EXTRA_QR_URL, account.qrUrl)
        )
    }
}
