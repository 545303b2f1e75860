/*
 * Drives the contact, friend and group screens end to end under Robolectric, the way a user taps
 * through them, against the test server. Each test signs in through App.signIn and sets up other
 * users, friendships and rooms through TestServer HTTP calls and People helpers. It then clicks
 * through the screens, and App.next builds and resumes whichever activity the last click started.
 * Results that arrive asynchronously are awaited with App.waitUntil, which keeps running the main
 * looper until its condition holds. Each outcome is checked twice: on screen, and again from the
 * server's side through the API.
 */
package com.cysara.xiuliao

import android.app.Activity
import android.content.DialogInterface
import android.content.pm.ShortcutManager
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.App
import testsupport.People
import testsupport.TestServer

@RunWith(RobolectricTestRunner::class)
class PeopleTest {
    @Test
    fun `J18 friend requests list, live refresh and accept`() {
        val main = People.contactsTab(App.signIn())
        val me = People.name(main)
        main.findViewById<View>(R.id.friendRequestsButton).performClick()
        val requests = App.next()
        assertTrue(requests is FriendRequestsActivity)
        val list = requests.findViewById<RecyclerView>(R.id.request_list)
        // The request below is sent only after the screen shows its status text, so its row has to
        // come from a refresh of the already open list, not from the first load.
        App.waitUntil { requests.findViewById<TextView>(R.id.status_text).isShown }

        val other = TestServer.newName("asker")
        val otherToken = TestServer.register(other)
        // The other user acts only through the API, while the app stays signed in as me.
        TestServer.call("POST", "api/friends", otherToken, mapOf("target" to me))
        // single() throws unless exactly one request row is present, so a duplicate or leftover
        // request fails the test here.
        val row = People.rows(list).single()
        assertEquals(other, row.findViewById<TextView>(R.id.tvName).text.toString())

        row.findViewById<View>(R.id.acceptButton).performClick()
        // The row count is polled rather than asserted at once, because the row leaves only after
        // the accept round trip.
        App.waitUntil { list.adapter!!.itemCount == 0 }
        assertEquals(requests.getString(R.string.friend_request_friend_accepted), App.toast())
        val friends = People.list("api/friends", otherToken)
        // The acceptance is checked from the asker's side, by searching their friend list's JSON
        // text for my name.
        assertTrue(friends.toString().contains(me))
    }

    @Test
    fun `J19 search users and add a friend`() {
        val me = TestServer.newName("finder")
        val main = People.contactsTab(App.signIn(me))
        // Privileged status matters here: the plain-user test below shows that without it the
        // search row reads as not addable and the card hides its add button.
        TestServer.server.setPrivileged(me, true)
        // The other name holds mine, and a friend's name holds the other: the card is still the other's.
        val other = me + "_found"
        val otherToken = TestServer.register(other)
        val pal = other + "_pal"
        People.befriend(People.token(main), pal, TestServer.register(pal), me)
        main.findViewById<View>(R.id.searchFriendsButton).performClick()
        // settle waits until the search screen's lifecycle scope has no running child jobs, so the
        // typing below lands on a screen whose opening loads have finished.
        val search = App.settle(App.next())
        assertTrue(search is UserSearchActivity)
        search.findViewById<EditText>(R.id.userSearchInput).setText(other)
        // Both other and pal contain the searched text, so the list is expected to hold two rows,
        // and the row is picked by its exact @other detail text.
        val row = People.rows(search.findViewById(R.id.userSearchList), 2)
            .single { it.findViewById<TextView>(R.id.detailView).text.toString() == "@$other" }
        assertEquals("@$other", row.findViewById<TextView>(R.id.detailView).text.toString())

        row.performClick()
        val card = App.next() as UserDetailActivity
        App.waitUntil { card.addButton.isShown }
        // On a stranger's card the button offers to add; on a friend's card the same button shows
        // the send_message string, as J20 checks.
        assertEquals("添加好友", card.addButton.text.toString())
        card.addButton.performClick()
        App.waitUntil { App.toast() == "已发送好友申请" }
        // The request is checked from the receiving side: other must hold exactly one pending
        // request, and it must come from me.
        assertEquals(me, People.list("api/friends/requests", otherToken).single().asJsonObject.get("username").asString)
    }

    /** From the contacts tab: the search, then the card of [other] from its result row. */
    private fun openCard(main: Activity, other: String): UserDetailActivity {
        // Unlike J19, the search screen is not settled here, and single() requires the typed name
        // to match exactly one row.
        main.findViewById<View>(R.id.searchFriendsButton).performClick()
        val search = App.next()
        search.findViewById<EditText>(R.id.userSearchInput).setText(other)
        People.rows(search.findViewById(R.id.userSearchList)).single().performClick()
        return App.next() as UserDetailActivity
    }

    @Test
    fun `J20 user card of a friend - remark, share card, balances, send message`() {
        val me = TestServer.newName("viewer")
        val main = People.contactsTab(App.signIn(me))
        val myToken = People.token(main)
        TestServer.server.setPrivileged(me, true)
        val pal = TestServer.newName("pal")
        val palToken = TestServer.register(pal)
        People.befriend(myToken, pal, palToken, me)
        // The balance is stored in hundredths, so 1234 must show on the card as 12.34.
        TestServer.server.setBalance(pal, 1234)
        // The group is created first so the share dialog below has a room at position 0, and its
        // id is kept to read the shared card back.
        val group = People.group(myToken, "分享群", listOf(pal))

        val card = openCard(main, pal)
        // The card learns the relation asynchronously, so the label change to send message is
        // awaited before anything else.
        App.waitUntil { card.addButton.text.toString() == card.getString(R.string.send_message) }
        App.waitUntil { card.findViewById<TextView>(R.id.tvBalance).isShown }
        assertEquals("12.34", card.findViewById<TextView>(R.id.tvBalance).text.toString())

        // On this card btnChat opens the remark dialog, not a chat; the chat is opened later
        // through addButton.
        card.findViewById<View>(R.id.btnChat).performClick()
        val remark = People.dialog()
        People.field(remark.window!!.decorView)!!.setText("老同学")
        remark.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        App.waitUntil { App.toast() == "备注已保存" }
        assertEquals("老同学", card.findViewById<TextView>(R.id.tvName).text.toString())
        // The remark replaces the name shown on the card and is stored on my only friend entry on
        // the server.
        assertEquals("老同学", People.list("api/friends", myToken).single().asJsonObject.get("remark").asString)

        card.findViewById<View>(R.id.btnInvite).performClick()
        val rooms = People.dialog()
        shadowOf(rooms.listView).performItemClick(0)
        App.waitUntil { App.toast() == "名片已分享" }
        // The shared card is read as pal from the room's messages, and last() is taken as the
        // newest one.
        val shared = TestServer.call("GET", "api/rooms/$group/messages", palToken).getAsJsonArray("messages").last().asJsonObject
        assertEquals(pal, shared.get("contactUsername").asString)

        card.addButton.performClick()
        val chat = App.next()
        assertTrue(chat is ChatActivity)
        // Asking the server for the direct room of the same pair must return the room the chat
        // screen was opened with.
        val dm = TestServer.call("POST", "api/rooms/dm", myToken, mapOf("target" to pal)).get("room_id").asString
        assertEquals(dm, chat.intent.getStringExtra(ChatActivity.EXTRA_ROOM_ID))
    }

    @Test
    fun `J21 create a group with two friends`() {
        val me = TestServer.newName("owner")
        val main = App.signIn(me)
        val myToken = People.token(main)
        TestServer.server.setPrivileged(me, true)
        val friends = listOf(TestServer.newName("ann"), TestServer.newName("bob"))
        friends.forEach { People.befriend(myToken, it, TestServer.register(it), me) }
        People.contactsTab(main)
        val button = main.findViewById<View>(R.id.contactsCreateGroupButton)
        App.waitUntil { button.isShown }
        button.performClick()
        val create = App.next() as CreateGroupActivity
        // One checkbox per friend must appear, two here, before the form is used.
        App.waitUntil { create.membersContainer.childCount == 2 }

        create.groupNameInput.setText("周末爬山")
        create.createButton.performClick()
        // With a name but no member checked, creating is refused with a toast and no screen opens.
        assertEquals("请输入群聊名称并至少选择一位好友", App.toast())
        (0 until 2).forEach { (create.membersContainer.getChildAt(it) as CheckBox).isChecked = true }
        // Checking both boxes puts the count, 2, into the button label.
        assertEquals("创建群聊（2）", create.createButton.text.toString())
        create.createButton.performClick()
        val chat = App.next()
        assertTrue(chat is ChatActivity && create.isFinishing)
        val roomId = chat.intent.getStringExtra(ChatActivity.EXTRA_ROOM_ID)!!
        val profile = TestServer.call("GET", "api/rooms/$roomId/profile", myToken)
        assertEquals("周末爬山", profile.get("title").asString)
        // Members are compared sorted, so server order is ignored; the creator counts too, giving
        // three names.
        assertEquals((friends + me).sorted(), profile.getAsJsonArray("members").map { it.asJsonObject.get("username").asString }.sorted())
    }

    @Test
    fun `J22 invite a friend into a group`() {
        val me = TestServer.newName("host")
        val main = App.signIn(me)
        val myToken = People.token(main)
        val old = TestServer.newName("old")
        val new = TestServer.newName("new")
        People.befriend(myToken, old, TestServer.register(old), me)
        People.befriend(myToken, new, TestServer.register(new), me)
        // The group starts with old only, and new is a friend outside it.
        val roomId = People.group(myToken, "读书会", listOf(old))
        val profile = People.profile(roomId, "读书会")
        App.waitUntil { profile.inviteRow.isShown }
        profile.inviteRow.performClick()
        val invite = App.next() as InviteMembersActivity
        val list = invite.findViewById<RecyclerView>(R.id.membersList)
        // The status counts both friends, old and new, including the one already in the group.
        App.waitUntil { invite.status.text.startsWith("2 位好友") }
        // A row is found by the @name in its second child; its first child is the control that
        // must be disabled for a member.
        fun row(name: String) = People.rows(list, 2).map { it as ViewGroup }
            .first { (it.getChildAt(1) as TextView).text.contains("@$name") }
        assertTrue((row(old).getChildAt(1) as TextView).text.endsWith("已在群内"))
        // old is listed but marked as already in the group, and cannot be selected.
        assertTrue(!row(old).getChildAt(0).isEnabled)

        row(new).performClick()
        assertEquals("邀请（1）", invite.inviteButton.text.toString())
        invite.inviteButton.performClick()
        App.waitUntil { App.toast() == "邀请已发送" }
        assertTrue(invite.isFinishing)
        val members = TestServer.call("GET", "api/rooms/$roomId/profile", myToken).getAsJsonArray("members")
        // Order is compared exactly: me, then old, then new.
        assertEquals(listOf(me, old, new), members.map { it.asJsonObject.get("username").asString })
    }

    @Test
    fun `J23 group member list pages, filters and opens the user card`() {
        val main = App.signIn(TestServer.newName("chair"))
        val myToken = People.token(main)
        // 55 members plus the owner make 56 in all.
        val members = (1..55).map { TestServer.newName("m").also { name -> TestServer.register(name) } }
        val roomId = People.group(myToken, "大群", members)
        val profile = People.profile(roomId, "大群")
        val count = profile.findViewById<View>(R.id.profileInviteRow)
        App.waitUntil { count.isShown }
        count.performClick()
        val list = App.next() as GroupMembersActivity
        val recycler = list.findViewById<RecyclerView>(R.id.member_list)
        // The first page shows 50 of the 56, and the owner's row comes first with the owner role.
        App.waitUntil { list.adapter.itemCount == 50 }
        assertEquals("群主", People.rows(recycler).first().findViewById<TextView>(R.id.memberRole).text.toString())

        // Scrolling to position 49, the last loaded row, must fetch the remaining 6 rows, for 56.
        recycler.scrollToPosition(49)
        App.waitUntil { list.adapter.itemCount == 56 }
        // Filtering by the last member's full name must leave a single row.
        list.findViewById<EditText>(R.id.members_search).setText(members[54])
        // The list lays out again before its old rows leave.
        App.waitUntil { list.adapter.itemCount == 1 && recycler.run { requestLayout(); childCount == 1 } }
        People.rows(recycler).single().performClick()
        val card = App.next() as UserDetailActivity
        assertEquals(members[54], card.username)
        // The card opened from the member list carries the group's room id, which is what makes
        // the remark below an in-group one.
        assertEquals(roomId, card.groupRoomId)
        assertEquals(members[54], card.findViewById<TextView>(R.id.tvName).text.toString())

        // The owner keeps an in-group remark for the member.
        val remarkButton = card.findViewById<TextView>(R.id.btnChat)
        App.waitUntil { remarkButton.isShown }
        assertEquals("群内备注", remarkButton.text.toString())
        remarkButton.performClick()
        val remark = People.dialog()
        People.field(remark.window!!.decorView)!!.setText("副班长")
        remark.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        App.waitUntil { App.toast() == "备注已保存" }
        assertEquals("副班长", card.findViewById<TextView>(R.id.tvName).text.toString())
        val page = TestServer.call("GET", "api/rooms/$roomId/members?q=${members[54]}", myToken)
        // The in-group remark is read back through the filtered member endpoint, under
        // groupRemark.
        assertEquals("副班长", page.getAsJsonArray("members").single().asJsonObject.get("groupRemark").asString)
    }

    @Test
    fun `J24 my groups lists the user's groups, latest first, and opens one`() {
        val main = People.contactsTab(App.signIn(TestServer.newName("joiner")))
        val myToken = People.token(main)
        val pal = TestServer.newName("pal")
        TestServer.register(pal)
        // Two groups are created oldest first, plus a direct room that must not be listed, and
        // then a message goes into the older group.
        val older = People.group(myToken, "旧群", listOf(pal))
        People.group(myToken, "新群", listOf(pal))
        TestServer.call("POST", "api/rooms/dm", myToken, mapOf("target" to pal))
        TestServer.call("POST", "api/rooms/$older/messages", myToken, mapOf("body" to "早上好", "msgtype" to "m.text"))

        main.findViewById<View>(R.id.myGroupsButton).performClick()
        val groups = App.next() as MyGroupsActivity
        val rows = People.rows(groups.findViewById(R.id.myGroupsList), 2)
        App.waitUntil { groups.adapter.itemCount == 2 }
        // The direct room is left out; the older group comes first because it holds the latest
        // message.
        assertEquals(listOf("旧群", "新群"), rows.map { it.findViewById<TextView>(R.id.nameView).text.toString() })
        // A row's status line shows the room's last message.
        assertEquals("早上好", rows[0].findViewById<TextView>(R.id.statusView).text.toString())
        rows[0].performClick()
        val chat = App.next()
        assertTrue(chat is ChatActivity)
        assertEquals(older, chat.intent.getStringExtra(ChatActivity.EXTRA_ROOM_ID))
    }

    @Test
    fun `J25 group profile - view, mute notifications, mute all as the admin`() {
        val me = TestServer.newName("admin")
        val main = App.signIn(me)
        val myToken = People.token(main)
        TestServer.server.setPrivileged(me, true)
        val pal = TestServer.newName("pal")
        val palToken = TestServer.register(pal)
        val roomId = People.group(myToken, "家长群", listOf(pal))
        val profile = People.profile(roomId, "家长群")
        // Two members means me and pal; the images count is awaited non-empty before it is
        // compared with zero.
        App.waitUntil { profile.profileSubtitle?.text == "2 位成员" && profile.findViewById<TextView>(R.id.profileImagesCount).text.isNotEmpty() }
        assertEquals("家长群", profile.profileName.text.toString())
        assertEquals("0 张图片", profile.findViewById<TextView>(R.id.profileImagesCount).text.toString())

        App.waitUntil { profile.notificationState.text == "通知已开启" }
        profile.notificationSwitch.performClick()
        // The switch label flips at once; the server's muted flag on my only room is then polled
        // separately.
        assertEquals("通知已关闭", profile.notificationState.text.toString())
        App.waitUntil { People.list("api/rooms", myToken).single().asJsonObject.get("muted").asBoolean }

        val muteAll = profile.findViewById<View>(R.id.groupMuteSwitch)
        App.waitUntil { muteAll.isShown }
        muteAll.performClick()
        App.waitUntil { App.toast() == "已一键关群，全员禁言立即生效" }
        App.waitUntil { profile.findViewById<TextView>(R.id.muteBannerState).text.toString() == "已关群，全员禁言" }
        // pal's post after mute-all must fail, and the 403 is read from the message of the
        // exception TestServer.call throws.
        val refused = runCatching { TestServer.call("POST", "api/rooms/$roomId/messages", palToken, mapOf("body" to "在吗")) }
        assertTrue(refused.exceptionOrNull()?.message.orEmpty().contains("403"))
    }

    @Test
    fun `J25 direct chat profile - contact remark, home-screen shortcut, save avatar`() {
        val me = TestServer.newName("me")
        val main = App.signIn(me)
        val myToken = People.token(main)
        val pal = TestServer.newName("pal")
        People.befriend(myToken, pal, TestServer.register(pal), me)
        val roomId = TestServer.call("POST", "api/rooms/dm", myToken, mapOf("target" to pal)).get("room_id").asString
        val profile = People.profile(roomId, pal)
        // A non-null roomProfile means the profile has loaded.
        App.waitUntil { profile.roomProfile != null }

        // On this screen backButton opens a popup menu rather than leaving, so each action below
        // opens it again.
        profile.findViewById<View>(R.id.backButton).performClick()
        People.popupItem("编辑联系人")
        val edit = People.platformDialog()
        People.field(edit.window!!.decorView)!!.setText("表哥")
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        App.waitUntil { App.toast() == "联系人备注已同步" }
        assertEquals("表哥", profile.profileName.text.toString())
        assertEquals("表哥", People.list("api/friends", myToken).single().asJsonObject.get("remark").asString)

        profile.findViewById<View>(R.id.backButton).performClick()
        People.popupItem("添加到主屏幕")
        assertEquals("已请求添加到主屏幕", App.toast())
        val shortcut = profile.getSystemService(ShortcutManager::class.java).pinnedShortcuts.single()
        assertEquals("表哥", shortcut.shortLabel.toString())
        // The pinned shortcut takes the remark just set as its label, and its intent carries the
        // room id.
        assertEquals(roomId, shortcut.intent!!.getStringExtra(ChatActivity.EXTRA_ROOM_ID))

        profile.findViewById<View>(R.id.backButton).performClick()
        People.popupItem("保存到相册")
        // The shortcut toast stays the latest until the save finishes, so any new toast is awaited
        // first and then its exact text is checked.
        App.waitUntil { App.toast() != "已请求添加到主屏幕" }
        assertEquals("头像已保存到相册", App.toast())
        // The last insert the shadow content resolver recorded is taken as the saved avatar,
        // stored as PNG.
        val saved = shadowOf(profile.contentResolver).insertStatements.last().contentValues
        assertEquals("image/png", saved.getAsString(MediaStore.Images.Media.MIME_TYPE))
    }

    @Test
    fun `J19 J20 a plain user cannot add another plain user nor see balances`() {
        val main = People.contactsTab(App.signIn(TestServer.newName("plain")))
        val other = TestServer.newName("other")
        TestServer.register(other)
        main.findViewById<View>(R.id.searchFriendsButton).performClick()
        val search = App.next()
        search.findViewById<EditText>(R.id.userSearchInput).setText(other)
        val row = People.rows(search.findViewById(R.id.userSearchList)).single()
        // The 不可添加 suffix marks the row as one a plain user may not add.
        assertEquals("@$other · 不可添加", row.findViewById<TextView>(R.id.detailView).text.toString())
        row.performClick()
        val card = App.next() as UserDetailActivity
        // A hidden progress bar means the card has finished loading.
        App.waitUntil { !card.findViewById<View>(R.id.progressBar).isShown }
        assertTrue(!card.addButton.isShown && !card.findViewById<View>(R.id.tvBalance).isShown)
        // Asked directly through the API, the balances of that user are refused with 403 as well.
        val refused = runCatching { TestServer.call("GET", "api/users/${card.userId}/balances", People.token(card)) }
        assertTrue(refused.exceptionOrNull()?.message.orEmpty().contains("403"))
    }

    @Test
    fun `J25 mute all refused for a privileged member who is not an admin rolls the switch back`() {
        val me = TestServer.newName("member")
        val main = App.signIn(me)
        TestServer.server.setPrivileged(me, true)
        val owner = TestServer.newName("owner")
        val roomId = People.group(TestServer.register(owner), "车友群", listOf(me))
        val profile = People.profile(roomId, "车友群")
        val muteAll = profile.findViewById<MaterialSwitch>(R.id.groupMuteSwitch)
        App.waitUntil { muteAll.isShown }
        muteAll.performClick()
        App.waitUntil { App.toast() == "只有群主或管理员可以设置全员禁言" }
        // After the refusal the switch is rolled back to unchecked and enabled again, and the
        // banner still shows the group open.
        assertTrue(!muteAll.isChecked && muteAll.isEnabled)
        assertEquals("已开群，成员可以发言", profile.findViewById<TextView>(R.id.muteBannerState).text.toString())
    }
}
