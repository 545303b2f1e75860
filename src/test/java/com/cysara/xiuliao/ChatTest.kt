/*
 * Tests the chat screen against the test server. A second account (Chat.Peer) sends, pins, deletes
 * and mutes through the API while the app is driven through its views. The tests cover opening and
 * paging a room, drafts, a sync notice during reading, replies and mentions, a refused send and
 * its retry, live updates, message actions and clearing history. restartProcess drops the
 * in-memory message cache, so a later open sees only what was written to disk. The blocks that
 * hold TestServer.server's lock check what the screen shows from the cache alone.
 */
package com.cysara.xiuliao

import android.content.ClipboardManager
import android.content.DialogInterface
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import app.chat2.DialogClickListener
import app.remote.LocalMessageCache
import com.cysara.xiuliao.data.cache.MessageCacheDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.App
import testsupport.Chat
import testsupport.TestServer

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /** Drops the process's message cache as a restart does; only what it stored on disk is left. */
    private fun restartProcess() {
        // The database singleton is closed and nulled, and LocalMessageCache's static instance
        // field is cleared by reflection, so the next use builds both again.
        MessageCacheDatabase.instance?.close()
        MessageCacheDatabase.instance = null
        LocalMessageCache::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun `J11 open a room`() {
        val me = TestServer.newName()
        TestServer.register(me)
        val peer = Chat.Peer()
        val room = peer.dm(me)
        // 100 messages, with their ids kept so the sixth one (m5) can be pinned.
        val ids = (0 until 100).map { peer.send(room, "m$it") }
        peer.call("POST", "api/rooms/$room/messages/${ids[5]}/pin")
        // Signing in only after the messages exist leaves all 100 unread.
        val main = Chat.signIn(me)

        // Opened at the first unread, with the title and the pinned message.
        var screen = Chat.openRoom(main, peer.name)
        var chat = screen.chat
        App.waitUntil { chat.messagesLoaded && chat.pinnedMessagesBar.isVisible }
        assertEquals(peer.name, chat.chatTitleText.text.toString())
        // With nothing read, the first unread is m0, so the list opens at the oldest message.
        assertEquals("m0", Chat.bodies(chat).first())
        assertTrue(chat.pinnedMessagesBar.text.contains("m5"))

        // The latest messages, then history paged in from the top; reaching the end marks the room read.
        assertTrue(chat.latestMessagesButton.isVisible)
        chat.latestMessagesButton.performClick()
        // Jumping to the latest shows a page of 80 messages: indices 20 to 99, so m20 to m99.
        App.waitUntil { Chat.bodies(chat) == (20 until 100).map { "m$it" } }
        // Reaching the bottom sends a read receipt; the peer's last message then reports
        // receiptStatus read.
        App.waitUntil { peer.messages(room).last().get("receiptStatus")?.asString == "read" }
        chat.messageRecyclerView.scrollToPosition(0)
        // Scrolling to the top pages in m0 to m19, which gives all 100 in order; after that no
        // older page is left.
        App.waitUntil { Chat.bodies(chat) == (0 until 100).map { "m$it" } }
        assertFalse(chat.hasOlderMessages)

        // A draft survives leaving; the cached first page shows while the server does not answer.
        chat.messageInput.setText("还没写完")
        screen.leave()
        // The room's row loses its 99+ badge, since the room is now read.
        App.waitUntil { !App.texts(main).contains("99+") }
        synchronized(TestServer.server) {
            screen = Chat.openRoom(main, peer.name)
            chat = screen.chat
            // The cached page is the one last shown (m20 to m99), not the first-unread page, and
            // the unsent draft is back in the input.
            App.waitUntil { chat.messageInput.text.toString() == "还没写完" && Chat.bodies(chat) == (20 until 100).map { "m$it" } }
        }
    }

    @Test
    fun `J11 a sync while reading older messages leaves the list in place`() {
        val me = TestServer.newName()
        TestServer.register(me)
        val peer = Chat.Peer()
        val room = peer.dm(me)
        (0 until 100).forEach { peer.send(room, "m$it") }
        val chat = Chat.openRoom(Chat.signIn(me), peer.name).chat
        App.waitUntil { chat.messagesLoaded }
        val page = Chat.bodies(chat)
        // Opened at the first unread, m0, like the first test.
        assertEquals("m0", page.first())

        // The sync's notice, then a new message: the list stays, the new one is counted.
        TestServer.server.publish(me, "messages_synced", null)
        peer.send(room, "m100")
        // The new message m100 is only counted on the latest-messages button, while the loaded
        // page stays exactly as it was.
        App.waitUntil { chat.latestMessagesButton.text.toString() == "1 条新消息 ↓" }
        assertEquals(page, Chat.bodies(chat))
    }

    @Test
    fun `J11 messages that arrived on the main screen open at the first unread from the cache`() {
        val me = TestServer.newName()
        val main = App.signIn(me)
        val peer = Chat.Peer()
        val room = peer.dm(me)
        (0 until 30).forEach { peer.send(room, "m$it") }
        val cache = LocalMessageCache.get(main)
        // The messages reach the cache while only the main screen is open; the room's row shows 30
        // unread.
        App.waitUntil { cache.getCachedMessages(room).size == 30 && App.texts(main).contains("30") }

        synchronized(TestServer.server) {
            val chat = Chat.openRoom(main, peer.name).chat
            App.waitUntil { chat.messagesLoaded }
            // With the server held, all 30 messages come from the cache, and the list starts at
            // position 0, which is m0, the first unread.
            assertEquals((0 until 30).map { "m$it" }, Chat.bodies(chat))
            assertEquals(0, (chat.messageRecyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
        }
    }

    @Test
    fun `J12 send text with a reply and a mention`() {
        val me = TestServer.newName()
        val main = App.signIn(me)
        val peer = Chat.Peer()
        val room = peer.group("周末爬山", me)
        val question = peer.send(room, "谁去？")
        val chat = Chat.openRoom(main, "周末爬山").chat
        // isGroup becoming true shows that the room opened as a group, which the mention picker
        // below needs.
        App.waitUntil { chat.isGroup && Chat.bodies(chat) == listOf("谁去？") }
        App.settle(chat)

        Chat.messageAction(chat, "谁去？", "回复")
        assertTrue(chat.replyPreview.isVisible)
        // Typing @ opens MentionPickerActivity; picking the peer and returning the result puts
        // @name and a space into the input, as the sent body shows.
        chat.messageInput.append("@")
        val picker = App.next(chat)
        assertTrue(picker is MentionPickerActivity)
        App.waitUntil { App.texts(picker).contains(peer.name) }
        Chat.click(picker, peer.name)
        Chat.returnResult(picker, chat)
        chat.messageInput.append("我去")
        chat.sendButton.performClick()
        // Sending clears the reply preview straight away, before the server has confirmed the
        // message.
        assertFalse(chat.replyPreview.isVisible)

        // A message counts as sent once its localState is cleared and its eventId has the server's
        // $ form.
        App.waitUntil { chat.adapter.messages.last().let { it.localState == null && it.eventId.startsWith("$") } }
        val sent = peer.messages(room).last()
        assertEquals("@${peer.name} 我去", sent.get("body").asString)
        assertEquals(question, sent.get("replyToEventId").asString)
        // mentionUserIds holds only the peer's id, and the last message event on the peer's update
        // stream carries the same eventId.
        assertEquals(peer.id, sent.getAsJsonArray("mentionUserIds").single().asLong)
        val events = peer.call("GET", "api/updates?limit=1000").getAsJsonArray("events").map { it.asJsonObject }
        assertEquals(sent.get("eventId"), events.last { it.get("eventName").asString == "message" }
            .getAsJsonObject("data").getAsJsonObject("message").get("eventId"))
    }

    @Test
    fun `J12 a refused send is marked failed and can be retried`() {
        val me = TestServer.newName()
        val main = App.signIn(me)
        val peer = Chat.Peer()
        val room = peer.group("禁言测试", me)
        val chat = Chat.openRoom(main, "禁言测试").chat
        App.waitUntil { chat.isGroup && chat.messagesLoaded && chat.messageInput.isEnabled }

        // The owner mutes the group before this screen hears of it: the server refuses the text.
        peer.call("PUT", "api/rooms/$room/all-muted", mapOf("muted" to true))
        chat.messageInput.setText("在吗")
        chat.sendButton.performClick()
        // The server's refusal shows up as the mute toast, and the one message on screen is marked
        // failed.
        App.waitUntil { App.toast() == "全员禁言中" }
        assertEquals("failed", chat.adapter.messages.single().localState)

        peer.call("PUT", "api/rooms/$room/all-muted", mapOf("muted" to false))
        // After the mute is lifted, the retry button on the failed row sends the same text again.
        Chat.row(chat, "在吗").retryButton.performClick()
        App.waitUntil { chat.adapter.messages.single().localState == null }
        // The server holds exactly one message, so the refused attempt stored nothing.
        assertEquals(listOf("在吗"), peer.messages(room).map { it.get("body").asString })
    }

    @Test
    fun `J13 live updates in an open room`() {
        val me = TestServer.newName()
        val main = App.signIn(me)
        val peer = Chat.Peer()
        val room = peer.dm(me)
        val first = peer.send(room, "第一条")
        val chat = Chat.openRoom(main, peer.name).chat
        App.waitUntil { Chat.bodies(chat) == listOf("第一条") }
        App.settle(chat)

        val second = peer.send(room, "第二条")
        App.waitUntil { Chat.bodies(chat) == listOf("第一条", "第二条") }

        chat.messageInput.setText("收到")
        chat.sendButton.performClick()
        App.waitUntil { chat.adapter.messages.last().eventId.startsWith("$") }
        val mine = chat.adapter.messages.last().eventId
        peer.call("POST", "api/rooms/$room/read", mapOf("eventId" to mine))
        // The peer's read receipt for the app's message reaches the open screen as receiptStatus
        // read.
        App.waitUntil { chat.adapter.messages.last().receiptStatus == "read" }

        peer.call("DELETE", "api/rooms/$room/messages/$second", mapOf("forEveryone" to true))
        // A delete for everyone by the peer removes its second message live and leaves the others
        // in order.
        App.waitUntil { Chat.bodies(chat) == listOf("第一条", "收到") }

        peer.call("POST", "api/rooms/$room/messages/$first/pin")
        App.waitUntil { chat.pinnedMessagesBar.isVisible && chat.pinnedMessagesBar.text.contains("第一条") }

        // History cleared from this account's other device.
        TestServer.call("DELETE", "api/rooms/$room/history", Chat.myToken())
        // Clearing history for this account from another device empties the list and also hides
        // the pinned bar.
        App.waitUntil { chat.adapter.messages.isEmpty() && !chat.pinnedMessagesBar.isVisible }
    }

    @Test
    fun `J15 message actions`() {
        // Runs first so this test starts from a newly built cache rather than one left in the
        // process by an earlier test.
        restartProcess()
        val me = TestServer.newName()
        val main = App.signIn(me)
        TestServer.server.setPrivileged(me, true)
        val peer = Chat.Peer()
        val room = peer.dm(me)
        val other = peer.group("转发目标", me)
        peer.send(room, "原话")
        val screen = Chat.openRoom(main, peer.name)
        val chat = screen.chat
        // privileged turns true once the screen learns of the flag set on the server.
        App.waitUntil { Chat.bodies(chat) == listOf("原话") && chat.privileged }

        Chat.messageAction(chat, "原话", "复制")
        val clipboard = chat.getSystemService(ClipboardManager::class.java)
        // Copy puts the message body on the system clipboard as the first clip item.
        assertEquals("原话", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("已复制", App.toast())

        Chat.messageAction(chat, "原话", "回复")
        // Reply fills the preview with the sender's name and the quoted text; the close button
        // then hides it.
        assertEquals("回复 ${peer.name}：原话", chat.replyPreviewText.text.toString())
        chat.findViewById<TextView>(R.id.replyCloseButton).performClick()
        assertFalse(chat.replyPreview.isVisible)

        Chat.messageAction(chat, "原话", "转发")
        val picker = App.next(chat)
        assertTrue(picker is ForwardPickerActivity)
        App.waitUntil { App.texts(picker).contains("转发目标") }
        Chat.click(picker, "转发目标")
        picker.findViewById<TextView>(R.id.send_button).performClick()
        // Forwarding to the group posts the same body there as a new message.
        App.waitUntil { peer.messages(other).map { it.get("body").asString } == listOf("原话") }

        // Delete for everyone is offered; its confirmation's button label is hidden in the code.
        Chat.messageAction(chat, "原话", "删除")
        // The neutral button opens a second dialog whose warning text is checked and then
        // dismissed without confirming.
        Chat.dialogButton(DialogInterface.BUTTON_NEUTRAL)
        assertEquals("所有人的客户端都将删除此消息，确定继续？", Chat.dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        Chat.dialog().dismiss()

        Chat.messageAction(chat, "原话", "删除")
        // The positive button deletes only on this device: the list empties and the toast says so,
        // while the server still holds the message.
        Chat.dialogButton(DialogInterface.BUTTON_POSITIVE)
        App.waitUntil { Chat.bodies(chat).isEmpty() }
        assertEquals("已从此移动端删除", App.toast())
        assertEquals(listOf("原话"), peer.messages(room).map { it.get("body").asString })

        // Reopened after the app restarts (only what it stored is left), the server's page still leaves it out.
        screen.leave()
        restartProcess()
        val again = Chat.openRoom(main, peer.name).chat
        App.waitUntil { again.messagesLoaded && again.membersLoaded }
        // After a second restart and with members loaded, the deleted message stays out, even
        // though the server's page still contains it.
        assertTrue(Chat.bodies(again).isEmpty())
    }

    @Test
    fun `J16 clear a room's history`() {
        val me = TestServer.newName()
        val main = App.signIn(me)
        val peer = Chat.Peer()
        val room = peer.dm(me)
        peer.send(room, "旧消息")
        val chat = Chat.openRoom(main, peer.name).chat
        App.waitUntil { Chat.bodies(chat) == listOf("旧消息") }
        App.settle(chat)

        chat.findViewById<android.view.View>(R.id.chatMoreButton).performClick()
        Chat.pickPopup(chat, "清空历史消息")
        assertEquals("只清空当前账号中与“${peer.name}”的历史记录，不会删除对方的消息。",
            Chat.dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        Chat.dialogButton(DialogInterface.BUTTON_NEGATIVE)
        // Cancelling leaves the message in place.
        assertEquals(listOf("旧消息"), Chat.bodies(chat))
        // The confirm button's label is hidden in the code, so Android hides the button;
        // the step it runs is DialogClickListener kind 2.
        DialogClickListener(2, chat).onClick(Chat.dialog(), DialogInterface.BUTTON_POSITIVE)
        App.waitUntil { App.toast() == "历史消息已清空" }
        assertTrue(chat.adapter.messages.isEmpty())
        assertTrue(TestServer.call("GET", "api/rooms/$room/messages", Chat.myToken()).getAsJsonArray("messages").isEmpty)
        // The room is empty for this account both on screen and on the server, while the peer
        // still has its copy.
        assertEquals(listOf("旧消息"), peer.messages(room).map { it.get("body").asString })

        peer.send(room, "新消息")
        // A message sent after the clear shows on its own, without the cleared history coming
        // back.
        App.waitUntil { Chat.bodies(chat) == listOf("新消息") }
    }
}
