/*
 * Form for adding or editing a payout method of type "bank", "wechat" or "alipay". Intent extras
 * choose the wallet scope, the starting method and, when the payout id is above zero, values that
 * fill the form in edit mode. setPayoutType switches which rows and labels are shown and calls
 * styleTypeButton to highlight the selected type. When the type changes, it also drops any picked
 * image. uploadImage turns a picked image into a temporary file, uploads it as multipart form data
 * and returns the server URL. AddPayoutAccountClickListener with codes 0 to 7 handles clicks, and
 * showError reports input problems.
 */
package com.cysara.xiuliao

import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton

import app.chat2.AddPayoutAccountClickListener
import app.chat2.WalletUtils
import app.media.MediaPreparer
import app.remote.ChatRepository
import app.ui.insets.ModeCallback

import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import coil.Coil
import coil.request.ImageRequest
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class AddPayoutAccountActivity : AppCompatActivity() {

    lateinit var repository: ChatRepository
    lateinit var loadingBar: ProgressBar

    /**
     * Holds the default until onCreate assigns the starting method.
     */
    @JvmField var payoutType = "bank"
    /**
     * 0 means a new entry. A value above 0 turns on edit mode and the prefill.
     */
    var payoutId = 0L
    /**
     * Empty until a bank is set. A saved name that is not in bankNames is stored as the catch-all
     * entry "其他".
     */
    var bankName = ""
    /**
     * Existing QR code address from the intent, which may be absolute or a path relative to
     * API_BASE_URL.
     */
    var qrUrl = ""
    /**
     * Newly picked image. setPayoutType sets it to null whenever the type changes.
     */
    var payoutCodeUri: Uri? = null

    /**
     * lazy delays reading the intent until first use in onCreate, because the intent is not yet
     * attached while the activity is being constructed.
     */
    val walletScope by lazy { WalletUtils.getWalletScope(intent) }

    /**
     * Names offered for selection. The last entry, "其他", also stands for any saved name that is
     * not listed.
     */
    val bankNames = arrayOf(
        "中国工商银行",
        "中国农业银行",
        "中国银行",
        "中国建设银行",
        "交通银行",
        "招商银行",
        "浦发银行",
        "中信银行",
        "中国光大银行",
        "华夏银行",
        "中国民生银行",
        "广发银行",
        "平安银行",
        "兴业银行",
        "邮储银行",
        "北京银行",
        "上海银行",
        "江苏银行",
        "宁波银行",
        "其他"
    )

    /**
     * Registered during construction, as the Activity Result API requires. Results go to
     * ModeCallback with 10 and this activity.
     */
    @Suppress("UNCHECKED_CAST")
    val pickImageLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent(),
        ModeCallback<Uri?>(10, this)
    )

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_payout_account)
        repository = ChatRepository(this)
        loadingBar = findViewById(R.id.pageLoading)

        findViewById<MaterialToolbar>(R.id.toolbar)
            .setNavigationOnClickListener(AddPayoutAccountClickListener(this, 0))
        findViewById<View>(R.id.qrPreview).setOnClickListener(AddPayoutAccountClickListener(this, 1))
        findViewById<View>(R.id.pickImageText).setOnClickListener(AddPayoutAccountClickListener(this, 2))
        findViewById<View>(R.id.typeWechatBtn).setOnClickListener(AddPayoutAccountClickListener(this, 3))
        findViewById<View>(R.id.typeAlipayBtn).setOnClickListener(AddPayoutAccountClickListener(this, 4))
        findViewById<View>(R.id.typeBankBtn).setOnClickListener(AddPayoutAccountClickListener(this, 5))
        findViewById<View>(R.id.bankSelectText).setOnClickListener(AddPayoutAccountClickListener(this, 6))
        findViewById<View>(R.id.submitPayout).setOnClickListener(AddPayoutAccountClickListener(this, 7))

        payoutId = intent.getLongExtra(EXTRA_PAYOUT_ID, 0L)
        // Team scope shows the WeChat and Alipay buttons and hides the bank button. Any other
        // scope shows only the bank button.
        val isTeam = walletScope == "team"
        findViewById<View>(R.id.typeRow).visibility = if (isTeam) View.VISIBLE else View.GONE
        findViewById<View>(R.id.typeWechatBtn).visibility = if (isTeam) View.VISIBLE else View.GONE
        findViewById<View>(R.id.typeAlipayBtn).visibility = if (isTeam) View.VISIBLE else View.GONE
        findViewById<View>(R.id.typeBankBtn).visibility = if (!isTeam) View.VISIBLE else View.GONE

        // ifBlank turns an empty or blank extra into null so the default applies. For example, ""
        // in team scope becomes "wechat", and a missing extra outside team scope becomes "bank".
        val initialMethod = intent.getStringExtra(EXTRA_METHOD)?.ifBlank { null }
            ?: if (isTeam) "wechat" else "bank"
        // Assigned before setPayoutType, so the first call finds no type change and skips its
        // reset branch.
        payoutType = initialMethod
        setPayoutType(initialMethod)

        if (payoutId > 0L) {
            findViewById<MaterialToolbar>(R.id.toolbar).title = "编辑收款方式"
            val accountName = intent.getStringExtra(EXTRA_ACCOUNT_NAME).orEmpty()
            val accountNo = intent.getStringExtra(EXTRA_ACCOUNT_NO).orEmpty()
            val savedBankName = intent.getStringExtra(EXTRA_BANK_NAME).orEmpty()
            qrUrl = intent.getStringExtra(EXTRA_QR_URL).orEmpty()
            findViewById<EditText>(R.id.inputName).setText(accountName)
            findViewById<EditText>(R.id.inputAccount).setText(accountNo)
            // The stored card number is shown through WalletUtils.maskDigits as plain text instead
            // of the raw digits.
            if (initialMethod == "bank") {
                findViewById<TextView>(R.id.inputBankCard).apply {
                    inputType = InputType.TYPE_CLASS_TEXT
                    text = WalletUtils.maskDigits(accountNo)
                }
                if (savedBankName.isNotBlank()) {
                    // A saved name missing from bankNames selects "其他" and shows the custom-bank
                    // row, which is filled with the saved name.
                    bankName = if (bankNames.contains(savedBankName)) savedBankName else "其他"
                    findViewById<TextView>(R.id.bankSelectText).apply {
                        text = if (bankName == "其他") "其他" else bankName
                        setTextColor(getColor(R.color.text_primary))
                    }
                    if (bankName == "其他") {
                        findViewById<View>(R.id.customBankRow).visibility = View.VISIBLE
                        findViewById<EditText>(R.id.inputCustomBank).apply {
                            visibility = View.VISIBLE
                            setText(savedBankName)
                        }
                    }
                }
            }
            // An existing QR code is only loaded in edit mode; payoutCodeUri stays null here.
            if (qrUrl.isNotBlank()) {
                val qrView = findViewById<ImageView>(R.id.qrPreview)
                // Relative paths are resolved against the media server
                val imageUrl = if (!qrUrl.startsWith("http")) {
                    // trimStart drops leading slashes, so "/uploads/a.png" is appended to the base
                    // as "uploads/a.png". Addresses starting with "http", including "https", are
                    // used unchanged.
                    BuildConfig.API_BASE_URL + qrUrl.trimStart('/')
                } else {
                    qrUrl
                }
                val imageLoader = Coil.imageLoader(qrView.context)
                val request = ImageRequest.Builder(qrView.context)
                request.data(imageUrl)
                request.target(qrView)
                // enqueue loads the image asynchronously, and Coil sets it on qrView when it is
                // ready.
                imageLoader.enqueue(request.build())
                findViewById<TextView>(R.id.pickImageText).text = "已有收款码，点击可更换"
            }
        }
    }

    /**
     * Compares against the old payoutType before overwriting it. A real type change clears the
     * picked image and the preview.
     */
    fun setPayoutType(type: String) {
        if (type != payoutType) {
            payoutCodeUri = null
            findViewById<ImageView>(R.id.qrPreview).setImageDrawable(null)
        }
        payoutType = type
        val isQr = type == "wechat" || type == "alipay"
        // For example, "alipay" shows the name and account fields and the QR row and hides the
        // bank card row, while "wechat" hides both the name and the account fields.
        findViewById<View>(R.id.nameLabel).visibility =
            if (type == "wechat") View.GONE else View.VISIBLE
        findViewById<View>(R.id.inputName).visibility =
            if (type == "wechat") View.GONE else View.VISIBLE
        findViewById<View>(R.id.accountRow).visibility =
            if (type == "alipay") View.VISIBLE else View.GONE
        findViewById<View>(R.id.inputAccount).visibility =
            if (type == "alipay") View.VISIBLE else View.GONE
        findViewById<View>(R.id.qrUploadRow).visibility = if (isQr) View.VISIBLE else View.GONE
        findViewById<View>(R.id.bankCardRow).visibility =
            if (type == "bank") View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.nameLabel).text =
            if (type == "bank") "持卡人姓名" else "收款人姓名"
        findViewById<EditText>(R.id.inputName).hint =
            if (type == "bank") "请输入持卡人姓名" else "请输入收款人姓名"
        findViewById<TextView>(R.id.pickImageText).text =
            if (type == "alipay") "点击上传支付宝收款码" else "点击上传微信收款码"
        findViewById<TextView>(R.id.imagePreviewLabel).text =
            if (type == "alipay") "支付宝收款" else if (type == "bank") "银行卡收款" else "微信收款"
        styleTypeButton(R.id.typeWechatBtn, type == "wechat")
        styleTypeButton(R.id.typeAlipayBtn, type == "alipay")
        styleTypeButton(R.id.typeBankBtn, type == "bank")
    }

    /**
     * Selected buttons get the brand color with white text. Unselected buttons get the chip
     * background with primary text.
     */
    fun styleTypeButton(id: Int, selected: Boolean) {
        findViewById<MaterialButton>(id).apply {
            setBackgroundColor(getColor(if (selected) R.color.brand_primary else R.color.bg_chip))
            setTextColor(getColor(if (selected) R.color.white else R.color.text_primary))
        }
    }

    /**
     * The prepared file is uploaded under a timestamped name as "image/jpeg". getOrThrow turns a
     * failed result into an exception for the caller.
     */
    suspend fun uploadImage(uri: Uri): String {
        val file = MediaPreparer.prepareMedia(this, uri, "m.image")
        try {
            val name = "payout_${System.currentTimeMillis()}.jpg"
            val body = MultipartBody.Part.createFormData("file", name, file.asRequestBody("image/jpeg".toMediaType()))
            return repository.uploadFile(body).getOrThrow().url
        } finally {
            // Runs whether the upload succeeds or throws, so the temporary file does not remain.
            file.delete()
        }
    }

    /**
     * Keys of the intent extras that onCreate reads.
     */
    companion object {
        const val EXTRA_PAYOUT_ID = "payout_id"
        const val EXTRA_ACCOUNT_NAME = "account_name"
        const val EXTRA_ACCOUNT_NO = "account_no"
        const val EXTRA_BANK_NAME = "bank_name"
        const val EXTRA_QR_URL = "qr_url"
        const val EXTRA_METHOD = "method"
    }

    /**
     * Only an EditText target gets the inline error and focus. A null target or any other view
     * gets only the toast.
     */
    fun showError(message: String, target: View?) {
        if (target is EditText) {
            target.error = message
            target.requestFocus()
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }



}
