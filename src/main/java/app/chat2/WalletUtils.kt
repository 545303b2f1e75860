/*
 * Provides helpers for wallet screens that turn raw time, account and amount strings into display
 * text or cent values. When parsing fails, they fall back to the input or to null. Both date
 * formatters are single SimpleDateFormat instances held by the object.
 */
package app.chat2

import android.content.Intent
import app.chat.model.PayoutAccount
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** 钱包相关共用工具。 */
object WalletUtils {
    val isoFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
    val displayFormat = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())

    fun formatTimestamp(value: String?): String {
        if (value.isNullOrBlank()) return ""
        // Fractional seconds are dropped here. The UTC zone comes from isoFormat's time zone, and
        // any parse failure returns the raw value.
        val cleaned = value.substringBefore('.') + "Z"
        return runCatching { displayFormat.format(isoFormat.parse(cleaned)!!) }.getOrDefault(value)
    }

    /** 展示银行卡时遮罩中段卡号: "6217 **** 8888" */
    fun maskDigits(value: String): String {
        val digits = value.filter { it.isDigit() }
        // Input with fewer than 8 digits is returned unmasked. For example, "1234567890" becomes
        // "1234 **** 7890".
        if (digits.length < 8) return value
        return "${digits.take(4)} **** ${digits.takeLast(4)}"
    }

    @JvmStatic fun describeAccount(account: PayoutAccount): String = when (account.method) {
        "bank" -> listOf(maskDigits(account.accountNo), account.bankName)
            .filter { it.isNotBlank() }.joinToString(" · ")
        "alipay" -> listOf(account.accountName, account.accountNo, if (account.qrUrl.isNotBlank()) "已上传收款码" else "")
            .filter { it.isNotBlank() }.joinToString(" · ")
        else -> if (account.qrUrl.isNotBlank()) "已上传微信收款码" else account.accountNo
    }

    fun getWalletScope(intent: Intent): String =
        if (intent.getStringExtra("wallet_scope") == "team") "team"
        else "personal"

    /** 金额输入校验并转成分(最多两位小数、非空)。 */
    @JvmStatic fun parseAmountCents(raw: String): Long? {
        val value = raw.trim()
        if (value.isEmpty()) return null
        val parts = value.split('.')
        // This rejects input with more than one dot, or with an empty or non-digit whole part, so
        // "1.2.3" and "-5" return null.
        if (parts.size > 2 || parts[0].isEmpty() || !parts[0].all { it.isDigit() }) return null
        val whole = parts[0].toLongOrNull() ?: return null
        // A single fractional digit is padded with a zero, so "12.5" gives 12 * 100 + 50 = 1250
        // cents.
        val fraction = if (parts.size == 2) {
            val f = parts[1]
            if (f.isEmpty() || f.length > 2 || !f.all { it.isDigit() }) return null
            (if (f.length == 1) f + "0" else f).toLong()
        } else 0L
        return whole * 100 + fraction
    }
}
