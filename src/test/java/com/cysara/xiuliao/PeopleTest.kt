package com.cysara.xiuliao

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import testsupport.App
import testsupport.People
import testsupport.TestServer

@RunWith(RobolectricTestRunner::class)
class PeopleTest {
    init {
        ShadowLog.stream = System.out
    }

    @Test
    fun `J18 friend requests list, live refresh and accept`() {
        val main = People.contactsTab(App.signIn())
        val me = People.name(main)
        main.findViewById<android.view.View>(R.id.friendRequestsButton).performClick()
        val requests = App.next()
        assertTrue(requests is FriendRequestsActivity)
        val list = requests.findViewById<RecyclerView>(R.id.request_list)
        App.waitUntil { requests.findViewById<TextView>(R.id.status_text).isShown }

        val other = TestServer.newName("asker")
        val otherToken = TestServer.register(other)
        TestServer.call("POST", "api/friends", otherToken, mapOf("target" to me))
        val row = People.rows(list).single()
        assertEquals(other, row.findViewById<TextView>(R.id.tvName).text.toString())

        row.findViewById<android.view.View>(R.id.acceptButton).performClick()
        App.waitUntil { list.adapter!!.itemCount == 0 }
        assertEquals(requests.getString(R.string.friend_request_friend_accepted), App.toast())
        val friends = People.list("api/friends", otherToken)
        assertTrue(friends.toString().contains(me))
    }
}
