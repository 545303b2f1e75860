/*
 * Robolectric tests that drive MainActivity against a live test server. Each test signs in a fresh
 * user, makes other users act through direct HTTP calls (messages, friend requests, room
 * creation), then waits for the UI to show the result and sometimes checks the server's copy as
 * well. Before every test the foreground count is reset and screen tracking starts; afterwards
 * every screen is closed. Tests that change server-wide settings (the home tab, the privileged
 * flag) or register a global event listener undo them in a finally block or start a fresh
 * activity, so later tests see the default state.
 */
package com.cysara.xiuliao

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import app.chat2.QrCodeGenerator
import app.realtime.MessageEventDispatcher
import app.remote.SessionStore
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import testsupport.App
import testsupport.Screens
import testsupport.TestServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreenTest {
    /**
     * Looked up on each access instead of cached, so it always returns the application of the test
     * that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun freshProcess() {
        // Each test stands for a new process: nothing in the foreground yet.
        ImApp.activeCount.set(0)
        Screens.track()
    }

    /**
     * Closes every screen opened during the test, so the next test's reset of the foreground count
     * does not meet activities left over from this one.
     */
    @After
    fun closeApp() = Screens.closeAll()

    /**
     * The cast throws if sign-in ends on any screen other than MainActivity, which stops the test
     * at once.
     */
    private fun signIn(name: String): MainActivity = App.signIn(name) as MainActivity

    /**
     * The non-null assertion makes any helper that needs a token throw if the activity's session
     * has no stored token.
     */
    private fun token(activity: Activity) = SessionStore(activity).getToken()!!

    /** Room [roomId] as the server lists it for [main]'s user. */
    private fun serverRoom(main: Activity, roomId: String) =
        Screens.list("api/rooms", token(main)).map { it.asJsonObject }.first { it["roomId"].asString == roomId }

    /** A direct room [token]'s user opens with [with]. */
    private fun dm(token: String, with: String) =
        TestServer.call("POST", "api/rooms/dm", token, mapOf("target" to with)).get("room_id").asString

    /**
     * Posts as the user who owns [token], so the message appears as coming from that user.
     */
    private fun send(token: String, room: String, text: String) =
        TestServer.call("POST", "api/rooms/$room/messages", token, mapOf("body" to text, "msgtype" to "m.text"))

    /**
     * Simulates a tap on the bottom-navigation item with this view id.
     */
    private fun tab(main: MainActivity, id: Int) = main.findViewById<View>(id).performClick()

    /**
     * Reads a QR code back from a bitmap with ZXing. MultiFormatReader throws instead of returning
     * null when it finds no code.
     */
    private fun decode(bitmap: Bitmap): String {
        // One ARGB int per pixel. A 200×200 bitmap gives 40,000 entries.
        val pixels = IntArray(bitmap.width * bitmap.height)
        // The stride equals the width, so rows are packed with no padding, which is the layout
        // RGBLuminanceSource expects.
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
    }

    /** Answers the camera the "+" menu's scan opened with [photo] written where it asked. */
    private fun takePhoto(main: MainActivity, photo: Bitmap) {
        // Takes the most recent pending startActivityForResult call. It must be the capture
        // intent, or the next assertion fails.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        // The output Uri is provided by the app. The photo is written there directly, the way a
        // real camera app would write it.
        val output = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        main.contentResolver.openOutputStream(output)!!.use { out -> photo.compress(Bitmap.CompressFormat.PNG, 100, out) }
        // The result Intent carries no data, because the image already sits at the output Uri.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent())
    }

    @Test
    fun `J6 conversation list`() {
        val me = TestServer.newName("me")
        val main = signIn(me)
        val bob = TestServer.newName("bob")
        val bobToken = TestServer.register(bob)
        val room = dm(bobToken, me)
        send(bobToken, room, "你好")
        // The row must show both the preview text and an unread count of 1 before the group is
        // created.
        App.waitUntil { Screens.rowTexts(main, bob).containsAll(listOf("你好", "1")) }
        // Bob creates the group with this user as its only other member, so it appears in this
        // user's list without any action.
        val group = TestServer.call("POST", "api/rooms/group", bobToken, mapOf("name" to "周末", "members" to listOf(me))).get("room_id").asString
        send(bobToken, group, "出发")
        // Live: a newer message moves its room up and counts as unread.
        send(bobToken, room, "在吗")
        // The second direct message brings the unread count from 1 to 2, and the group row must
        // also exist.
        App.waitUntil { Screens.rowTexts(main, bob).containsAll(listOf("在吗", "2")) && Screens.row(main, "周末") != null }
        // A group row prefixes the preview with the sender's name and a full-width colon.
        App.waitUntil { Screens.rowTexts(main, "周末").contains("$bob：出发") }

        // Each menu action needs a new long press on the row: first pin, then mute.
        Screens.row(main, bob)!!.performLongClick()
        Screens.popupClick("置顶")
        Screens.row(main, bob)!!.performLongClick()
        Screens.popupClick("消息免打扰")
        App.waitUntil { Screens.rowTexts(main, bob).contains("免打扰") }
        // The UI label alone is not enough. The server's room listing must also report both flags
        // as true.
        App.waitUntil { serverRoom(main, room).let { it["pinned"].asBoolean && it["muted"].asBoolean } }
        val rows = App.texts(main)
        // A smaller index in the on-screen text order means the pinned room is drawn above the
        // group.
        assertTrue(rows.indexOf(bob) < rows.indexOf("周末"))

        // Archived rooms fold into one entry that opens them.
        Screens.row(main, bob)!!.performLongClick()
        // After archiving, the room leaves the main list, and its latest text appears under the
        // archive entry.
        Screens.popupClick("归档")
        App.waitUntil { Screens.row(main, bob) == null && Screens.rowTexts(main, "已归档消息").contains("在吗") }
        Screens.row(main, "已归档消息")!!.performClick()
        // Inside the archive view, only archived rooms are listed, together with an entry to
        // return to all messages.
        App.waitUntil { Screens.row(main, "返回全部消息") != null && Screens.row(main, bob) != null && Screens.row(main, "周末") == null }
    }

    @Test
    fun `J6 a draft left in a room shows in its row`() {
        val me = TestServer.newName("me")
        val main = signIn(me)
        val bob = TestServer.newName("bob")
        val bobToken = TestServer.register(bob)
        send(bobToken, dm(bobToken, me), "明天见")
        App.waitUntil { Screens.row(main, bob) != null }
        Screens.row(main, bob)!!.performClick()
        // Returns the activity that the row click started from main. The next line checks that it
        // is ChatActivity.
        val chat = Screens.leave(main)
        assertTrue(chat is ChatActivity)
        chat.findViewById<EditText>(R.id.messageInput).setText("好的")
        // The draft must be saved when leaving the chat, because the row reads it only after the
        // return to main.
        Screens.back(chat, main)
        // The draft appears in the row with a draft prefix in place of the last message.
        App.waitUntil { Screens.rowTexts(main, bob).contains("草稿：好的") }
    }

    @Test
    fun `J7 contacts tab`() {
        val me = TestServer.newName("me")
        val main = signIn(me)
        tab(main, R.id.nav_rooms)
        val bob = TestServer.newName("bob")
        val bobToken = TestServer.register(bob)
        // Bob sends a friend request while this user is on the contacts tab, which makes the
        // badges below update live.
        TestServer.call("POST", "api/friends", bobToken, mapOf("target" to me))
        val badge = main.findViewById<TextView>(R.id.contactsRequestBadge)
        // Both the in-page request badge and the bottom-navigation badge on this tab must show
        // exactly 1.
        App.waitUntil { badge.isShown && badge.text == "1" && main.bottomNavigation.getBadge(R.id.nav_rooms)?.number == 1 }
        App.waitUntil { App.toast() == "收到新的好友申请" }

        main.findViewById<View>(R.id.friendRequestsButton).performClick()
        val requests = Screens.leave(main)
        App.waitUntil { Screens.row(requests, bob) != null }
        // Accepting inside the row removes the request from the list, which is what the next wait
        // checks.
        Screens.row(requests, bob)!!.findViewById<View>(R.id.acceptButton).performClick()
        App.waitUntil { Screens.row(requests, bob) == null }
        Screens.back(requests, main)
        // The friends version moved on, so the list reloads with the new friend.
        App.waitUntil { Screens.row(main, bob) != null && !badge.isShown && main.bottomNavigation.getBadge(R.id.nav_rooms)?.isVisible != true }

        Screens.row(main, bob)!!.performClick()
        // Waits because the row click starts the chat asynchronously. The following call then
        // removes the intent from the queue.
        App.waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val chat = shadowOf(app).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        // The chat is opened with the same direct-room id that the server returns to Bob for this
        // pair.
        assertEquals(dm(bobToken, me), chat.getStringExtra(ChatActivity.EXTRA_ROOM_ID))
    }

    @Test
    fun `J7 a friend request that came while the app was closed shows on reopening`() {
        val main = signIn(TestServer.newName("me"))
        tab(main, R.id.nav_rooms)
        // Waits for the empty-friends row so the contacts tab has fully loaded before every screen
        // is closed.
        App.waitUntil { Screens.row(main, "暂无好友") != null }
        // Closing every screen leaves no live activity, so the request below arrives while the app
        // is not showing.
        Screens.closeAll()
        val bobToken = TestServer.register(TestServer.newName("bob"))
        // The username is read from the stored session, because this test never kept the generated
        // name.
        TestServer.call("POST", "api/friends", bobToken, mapOf("target" to SessionStore(main).getUsername()))
        val again = App.launch() as MainActivity
        tab(again, R.id.nav_rooms)
        val badge = again.findViewById<TextView>(R.id.contactsRequestBadge)
        // The badge must come from loading data on launch, because no live event reached a screen.
        App.waitUntil { badge.isShown && badge.text == "1" }
    }

    @Test
    fun `J8 me tab and settings`() {
        val me = TestServer.newName("me")
        val main = signIn(me)
        tab(main, R.id.nav_me)
        // The me tab must show both the plain username and the account line.
        App.waitUntil { App.texts(main).containsAll(listOf(me, "账号: $me")) }

        main.findViewById<View>(R.id.meNotify).performClick()
        val notify = Screens.leave(main)
        assertTrue(App.texts(notify).contains("消息通知"))
        notify.findViewById<MaterialSwitch>(R.id.notifySoundSwitch).performClick()
        // The default is true, so reading false proves the switch click wrote the preference and
        // did not just leave it unset.
        assertFalse(app.getSharedPreferences("im_me_prefs", Context.MODE_PRIVATE).getBoolean("notify_sound", true))
        Screens.back(notify, main)

        main.findViewById<View>(R.id.meUploadLog).performClick()
        // The log upload goes through a system chooser instead of a fixed target app.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)

        // A 4 KB file in the cache images folder gives the clear-cache action something it must
        // delete.
        val cached = File(app.cacheDir, "images/old.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4096)) }
        main.findViewById<View>(R.id.meClearCache).performClick()
        // The confirmation dialog appears asynchronously. Only its positive button starts the
        // clearing.
        App.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        App.waitUntil { App.toast() == "缓存已清除" }
        assertFalse(cached.exists())
    }

    @Test
    fun `J9 custom web tab`() {
        // The home-tab setting is server-wide, so the finally block restores the default title and
        // an empty link for later tests.
        TestServer.server.setHomeTab("资讯", "https://news.example.com/home")
        try {
            val main = signIn(TestServer.newName("me"))
            val item = main.bottomNavigation.menu.findItem(R.id.navCustom)
            App.waitUntil { item.isVisible }
            assertEquals("资讯", item.title.toString())
            tab(main, R.id.navCustom)
            // The fragment is found by a tag built from the menu id, and its root view is the
            // WebView itself.
            val page = main.supportFragmentManager.findFragmentByTag("tab_${R.id.navCustom}")!!.view as WebView
            assertEquals("https://news.example.com/home", shadowOf(page).lastLoadedUrl)

            // A link to another site opens in its own page, with a way back.
            shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "https://shop.example.org/item/1")
            val web = Screens.leave(main)
            assertTrue(web is WebViewActivity)
            assertEquals("https://shop.example.org/item/1", shadowOf((web as WebViewActivity).webView).lastLoadedUrl)
            // The tab's WebView keeps its original URL, so the outside link did not replace the
            // page.
            assertEquals("https://news.example.com/home", shadowOf(page).lastLoadedUrl)
        } finally {
            TestServer.server.setHomeTab("首页", "")
        }
    }

    @Test
    fun `J9 no link, no web tab`() {
        TestServer.server.setHomeTab("资讯", "")
        try {
            val main = signIn(TestServer.newName("me"))
            // Waiting for the title proves that the server's tab config has arrived. Only then
            // does the hidden state below mean anything.
            App.waitUntil { main.bottomNavigation.menu.findItem(R.id.navCustom).title == "资讯" }
            assertFalse(main.bottomNavigation.menu.findItem(R.id.navCustom).isVisible)
        } finally {
            TestServer.server.setHomeTab("首页", "")
        }
    }

    @Test
    fun `J10 plus menu`() {
        val me = TestServer.newName("me")
        signIn(me)
        // The privileged flag is set after sign-in, so a new MainActivity is launched and the menu
        // is built from a fresh start.
        TestServer.server.setPrivileged(me, true)
        val main = App.launch() as MainActivity
        val plus = main.findViewById<View>(R.id.mainAddButton)
        // Taps the plus button repeatedly until the popup contains the group-chat item, because
        // the items may load after the first tap.
        App.waitUntil { plus.performClick(); "发起群聊" in Screens.popupTitles() }
        // A privileged user sees exactly these three items, in this order.
        assertEquals(listOf("发起群聊", "添加朋友", "扫一扫"), Screens.popupTitles())
        Screens.popupClick("发起群聊")
        assertTrue(App.next() is CreateGroupActivity)
        plus.performClick()
        Screens.popupClick("添加朋友")
        // Each popup item opens its own screen. The plus button is tapped again because choosing
        // an item closes the popup.
        assertTrue(App.next() is UserSearchActivity)

        // Scanning a friend's card from a photo sends them a friend request.
        val bob = TestServer.newName("bob")
        val bobToken = TestServer.register(bob)
        plus.performClick()
        Screens.popupClick("扫一扫")
        // The camera asks for its permission first; the user allows it.
        val ask = shadowOf(main).lastRequestedPermission
        // Only the camera permission is requested, and nothing else.
        assertEquals(listOf(Manifest.permission.CAMERA), ask.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Robolectric does not call the permission callback itself, so the test grants the
        // permission and then calls the callback by hand.
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The generated code holds Bob's add-friend link. The app must parse the link and send the
        // request to the username inside it.
        takePhoto(main, QrCodeGenerator(main, "matrix-im://friend/add?username=$bob"))
        App.waitUntil { App.toast() == "已发送好友申请：$bob" }
        // Bob's incoming requests hold exactly one entry, and it comes from this user.
        assertEquals(me, Screens.list("api/friends/requests", bobToken).single().asJsonObject["username"].asString)
    }

    @Test
    fun `J10 a photo without a QR code is refused`() {
        val main = signIn(TestServer.newName("me"))
        // The permission is granted before the tap, so no request dialog appears and the camera
        // opens directly.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        main.findViewById<View>(R.id.mainAddButton).performClick()
        Screens.popupClick("扫一扫")
        // A new ARGB bitmap is filled with zeroed pixels, so it holds no code for the decoder to
        // find.
        takePhoto(main, Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888))
        App.waitUntil { App.toast() == "未识别到二维码，请重新拍摄" }
    }

    @Test
    fun `J10 my QR card reads as my add-friend link`() {
        val me = TestServer.newName("me")
        val main = signIn(me)
        tab(main, R.id.nav_me)
        main.findViewById<View>(R.id.meMyQr).performClick()
        val card = Screens.leave(main)
        assertTrue(card is MyQrActivity)
        val qr = card.findViewById<ImageView>(R.id.qrCodeImage)
        // Waits until the QR image has been generated and set as a BitmapDrawable.
        App.waitUntil { qr.drawable is BitmapDrawable }
        assertTrue(App.texts(card).containsAll(listOf(me, "账号: $me")))
        // Decoding the drawn bitmap must give back the add-friend link with this user's own name.
        assertEquals("matrix-im://friend/add?username=$me", decode((qr.drawable as BitmapDrawable).bitmap))
    }

    @Test
    fun `J36 live stream and background`() {
        val me = TestServer.newName("me")
        val main = signIn(me)
        val bob = TestServer.newName("bob")
        val bobToken = TestServer.register(bob)
        val room = dm(bobToken, me)
        // The stream is open once signed in: the other user sees this one online.
        App.waitUntil { Screens.list("api/rooms", bobToken).any { it.asJsonObject["online"].asBoolean } }

        // Moving to the background is the condition for posting a system notification instead of
        // showing the message live.
        Screens.background()
        send(bobToken, room, "在后台收到")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        App.waitUntil { notifications.allNotifications.isNotEmpty() }
        // Exactly one notification is expected for this single message.
        val notification = notifications.allNotifications.single()
        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification)!!
        assertEquals(bob, style.conversationTitle.toString())
        assertEquals("在后台收到", style.messages.single().text.toString())
        // Tapping the notification opens the chat for this room, because the room id is in the
        // saved content intent.
        assertEquals(room, shadowOf(notification.contentIntent).savedIntent.getStringExtra(ChatActivity.EXTRA_ROOM_ID))
        // Sound is on by default, so the message's channel plays the default sound.
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(notification.channelId).sound)

        // Back in the foreground, messages show live and post no notification.
        Screens.foreground(main)
        send(bobToken, room, "回来了")
        App.waitUntil { Screens.rowTexts(main, bob).contains("回来了") }
        // The one notification still holds the background message, so the message received in the
        // foreground posted nothing.
        assertEquals("在后台收到", notifications.allNotifications.single().extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())
    }

    @Test
    fun `J36 a muted room, or notifications switched off, posts none`() {
        val me = TestServer.newName("me")
        val main = signIn(me)
        val bob = TestServer.newName("bob")
        val bobToken = TestServer.register(bob)
        val direct = dm(bobToken, me)
        // Quiet is used while notifications are off. Group is used after they are switched back
        // on.
        val (quiet, group) = listOf("周末", "出游").map {
            TestServer.call("POST", "api/rooms/group", bobToken, mapOf("name" to it, "members" to listOf(me))).get("room_id").asString
        }
        send(bobToken, direct, "你好")
        App.waitUntil { Screens.row(main, bob) != null }
        Screens.row(main, bob)!!.performLongClick()
        Screens.popupClick("消息免打扰")
        App.waitUntil { Screens.rowTexts(main, bob).contains("免打扰") }
        // The mute must reach the server before notifications are turned off, so each setting is
        // checked on its own.
        App.waitUntil { serverRoom(main, direct)["muted"].asBoolean }
        tab(main, R.id.nav_me)
        main.findViewById<View>(R.id.meNotify).performClick()
        val settings = Screens.leave(main)
        // This switch turns off all notifications.
        settings.findViewById<MaterialSwitch>(R.id.notifyEnabledSwitch).performClick()
        Screens.back(settings, main)

        // A copy-on-write list, because the dispatcher may call the listener on another thread
        // while the test reads the list.
        val seen = java.util.concurrent.CopyOnWriteArrayList<String>()
        // Records only message and barrier events, each as its type followed by its JSON. All
        // other events return Unit and are ignored.
        val listener: (String, String) -> Any? = { type, json -> if (type == "message" || type == "test_barrier") seen.add(type + json) else Unit }
        MessageEventDispatcher.addListener(listener)
        try {
            Screens.background()
            send(bobToken, quiet, "关着通知")
            // A second message in the same room marks the point after which the first has been
            // dispatched too.
            send(bobToken, quiet, "同步")
            App.waitUntil { seen.any { "同步" in it } }
            // Events reach the bus one after another: once a later one is seen, "同步" is fully handled.
            TestServer.server.publish(me, "test_barrier", null)
            App.waitUntil { seen.any { it.startsWith("test_barrier") } }
            // Switched on again: only the room that is not muted notifies, and nothing is left
            // from the time they were off.
            app.getSharedPreferences("im_me_prefs", Context.MODE_PRIVATE).edit().putBoolean("notify_enabled", true).commit()
            // The muted direct room gets a message too, so the single notification below shows
            // that muting still applies.
            send(bobToken, direct, "静音的房间")
            send(bobToken, group, "打开了")
            val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
            fun roomOf(n: android.app.Notification) = shadowOf(n.contentIntent).savedIntent.getStringExtra(ChatActivity.EXTRA_ROOM_ID)
            // Waits until a notification for the group room appears. It must then be the only one,
            // with nothing posted for the direct room or left from the quiet period.
            App.waitUntil { notifications.allNotifications.any { roomOf(it) == group } }
            val posted = notifications.allNotifications.single()
            assertEquals("打开了", posted.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())
        } finally {
            // Always unregistered, so the listener does not collect events in later tests.
            MessageEventDispatcher.removeListener(listener)
        }
    }
}
