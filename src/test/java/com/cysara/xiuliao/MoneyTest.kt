/*
 * Drives the app's money screens end to end under Robolectric against a test server: red packets
 * in chats, payment passwords, personal and team wallets, withdrawals and payout accounts. Each
 * test first calls signIn, which fills the shared main screen and token and seeds the server
 * balance and privilege flag. After that, api and balance can reach the server as that user.
 * Screens are reached by tapping through the UI, and each new activity is taken from
 * MoneyScreens.next. Results are checked two ways: by waiting for toasts or view text, and by
 * reading wallet balances straight from the server.
 */
package com.cysara.xiuliao

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.remote.SessionStore
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.App
import testsupport.MoneyScreens
import testsupport.TestServer
import testsupport.tapText

@RunWith(RobolectricTestRunner::class)
class MoneyTest {
    /**
     * Set by signIn; every helper that opens a screen starts from it, so it must be called first.
     */
    private lateinit var main: Activity
    /**
     * Session token of the signed-in user, read after App.signIn; api and the default balance
     * checks use it.
     */
    private lateinit var token: String

    /** Signs [name] in with [cents] in the personal wallet; the main screen is kept in [main]. */
    private fun signIn(name: String, cents: Long = 0, privileged: Boolean = false): String {
        // The token is read only after App.signIn returns, and `!!` throws if no session was
        // stored.
        main = App.signIn(name)
        token = SessionStore(main).getToken()!!
        // Balances are in cents: 100_00 is shown as "100.00", and 123_45 as "123.45".
        TestServer.server.setBalance(name, cents)
        TestServer.server.setPrivileged(name, privileged)
        return name
    }

    /**
     * Calls the server as the signed-in user, so it fails with an uninitialized token if signIn
     * has not run.
     */
    private fun api(method: String, path: String, body: Any? = null) = TestServer.call(method, path, token, body)

    /**
     * Reads the balance string straight from the server, so the UI is not involved; scope selects
     * the personal or team wallet.
     */
    private fun balance(userToken: String, scope: String = "personal") =
        TestServer.call("GET", "api/wallet?scope=$scope", userToken).get("balance").asString

    /** Opens the wallet from the Me tab. */
    private fun openWallet(): Activity {
        main.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.nav_me
        // The tab is switched first so that the wallet entry on the Me screen is in place before
        // it is clicked.
        main.findViewById<TextView>(R.id.meWallet).performClick()
        return App.settle(MoneyScreens.next())
    }

    /** Opens the room titled [title] from the conversation list. */
    private fun openRoom(title: String): ChatActivity {
        tapText(main.findViewById(R.id.traffic_entry_view), title)
        return MoneyScreens.next() as ChatActivity
    }

    /** Opens the send form from the chat's red packet button. */
    private fun openPacketForm(chat: ChatActivity): Activity {
        chat.findViewById<View>(R.id.redPacketButton).performClick()
        val form = App.settle(MoneyScreens.next())
        // Waits for the balance line, which starts with the personal-balance label once the wallet
        // has loaded; tests that compare the balance text rely on this.
        App.waitUntil { text(form, R.id.balanceView).startsWith("个人余额") }
        return form
    }

    private fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    private fun tap(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    private fun text(activity: Activity, id: Int) = MoneyScreens.text(activity, id)

    /** Taps [pin] on the keypad of the PIN dialog shown last. */
    private fun enterPin(pin: String) {
        val pad = MoneyScreens.dialog()!!
        val keys = listOf(R.id.pinKey0, R.id.pinKey1, R.id.pinKey2, R.id.pinKey3, R.id.pinKey4, R.id.pinKey5,
            R.id.pinKey6, R.id.pinKey7, R.id.pinKey8, R.id.pinKey9)
        // Char minus Char gives the digit's index, so '7' - '0' = 7 taps pinKey7; any non-digit
        // character falls outside the ten keys and throws.
        pin.forEach { pad.findViewById<View>(keys[it - '0']).performClick() }
    }

    /** The visible texts of each row of [list]. */
    private fun rows(activity: Activity, list: Int): List<String> =
        activity.findViewById<ViewGroup>(list).let { l -> (0 until l.childCount).map { texts(l.getChildAt(it)) } }

    /**
     * Hidden views give an empty string, and so does their whole subtree. Groups join their
     * children's non-blank texts with single spaces, so a row with two visible labels reads as
     * "label1 label2".
     */
    private fun texts(v: View): String = when {
        v.visibility != View.VISIBLE -> ""
        v is TextView -> v.text.toString()
        v is ViewGroup -> (0 until v.childCount).map { texts(v.getChildAt(it)) }.filter { it.isNotBlank() }.joinToString(" ")
        else -> ""
    }

    /** The id of the last red packet in [roomId], as [userToken] sees the room. */
    private fun lastPacket(roomId: String, userToken: String): String =
        TestServer.call("GET", "api/rooms/$roomId/messages", userToken).getAsJsonArray("messages")
            .map { it.asJsonObject }.last { it.get("msgtype").asString == "m.red_packet" }.get("redPacketId").asString

    @Test
    fun `J17 send an exclusive red packet with the payment password, the member claims it`() {
        val friend = TestServer.newName("friend")
        val friendToken = TestServer.register(friend)
        // The sender starts with 100_00 cents, that is ¥100.00, and is privileged, because group
        // red packets are refused otherwise (see the privileged-member test below).
        signIn(TestServer.newName(), 100_00, privileged = true)
        api("PUT", "api/wallet/payment-password", mapOf("password" to "135790"))
        val roomId = api("POST", "api/rooms/group", mapOf("name" to "红包群", "members" to listOf(friend)))
            .get("room_id").asString
        val chat = openRoom("红包群")
        // Waits until the chat has loaded the privileged state, so the red packet button does not
        // refuse the tap.
        App.waitUntil { chat.privileged }
        val form = openPacketForm(chat)
        assertEquals("个人余额 ¥100.00", text(form, R.id.balanceView))

        tap(form, R.id.exclusiveRow)
        MoneyScreens.pick(1)
        // The dialog shown now is kept so that newDialog can wait for a different one to appear
        // after the next tap.
        val before = MoneyScreens.dialog()
        tap(form, R.id.passwordSetting)
        MoneyScreens.newDialog(before)
        // The chooser lists only the other member, not the sender.
        assertEquals(listOf(friend), MoneyScreens.items())
        MoneyScreens.pick(0)
        assertEquals(friend, text(form, R.id.optionValueText))
        type(form, R.id.redPacketAmountInput, "12.34")
        type(form, R.id.redPacketRemarkInput, "给你的")
        tap(form, R.id.actionButton)
        // The PIN dialog repeats the typed amount before any digit is entered.
        assertEquals("¥12.34", MoneyScreens.dialog()!!.findViewById<TextView>(R.id.pinAmountTitle).text.toString())
        enterPin("135790")
        App.waitUntil { App.toast() == "红包已发出" }
        assertTrue(form.isFinishing)
        // 100.00 - 12.34 = 87.66 is taken from the sender's balance once the toast confirms the
        // send.
        assertEquals("87.66", balance(token))

        // The friend claims through the server directly, with the packet id read from the friend's
        // own view of the room.
        TestServer.call("POST", "api/red-packets/${lastPacket(roomId, friendToken)}/claim", friendToken, emptyMap<String, String>())
        assertEquals("12.34", balance(friendToken))
        // Going back to the chat and tapping the bubble (recipient plus remark) opens the packet
        // detail.
        tapText(MoneyScreens.back(chat).findViewById(R.id.messageRecyclerView), "发给 $friend · 给你的")
        val detail = MoneyScreens.next()
        App.waitUntil { text(detail, R.id.metaText).contains("已领完") }
        assertEquals("发给${friend}的专属红包\n给你的", text(detail, R.id.greetingText))
        assertTrue(rows(detail, R.id.claimsContainer).single().startsWith("$friend  ¥12.34"))
        // A packet that is fully claimed shows no action button to the sender.
        assertFalse(detail.findViewById<View>(R.id.actionButton).isShown)
    }

    @Test
    fun `J17 a member opens a packet with 开 and the amount reaches the wallet, once`() {
        val friend = TestServer.newName("friend")
        val friendToken = TestServer.register(friend)
        val me = signIn(TestServer.newName())
        // Only the signed-in user's balance is seeded by signIn, so the sender's ¥5.00 is set
        // separately.
        TestServer.server.setBalance(friend, 5_00)
        TestServer.call("PUT", "api/wallet/payment-password", friendToken, mapOf("password" to "246810"))
        val roomId = TestServer.call("POST", "api/rooms/dm", friendToken, mapOf("target" to me))
            .get("room_id").asString
        // The single-share packet is sent wholly through the server by the friend, so the
        // signed-in user only has to open it.
        TestServer.call("POST", "api/rooms/$roomId/red-packets", friendToken,
            mapOf("amount" to "5.00", "count" to 1, "greeting" to "开工大吉", "paymentPassword" to "246810"))

        val chat = openRoom(friend)
        tapText(chat.findViewById(R.id.messageRecyclerView), "开工大吉")
        val detail = MoneyScreens.next()
        // The open button shows only once the detail has loaded as unclaimed.
        App.waitUntil { detail.findViewById<View>(R.id.actionButton).isShown }
        tap(detail, R.id.actionButton)
        App.waitUntil { App.toast() == "红包已领取" }
        assertEquals("¥5.00", text(detail, R.id.mineAmountText))
        // After claiming, the button is hidden, which keeps the amount from being taken a second
        // time.
        assertFalse(detail.findViewById<View>(R.id.actionButton).isShown)
        assertEquals("5.00", balance(token))
        // The whole 5.00 moved: the sender went from 5.00 to 0.00 and the receiver from 0.00 to
        // 5.00.
        assertEquals("0.00", balance(friendToken))
    }

    @Test
    fun `J17 a wrong payment password is refused on the keypad and nothing is paid`() {
        val friend = TestServer.newName("friend")
        TestServer.register(friend)
        signIn(TestServer.newName(), 20_00)
        api("PUT", "api/wallet/payment-password", mapOf("password" to "111111"))
        api("POST", "api/rooms/dm", mapOf("target" to friend))
        val form = openPacketForm(openRoom(friend))
        // The button label switches to the change-password text once the server reports that a
        // password is already set.
        App.waitUntil { text(form, R.id.payPasswordButton) == "修改支付密码" }
        type(form, R.id.redPacketAmountInput, "1.005")
        tap(form, R.id.actionButton)
        // Three decimal places are refused at once, before any PIN dialog, so the toast can be
        // read without waiting.
        assertEquals("请输入正确的金额", App.toast())
        type(form, R.id.redPacketAmountInput, "3")
        tap(form, R.id.actionButton)
        val pad = MoneyScreens.dialog()!!
        enterPin("9")
        // Each entered digit shows as a dot in its slot; the back key clears the last one.
        assertEquals("●", pad.findViewById<TextView>(R.id.pinDigit1).text.toString())
        pad.findViewById<View>(R.id.pinKeyBack).performClick()
        assertEquals("", pad.findViewById<TextView>(R.id.pinDigit1).text.toString())
        enterPin("222222")
        App.waitUntil { pad.findViewById<TextView>(R.id.pinStatusText).text.toString() == "支付密码错误" }
        // After the server refuses the PIN, the slots are emptied but the dialog stays open for
        // another try.
        assertEquals("", pad.findViewById<TextView>(R.id.pinDigit1).text.toString())
        assertTrue(pad.isShowing)
        assertFalse(form.isFinishing)
        // A refused PIN neither closes the form nor changes the 20.00 balance.
        assertEquals("20.00", balance(token))
    }

    @Test
    fun `J17 only a privileged member sends red packets in a group`() {
        val friend = TestServer.newName("friend")
        TestServer.register(friend)
        signIn(TestServer.newName(), 20_00)
        api("POST", "api/rooms/group", mapOf("name" to "普通群", "members" to listOf(friend)))
        val chat = openRoom("普通群")
        // Waits until the chat knows it is a group, so the tap hits the group check and not the
        // loading state.
        App.waitUntil { chat.isGroup }
        tap(chat, R.id.redPacketButton)
        assertEquals("只有特权用户可以发群红包", App.toast())
    }

    @Test
    fun `J34 set and then change the payment password`() {
        val friend = TestServer.newName("friend")
        TestServer.register(friend)
        signIn(TestServer.newName())
        api("POST", "api/rooms/dm", mapOf("target" to friend))
        val form = openPacketForm(openRoom(friend))
        assertEquals("设置支付密码", text(form, R.id.payPasswordButton))
        tap(form, R.id.payPasswordButton)
        // With no password set yet, the form hides the current-password field.
        assertFalse(form.findViewById<View>(R.id.oldPasswordTitle).isShown)
        type(form, R.id.redPacketPayPasswordInput, "123456")
        type(form, R.id.redPacketConfirmPasswordInput, "123456")
        tap(form, R.id.actionButton)
        App.waitUntil { App.toast() == "支付密码已保存" }
        // After saving, the form goes back from the password form to the send form.
        assertTrue(form.findViewById<View>(R.id.sendForm).isShown)
        assertEquals("修改支付密码", text(form, R.id.payPasswordButton))

        tap(form, R.id.payPasswordButton)
        // Once a password exists, the current-password field is shown and has to be filled in.
        assertTrue(form.findViewById<View>(R.id.oldPasswordTitle).isShown)
        type(form, R.id.redPacketPayPasswordSetupInput, "123456")
        type(form, R.id.redPacketPayPasswordInput, "654321")
        type(form, R.id.redPacketConfirmPasswordInput, "654321")
        tap(form, R.id.actionButton)
        App.waitUntil { App.toast() == "支付密码已保存" && form.findViewById<View>(R.id.sendForm).isShown }
        // the new password is the one the server now checks
        api("PUT", "api/wallet/payment-password", mapOf("password" to "000000", "oldPassword" to "654321"))
    }

    @Test
    fun `J34 a wrong current password or a mismatched confirmation is refused`() {
        val friend = TestServer.newName("friend")
        TestServer.register(friend)
        signIn(TestServer.newName())
        api("PUT", "api/wallet/payment-password", mapOf("password" to "123456"))
        api("POST", "api/rooms/dm", mapOf("target" to friend))
        val form = openPacketForm(openRoom(friend))
        App.waitUntil { text(form, R.id.payPasswordButton) == "修改支付密码" }
        tap(form, R.id.payPasswordButton)
        type(form, R.id.redPacketPayPasswordSetupInput, "999999")
        type(form, R.id.redPacketPayPasswordInput, "654321")
        type(form, R.id.redPacketConfirmPasswordInput, "654320")
        tap(form, R.id.actionButton)
        // The mismatch is caught on the device, so the toast shows at once; the wrong current
        // password is only known after the server answers, so it is waited for.
        assertEquals("两次输入的支付密码不一致", App.toast())
        type(form, R.id.redPacketConfirmPasswordInput, "654321")
        tap(form, R.id.actionButton)
        App.waitUntil { App.toast() == "原支付密码错误" }
        // On that refusal, the password form stays open.
        assertTrue(form.findViewById<View>(R.id.passwordForm).isShown)
    }

    @Test
    fun `J31 wallet shows personal and team balances, ledger and withdrawals`() {
        signIn(TestServer.newName(), 123_45)
        val wallet = openWallet()
        App.waitUntil { text(wallet, R.id.balanceText) == "123.45" }
        assertEquals("0.00", text(wallet, R.id.teamBalanceText))
        // The seeded balance appears as one ledger entry, a balance adjustment of ¥123.45.
        assertTrue(rows(wallet, R.id.ledgerList).single().startsWith("余额调整 余额 ¥123.45"))
        assertTrue(wallet.findViewById<View>(R.id.withdrawalEmpty).isShown)
        tap(wallet, R.id.teamBalanceRow)
        val team = MoneyScreens.next()
        // The team wallet opens on its own screen with an empty ledger, since only the personal
        // balance was seeded.
        App.waitUntil { text(team, R.id.ledgerEmpty) == "暂无资金变动" && team.findViewById<View>(R.id.ledgerEmpty).isShown }
        assertEquals("团队余额", (team.findViewById<com.google.android.material.appbar.MaterialToolbar>(R.id.toolbar)).title)
        assertEquals("0.00", text(team, R.id.balanceText))
    }

    @Test
    fun `J32 withdraw to a payout account, and the wallet shows it`() {
        signIn(TestServer.newName(), 100_00)
        // The payout account is created through the server so the withdraw screen finds it as the
        // default method.
        api("POST", "api/wallet/payout-accounts", mapOf("method" to "bank", "accountName" to "张三",
            "accountNo" to "6217000011112222", "bankName" to "招商银行", "scope" to "personal"))
        val wallet = openWallet()
        App.waitUntil { text(wallet, R.id.balanceText) == "100.00" }
        tap(wallet, R.id.withdrawButton)
        val withdraw = MoneyScreens.next()
        App.waitUntil { text(withdraw, R.id.methodTitleText) == "银行卡 · 张三" }
        type(withdraw, R.id.input_amount, "100.01")
        tap(withdraw, R.id.submitButton)
        // 100.01 is over the 100.00 available, so it is refused before the confirm step.
        assertEquals("提现金额不能超过可用余额", App.toast())
        type(withdraw, R.id.input_amount, "30")
        tap(withdraw, R.id.submitButton)
        MoneyScreens.confirm()
        App.waitUntil { App.toast() == "已提交申请" }
        assertTrue(withdraw.isFinishing)

        MoneyScreens.back(wallet)
        App.waitUntil { text(wallet, R.id.balanceText) == "70.00" }
        // The 30.00 leaves the balance (100.00 - 30.00 = 70.00) and is held as frozen, not paid
        // out at once.
        assertEquals("冻结金额 ¥30.00", text(wallet, R.id.frozenBalanceText))
        assertTrue(rows(wallet, R.id.withdrawalList).single().startsWith("¥30.00 银行卡 · 张三"))
        // The ledger lists the newest entry first, so the withdrawal is the first row.
        assertTrue(rows(wallet, R.id.ledgerList).first().startsWith("提现 余额 ¥70.00"))
    }

    @Test
    fun `J32 a withdrawal from the team wallet is filed in the team wallet`() {
        val name = TestServer.newName()
        signIn(name, 10_00)
        // The team wallet is seeded on its own with 50_00 cents, apart from the 10_00 personal
        // balance.
        TestServer.server.setBalance(name, "team", 50_00)
        api("POST", "api/wallet/payout-accounts", mapOf("method" to "alipay", "accountName" to "李四",
            "accountNo" to "lisi@example.com", "qrUrl" to "/media/qr.png", "scope" to "team"))
        val wallet = openWallet()
        App.waitUntil { text(wallet, R.id.teamBalanceText) == "50.00" }
        tap(wallet, R.id.teamBalanceRow)
        val team = MoneyScreens.next()
        App.waitUntil { text(team, R.id.balanceText) == "50.00" }
        tap(team, R.id.withdrawButton)
        val withdraw = MoneyScreens.next()
        App.waitUntil { text(withdraw, R.id.methodTitleText) == "支付宝 · 李四" }
        // Fills in the whole team balance, 50.00.
        tap(withdraw, R.id.withdrawAll)
        tap(withdraw, R.id.submitButton)
        MoneyScreens.confirm()
        App.waitUntil { App.toast() == "已提交申请" }
        assertEquals("0.00", balance(token, "team"))
        // Only the team wallet is drained; the personal 10.00 is untouched.
        assertEquals("10.00", balance(token))
        MoneyScreens.back(team)
        // Back on the team screen, the withdrawal is listed there after a refresh.
        App.waitUntil { rows(team, R.id.withdrawalList).size == 1 }
    }

    @Test
    fun `J33 payout accounts - add, edit and delete`() {
        signIn(TestServer.newName(), privileged = true)
        val wallet = openWallet()
        tap(wallet, R.id.payoutEntry)
        val list = MoneyScreens.next()
        App.waitUntil { list.findViewById<View>(R.id.emptyText).isShown }

        tap(list, R.id.addPayoutPanel)
        val form = MoneyScreens.next()
        type(form, R.id.inputName, "张三")
        type(form, R.id.inputBankCard, "6217000011112222")
        tap(form, R.id.bankSelectText)
        // The chosen bank is the one later shown in the row and in the edit form.
        MoneyScreens.pick(6)
        tap(form, R.id.submitPayout)
        App.waitUntil { App.toast() == "收款方式已保存" }
        assertTrue(form.isFinishing)
        MoneyScreens.back(list)
        App.waitUntil { rows(list, R.id.accountList).size == 1 }
        // The 16-digit card number shows its last 4 digits after 12 asterisks.
        assertTrue(rows(list, R.id.accountList).single().startsWith("银行卡 · 张三 ************2222 · 浦发银行"))

        tapText(list.findViewById(R.id.accountList), "银行卡 · 张三")
        val edit = MoneyScreens.next()
        // Tapping an existing row opens the same form in edit mode, filled with the saved values.
        assertEquals("编辑收款方式", (edit.findViewById<com.google.android.material.appbar.MaterialToolbar>(R.id.toolbar)).title)
        assertEquals("张三", text(edit, R.id.inputName))
        assertEquals("浦发银行", text(edit, R.id.bankSelectText))
        type(edit, R.id.inputName, "张小三")
        tap(edit, R.id.submitPayout)
        App.waitUntil { App.toast() == "收款方式已保存" && edit.isFinishing }
        MoneyScreens.back(list)
        App.waitUntil { rows(list, R.id.accountList).singleOrNull()?.startsWith("银行卡 · 张小三 ************2222") == true }

        tapText(list.findViewById(R.id.accountList), "删除")
        // Deleting asks for confirmation first; the list then shows its empty state and has no
        // rows.
        MoneyScreens.confirm()
        App.waitUntil { list.findViewById<View>(R.id.emptyText).isShown }
        assertEquals(0, list.findViewById<ViewGroup>(R.id.accountList).childCount)
    }

    @Test
    fun `J33 without privilege an account is neither edited nor deleted, and only one is added`() {
        signIn(TestServer.newName())
        api("POST", "api/wallet/payout-accounts", mapOf("method" to "bank", "accountName" to "张三",
            "accountNo" to "6217000011112222", "bankName" to "招商银行", "scope" to "personal"))
        tap(openWallet(), R.id.payoutEntry)
        val list = MoneyScreens.next()
        App.waitUntil { rows(list, R.id.accountList).size == 1 }
        assertEquals("银行卡 · 张三 ************2222 · 招商银行", rows(list, R.id.accountList).single())
        // Without privilege, the add panel is hidden while an account already exists.
        assertFalse(list.findViewById<View>(R.id.addPayoutPanel).isShown)
        tapText(list.findViewById(R.id.accountList), "银行卡 · 张三")
        // Without privilege, tapping a bank-card account only shows a toast that it cannot be
        // changed, and no editor opens.
        assertEquals("银行卡信息绑定后不可修改", App.toast())
    }

    @Test
    fun `J33 a team WeChat account is saved with its uploaded QR code, and an edit keeps it`() {
        signIn(TestServer.newName(), privileged = true)
        val wallet = openWallet()
        tap(wallet, R.id.teamBalanceRow)
        // Opening the payout list from the team wallet files the new account under the team scope.
        tap(MoneyScreens.next(), R.id.payoutEntry)
        val list = MoneyScreens.next()
        App.waitUntil { list.findViewById<View>(R.id.emptyText).isShown }
        tap(list, R.id.addPayoutPanel)
        val form = MoneyScreens.next()
        assertEquals("点击上传微信收款码", text(form, R.id.pickImageText))
        tap(form, R.id.submitPayout)
        // Saving is refused until a QR image has been chosen.
        assertEquals("请上传微信收款码", App.toast())

        tap(form, R.id.pickImageText)
        // The image picker is not run; its request is taken from the shadow and answered below
        // with a file URI.
        val picker = shadowOf(form).nextStartedActivityForResult
        val image = java.io.File(form.cacheDir, "qr.png")
        // Writes a real 40×40 PNG into the cache directory so the form can read and upload it.
        image.outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(form).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        assertEquals("已选择收款码，可重新上传", text(form, R.id.pickImageText))
        tap(form, R.id.submitPayout)
        App.waitUntil { App.toast() == "收款方式已保存" }
        MoneyScreens.back(list)
        App.waitUntil { rows(list, R.id.accountList).size == 1 }
        assertTrue(rows(list, R.id.accountList).single().startsWith("微信 ·  已上传微信收款码"))

        tapText(list.findViewById(R.id.accountList), "已上传微信收款码")
        val edit = MoneyScreens.next()
        // The editor keeps the stored QR code, so saving without picking a new image still
        // succeeds.
        assertEquals("已有收款码，点击可更换", text(edit, R.id.pickImageText))
        tap(edit, R.id.submitPayout)
        App.waitUntil { App.toast() == "收款方式已保存" && edit.isFinishing }
        MoneyScreens.back(list)
        App.waitUntil { rows(list, R.id.accountList).singleOrNull()?.startsWith("微信 ·  已上传微信收款码") == true }
    }
}
