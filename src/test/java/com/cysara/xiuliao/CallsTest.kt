/*
 * Plays both ends of a one-to-one call. The app, signed in under Robolectric, is one party; a
 * second registered user, driven only through TestServer.call, is the other. Before each test,
 * signIn grants the microphone and camera, signs the app in and has the peer open a direct room
 * with it. Outgoing calls start from the chat screen and incoming ones from a POST to api/calls,
 * and both paths end on IncomingCallActivity. The peer sees what the app sent by reading its own
 * event log through peerEvents, and it replies through the API with answers, candidates or end
 * requests, which reach the app's screen through the server.
 */
package com.cysara.xiuliao

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.remote.SessionStore
import app.ui.KeyExchangeUtils
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.App
import testsupport.TestServer
import java.util.Base64

/** The signed-in app is one party of a call; the test is the other, through the server's API. */
@RunWith(RobolectricTestRunner::class)
class CallsTest {
    /**
     * These initializers run for each test, because JUnit builds a new instance of the class per
     * test method; every test therefore gets its own peer account and key pair.
     */
    private val peerName = TestServer.newName("peer")
    private val peer = TestServer.register(peerName)
    private val peerKeys = KeyExchangeUtils.generateKeyPair()
    /**
     * The peer's public key as Base64 of its encoded form; it is sent as callerKey or calleeKey,
     * and the test derives session keys from the app's key in the same format.
     */
    private val peerKey = Base64.getEncoder().encodeToString(peerKeys.public.encoded)
    private lateinit var main: Activity
    private lateinit var roomId: String
    private var myId = 0L

    @Before
    fun signIn() {
        // Both permissions are granted up front so calls start without a prompt; the microphone
        // test revokes RECORD_AUDIO again for itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        main = App.signIn()
        val me = TestServer.call("GET", "api/auth/me", SessionStore(main).getToken())
        myId = me.get("id").asLong
        // The peer creates the direct room, naming the app user's username as target. The returned
        // room_id goes with incoming calls and is checked on outgoing ones.
        roomId = TestServer.call("POST", "api/rooms/dm", peer, mapOf("target" to me.get("username").asString)).get("room_id").asString
    }

    /**
     * Builds a minimal SDP with one m= section per kind, numbered by position: sdp("audio",
     * "video") gives m=audio with a=mid:0, then m=video with a=mid:1. With no arguments it is
     * audio only.
     */
    private fun sdp(vararg kinds: String = arrayOf("audio")) = "v=0\r\no=- 7 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n" +
        kinds.withIndex().joinToString("") { (i, kind) -> "m=$kind 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:$i\r\na=sendrecv\r\n" }

    /** The peer's events of [type], as they reached its live stream. */
    private fun peerEvents(type: String): List<JsonObject> =
        TestServer.call("GET", "api/updates?pts=0&limit=1000", peer).getAsJsonArray("events").map { it.asJsonObject }
            .filter { it.get("eventName").asString == type }.map { it.getAsJsonObject("data") }

    /**
     * The banner text is what the tests use to tell the call states apart, such as waiting for an
     * answer and connected.
     */
    private fun banner(call: Activity) = call.findViewById<TextView>(R.id.callBanner).text.toString()

    /**
     * Returns the one visible button among answer, decline and hang-up whose text equals label.
     * single throws when none or more than one match, so calling button without clicking is itself
     * an assertion that the button is shown.
     */
    private fun button(call: Activity, label: String) =
        listOf(R.id.btnAnswer, R.id.btnDecline, R.id.btnHangup).map { call.findViewById<TextView>(it) }
            .single { it.text.toString() == label && it.visibility == View.VISIBLE }

    /** Places a call from the chat with the peer, as the app's chat screen does. */
    private fun placeCall(): IncomingCallActivity {
        // The first row of the main screen's room list is expected to be the direct room with the
        // peer created in signIn; the wait covers the list still loading.
        val rows = main.findViewById<RecyclerView>(R.id.traffic_entry_view)
        App.waitUntil { rows.childCount > 0 }
        rows.getChildAt(0).performClick()
        val chat = App.next() as ChatActivity
        val callButton = chat.findViewById<View>(R.id.chatCallButton)
        App.waitUntil { callButton.visibility == View.VISIBLE }
        callButton.performClick()
        // The call menu ("语音通话", "视频通话") checks the picked item against a hidden string;
        // the step it leads to is the chat's startCall.
        chat.startCall("audio")
        return App.next() as IncomingCallActivity
    }

    /** The peer calls the app; returns the ringing screen and the call id. */
    private fun ring(callerKey: String = peerKey, type: String = "audio", offer: String = sdp()): Pair<IncomingCallActivity, String> {
        // The peer places the call through the API. The server passes it on to the app, and
        // App.next returns the ringing screen the app opens for it.
        val callId = TestServer.call("POST", "api/calls", peer, mapOf("calleeId" to myId, "roomId" to roomId,
            "type" to type, "offer" to offer, "callerKey" to callerKey)).get("callId").asString
        return App.next() as IncomingCallActivity to callId
    }

    private fun candidate(callId: String) = TestServer.call("POST", "api/calls/$callId/candidates", peer,
        mapOf("sdpMid" to "0", "sdpMLineIndex" to 0, "candidate" to "candidate:1 1 udp 2122260223 192.0.2.9 40001 typ host"))

    /**
     * Connected means the encrypted-call banner, plus a call timer that is visible and has counted
     * up to 00:02.
     */
    private fun assertConnected(call: IncomingCallActivity) {
        App.waitUntil { banner(call) == "🔒 加密通话" }
        val timer = call.findViewById<TextView>(R.id.callStatus)
        App.waitUntil { timer.visibility == View.VISIBLE && timer.text.toString() == "00:02" }
    }

    @Test
    fun `J35 place an audio call from a chat`() {
        val call = placeCall()
        // The chat hands the call screen the direction, call type, peer name and id, and room
        // through intent extras.
        assertTrue(call.intent.getBooleanExtra("outgoing", false))
        assertEquals("audio", call.intent.getStringExtra("call_type"))
        assertEquals(peerName, call.intent.getStringExtra("caller_name"))
        assertEquals(TestServer.call("GET", "api/auth/me", peer).get("id").asLong, call.intent.getLongExtra("callee_id", 0))
        assertEquals(roomId, call.intent.getStringExtra("room_id"))
        App.waitUntil { banner(call) == "等待对方接听" }
        val incoming = peerEvents("call_incoming").single()
        assertEquals(call.callId, incoming.get("callId").asString)
        assertEquals(roomId, incoming.get("roomId").asString)
        // The offer the peer received already contains a=candidate: lines, so the app gathered
        // candidates before sending its offer.
        assertTrue(incoming.get("offer").asString.startsWith("v=0") && incoming.get("offer").asString.contains("a=candidate:"))
        // Not clicked: the call only checks that hang-up is the visible button while the call
        // waits for an answer.
        button(call, "挂断")
        // The app's key is one the peer can agree a session key with.
        KeyExchangeUtils.deriveSessionKey(peerKeys, incoming.get("callerKey").asString, call.callId, incoming.get("offer").asString, sdp())
    }

    @Test
    fun `J35 the callee answers, candidates sent before the answer wait for it, and both talk with the timer running`() {
        val call = placeCall()
        App.waitUntil { banner(call) == "等待对方接听" }
        val callId = call.callId
        // A candidate that arrives before the answer cannot be applied yet; the next wait shows
        // the screen holding it in pendingIceCandidates.
        candidate(callId)
        App.waitUntil { call.pendingIceCandidates.size == 1 }
        // The peer answers with its own SDP and key; after connecting, the held candidates must
        // have been applied and the list emptied.
        TestServer.call("POST", "api/calls/$callId/answer", peer, mapOf("answer" to sdp(), "calleeKey" to peerKey))
        assertConnected(call)
        assertTrue(call.pendingIceCandidates.isEmpty())
        // The app's own candidates go to the peer as call_candidate events.
        assertTrue(peerEvents("call_candidate").isNotEmpty())
    }

    @Test
    fun `J35 an incoming call rings from the live stream`() {
        val (call, callId) = ring()
        assertEquals(callId, call.callId)
        // The caller line shows the peer's displayName as the server reports it.
        assertEquals(TestServer.call("GET", "api/auth/me", peer).get("displayName").asString, call.findViewById<TextView>(R.id.tvCaller).text.toString())
        button(call, "接听")
        button(call, "拒绝")
        // While ringing, only answer and decline are shown; hang-up stays gone.
        assertEquals(View.GONE, call.findViewById<View>(R.id.btnHangup).visibility)
    }

    @Test
    fun `J35 answer an incoming call`() {
        val (call, callId) = ring()
        // Here the candidate reaches the ringing screen before the user answers, and is held until
        // then.
        candidate(callId)
        App.waitUntil { call.pendingIceCandidates.size == 1 }
        button(call, "接听").performClick()
        // Answering sends exactly one call_answer; the app's calleeKey in it is then used to
        // derive the session key from the peer's side.
        App.waitUntil { peerEvents("call_answer").isNotEmpty() }
        val answer = peerEvents("call_answer").single()
        assertEquals(callId, answer.get("callId").asString)
        KeyExchangeUtils.deriveSessionKey(peerKeys, answer.get("calleeKey").asString, callId, sdp(), answer.get("answer").asString)
        assertConnected(call)
        assertTrue(call.pendingIceCandidates.isEmpty())
        assertTrue(peerEvents("call_candidate").isNotEmpty())
        // The call screen stays open once connected.
        assertTrue(!call.isFinishing)
    }

    @Test
    fun `J35 decline an incoming call`() {
        val (call, callId) = ring()
        button(call, "拒绝").performClick()
        App.waitUntil { call.isFinishing }
        // Declining ends the call for the peer with reason rejected and the same callId.
        assertEquals("rejected", peerEvents("call_ended").single().get("reason").asString)
        assertEquals(callId, peerEvents("call_ended").single().get("callId").asString)
    }

    @Test
    fun `J35 hang up a connected call`() {
        val (call, _) = ring()
        button(call, "接听").performClick()
        assertConnected(call)
        button(call, "挂断").performClick()
        App.waitUntil { call.isFinishing }
        App.waitUntil(2000) { peerEvents("call_ended").isNotEmpty() }
        // Exactly one call_ended reaches the peer, with reason hangup.
        assertEquals(listOf("hangup"), peerEvents("call_ended").map { it.get("reason").asString })
    }

    @Test
    fun `J35 a video call sends the camera, and the camera button turns it off and on`() {
        // A video call whose offer has audio (mid 0) and video (mid 1) sections.
        val (call, _) = ring(type = "video", offer = sdp("audio", "video"))
        assertEquals("🎥", call.findViewById<TextView>(R.id.tvIcon).text.toString())
        button(call, "接听").performClick()
        assertConnected(call)
        assertEquals(View.VISIBLE, call.findViewById<View>(R.id.localVideo).visibility)
        // The local video track is taken from the peer connection's senders; single requires
        // exactly one video sender.
        val video = call.peerConnection!!.senders.map { it.track()!! }.single { it.kind() == "video" }
        val camera = call.findViewById<TextView>(R.id.btnToggleVideo)
        assertEquals("摄像头", camera.text.toString())
        assertTrue(video.enabled())
        // Each tap on the camera button flips the video track's enabled flag, off and then on
        // again.
        camera.performClick()
        assertTrue(!video.enabled())
        camera.performClick()
        assertTrue(video.enabled())
    }

    @Test
    fun `J35 answering with the microphone refused ends the call`() {
        // Revoked after signIn granted it, so answering must ask for the microphone.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val (call, _) = ring()
        button(call, "接听").performClick()
        val asked = shadowOf(call).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        // Robolectric records the permission request without answering it, so the test delivers a
        // refusal for the one requested permission by hand.
        call.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        App.waitUntil { call.isFinishing }
        // A refused microphone ends the call for the peer with reason permission_denied.
        assertEquals("permission_denied", peerEvents("call_ended").single().get("reason").asString)
    }

    @Test
    fun `J35 a declined call ends for the caller`() {
        val call = placeCall()
        App.waitUntil { banner(call) == "等待对方接听" }
        // The peer ends the outgoing call; the app's call screen must then close without any user
        // action.
        TestServer.call("POST", "api/calls/${call.callId}/end", peer, mapOf("reason" to "rejected"))
        App.waitUntil { call.isFinishing }
    }

    @Test
    fun `J35 a call answered on another device stops ringing here`() {
        val (call, callId) = ring()
        // The answer is sent with the app user's own token, as another device of the same account
        // would send it; the ringing screen here closes and shows the toast.
        TestServer.call("POST", "api/calls/$callId/answer", SessionStore(main).getToken(), mapOf("answer" to sdp(), "calleeKey" to peerKey))
        App.waitUntil { call.isFinishing }
        assertEquals("已在其他设备接听", App.toast())
    }

    @Test
    fun `J35 a caller key that is no key ends the call`() {
        // The callerKey here is not the peer's key; answering must then end the call with
        // key_exchange_failed and send no call_answer.
        val (call, _) = ring(callerKey = "bm90IGEga2V5")
        button(call, "接听").performClick()
        App.waitUntil { call.isFinishing }
        assertEquals("key_exchange_failed", peerEvents("call_ended").single().get("reason").asString)
        assertTrue(peerEvents("call_answer").isEmpty())
    }
}
