/*
 * Robolectric tests for media flows in ChatActivity: the attachment sheet, voice notes, GIF
 * favourites, the image editor, image and video preview and saving, the room media browser, album
 * grids and the camera tile. Each test opens a room through ChatRoom.open, sometimes seeds server
 * messages in its callback, drives the chat UI and then checks the result on the server. For sent
 * items, sent() waits until the server has confirmed the message, and the test downloads the
 * uploaded bytes to compare them. For saved items, the test reads the fake device media store
 * installed at the start of the test.
 */
package com.cysara.xiuliao

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.GridLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.remote.SessionStore
import com.cysara.xiuliao.ui.AudioWaveformView
import com.google.android.material.appbar.MaterialToolbar
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import testsupport.App
import testsupport.ChatRoom
import testsupport.DeviceMediaStore
import testsupport.Media
import testsupport.TestServer
import testsupport.grantMediaPermissions
import testsupport.viewWithText

@RunWith(RobolectricTestRunner::class)
class MediaTest {
    /**
     * Waits until the RecyclerView has bound a holder at this position, keeps its itemView from
     * inside the wait, and returns it. Holders only exist for positions that have been laid out.
     */
    private fun ChatRoom.sheetItem(position: Int): View {
        val list = chat.findViewById<RecyclerView>(R.id.attachmentList)
        lateinit var view: View
        App.waitUntil { list.findViewHolderForAdapterPosition(position)?.itemView?.also { view = it } != null }
        return view
    }

    /** Waits for the server's copy of the message the chat sent last, of [msgtype]. */
    private fun ChatRoom.sent(msgtype: String) = run {
        // Local echoes carry ids starting with "local-". A message of this type without that
        // prefix means the server has acknowledged it.
        val done = runCatching { App.waitUntil { chat.adapter.messages.any { it.msgtype == msgtype && !it.eventId.startsWith("local-") } } }
        // On timeout, the failure message includes the last toast and each local message's type
        // and state, which helps tell upload errors from send errors.
        check(done.isSuccess) { "not sent: ${App.toast()} ${chat.adapter.messages.map { it.msgtype to it.localState }}" }
        // Takes the newest server message of this type, so earlier messages of the same type in
        // the room do not match.
        serverMessages().last { it.get("msgtype").asString == msgtype }
    }

    @Test
    fun `J14 send a video and an album from the attachment sheet with recent media`() {
        val store = DeviceMediaStore.install()
        grantMediaPermissions()
        val first = Media.png(Color.RED)
        val second = Media.png(Color.GREEN)
        val video = Media.clip("video")
        store.add("images", "image/png", first)
        store.add("images", "image/png", second)
        // Items are added red, green, video. The sheet shows newest first after a camera tile at
        // position 0, so the items are 4: camera, video, green photo, red photo.
        store.add("video", "video/mp4", video, durationMs = 3000)
        val room = ChatRoom.open()
        val chat = room.chat

        chat.findViewById<View>(R.id.attachButton).performClick()
        App.waitUntil { chat.mediaAttachmentAdapter.itemCount == 4 }
        // Newest first: the video, then the green and the red photo.
        room.sheetItem(1).performClick()
        // Choosing a video updates the sheet's title with the selected count instead of opening
        // the editor.
        assertEquals("已选择 1 个媒体 ›", chat.attachmentTitle.text.toString())
        chat.sendSelectedAttachmentButton.performClick()
        val sentVideo = room.sent("m.video")
        // The bytes stored on the server must be the original clip, unchanged.
        assertArrayEquals(video, Media.download(sentVideo.get("mediaUrl").asString))

        chat.findViewById<View>(R.id.attachButton).performClick()
        App.waitUntil { chat.mediaAttachmentAdapter.itemCount == 4 }
        // A photo tap selects it and opens the editor; the user closes the editor unchanged.
        room.sheetItem(3).performClick()
        // A cancelled editor result leaves the photo selected. Two such taps give two selected
        // photos.
        room.answer(Activity.RESULT_CANCELED)
        room.sheetItem(2).performClick()
        room.answer(Activity.RESULT_CANCELED)
        chat.sendSelectedAttachmentButton.performClick()
        // Two selected photos are sent as one album message holding a list of images, not as two
        // separate image messages.
        val album = room.sent("m.album").getAsJsonArray("images").map { it.asJsonObject.get("mediaUrl").asString }
        assertEquals(2, album.size)
        assertTrue(album.all { Media.download(it).isNotEmpty() })
    }

    @Test
    fun `J14 record and send a voice note`() {
        grantMediaPermissions()
        val room = ChatRoom.open()
        val chat = room.chat
        // A long press starts recording and shows the recording panel.
        chat.recordButton.performLongClick()
        assertTrue(chat.recordingPanel.isShown)
        // The host has no microphone: the clip is put where the recorder writes.
        val clip = Media.clip("voice")
        // The recorder's output file must already exist. The non-null assertion fails the test if
        // recording did not set it.
        chat.voiceFile!!.writeBytes(clip)
        // Waits at least one second from the recording's start time, because a shorter recording
        // is refused, as the next test shows.
        App.waitUntil { System.currentTimeMillis() - chat.recordStartTime >= 1000 }
        chat.findViewById<View>(R.id.recordSendButton).performClick()
        val voice = room.sent("m.audio")
        assertArrayEquals(clip, Media.download(voice.get("mediaUrl").asString))
    }

    @Test
    fun `J14 a voice note under a second is not sent`() {
        grantMediaPermissions()
        val room = ChatRoom.open()
        room.chat.recordButton.performLongClick()
        // Sending right after starting makes the recording shorter than one second.
        room.chat.findViewById<View>(R.id.recordSendButton).performClick()
        assertEquals("录音时间太短", App.toast())
        // No audio message is even added locally.
        assertTrue(room.chat.adapter.messages.none { it.msgtype == "m.audio" })
    }

    @Test
    fun `J14 a received voice note plays, its progress moving`() {
        var eventId = ""
        // The seeding callback sends the voice note from the other side and records its event id
        // for lookup.
        val room = ChatRoom.open { roomId, token -> eventId = Media.send(token, roomId, "m.audio", "voice.m4a", "audio/mp4", Media.clip("voice")) }
        // Every media player reports a duration of 2000 ms and prepares with no delay, so playback
        // starts at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
        val view = room.messageView(eventId)
        view.findViewById<TextView>(R.id.voiceDuration).performClick()
        val waveform = view.findViewById<AudioWaveformView>(R.id.waveformView)
        // Progress above 0.2 means more than 400 ms of the 2000 ms clip have played.
        App.waitUntil { waveform.progress > 0.2f }
        // The message view is looked up again each time, because rebinding may replace the view
        // found earlier. While playing, the label shows a stop glyph.
        assertEquals("■", room.messageView(eventId).findViewById<TextView>(R.id.voiceDuration).text.toString())
        // When the clip ends, the label returns to the play glyph.
        App.waitUntil { room.messageView(eventId).findViewById<TextView>(R.id.voiceDuration).text.toString() == "▶" }
    }

    @Test
    fun `J14 favourite GIFs are saved to the panel, sent and removed`() {
        val store = DeviceMediaStore.install()
        val room = ChatRoom.open()
        val chat = room.chat
        chat.findViewById<View>(R.id.emojiButton).performClick()
        App.waitUntil { chat.emojiPanel.isShown }
        chat.findViewById<View>(R.id.gifTab).performClick()
        // The first cell of the GIF grid adds a favourite by opening a picker. The picker is
        // answered with a GIF put in the fake store.
        chat.emojiGrid.getChildAt(0).performClick()
        room.answer(Activity.RESULT_OK, Intent().setData(store.add("images", "image/gif", Media.gif)))
        // Two cells means the add cell plus the one saved GIF.
        App.waitUntil { chat.emojiGrid.childCount == 2 }
        assertEquals("已添加到 GIF 面板", App.toast())
        val token = SessionStore(chat).getToken()!!
        val saved = Media.getArray("api/gifs", token).single().asJsonObject
        // The favourite is stored on the server with the picked bytes unchanged.
        assertArrayEquals(Media.gif, Media.download(saved.get("mediaUrl").asString))

        chat.emojiGrid.getChildAt(1).performClick()
        // Tapping a saved GIF sends it by its existing media URL, without uploading it again.
        assertEquals(saved.get("mediaUrl").asString, room.sent("m.gif").get("mediaUrl").asString)

        chat.findViewById<View>(R.id.emojiButton).performClick()
        App.waitUntil { chat.emojiPanel.isShown }
        chat.findViewById<View>(R.id.gifTab).performClick()
        chat.emojiGrid.getChildAt(1).performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After confirming, the favourite is removed from the grid and from the server list.
        App.waitUntil { chat.emojiGrid.childCount == 1 }
        assertEquals(0, Media.getArray("api/gifs", token).size())
    }

    @Test
    fun `J29 the image editor before sending`() {
        val store = DeviceMediaStore.install()
        grantMediaPermissions()
        // A 64×32 picture, so cropping to a square changes its size in a way the test can measure.
        val original = Media.png(Color.BLUE, 64, 32)
        store.add("images", "image/png", original)
        val room = ChatRoom.open()
        val chat = room.chat
        chat.findViewById<View>(R.id.attachButton).performClick()
        room.sheetItem(1).performClick()
        val started = room.startedForResult()
        // The editor is started by hand from the intent recorded for the result, and later ends
        // through returnFrom.
        val editor = App.open(started) as ImageEditorActivity
        editor.viewWithText("画笔").performClick()
        val canvas = editor.editor
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, canvas.height / 2f, 0))
        // A stroke across the middle from the left edge to the right edge, made of one down event
        // and one up event.
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, canvas.width.toFloat(), canvas.height / 2f, 0))
        assertEquals(1, canvas.strokes.size)
        editor.viewWithText("撤销").performClick()
        // Undo removes the only stroke, so the image is sent without drawing.
        assertEquals(0, canvas.strokes.size)
        editor.viewWithText("裁剪").performClick()
        // The crop is accepted without any change, and Done finishes the editor with its result.
        editor.viewWithText("完成").performClick()
        assertTrue(editor.isFinishing)
        room.returnFrom(editor, started)
        chat.sendSelectedAttachmentButton.performClick()
        val sent = Media.download(room.sent("m.image").get("mediaUrl").asString)
        // The square crop of the 64x32 picture is what was sent.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds set, only the width and height are read and no bitmap is
        // allocated.
        BitmapFactory.decodeByteArray(sent, 0, sent.size, bounds)
        // The crop keeps the shorter side: 64×32 becomes 32×32.
        assertEquals(32 to 32, bounds.outWidth to bounds.outHeight)
    }

    @Test
    fun `J27 image preview and save to the album`() {
        val store = DeviceMediaStore.install()
        val image = Media.png(Color.RED)
        var eventId = ""
        val room = ChatRoom.open { roomId, token -> eventId = Media.send(token, roomId, "m.image", "red.png", "image/png", image) }
        room.messageView(eventId).findViewById<View>(R.id.mediaContainer).performClick()
        val preview = App.next() as ImagePreviewActivity
        // A click on the preview's root saves the image. The save is checked through the toast and
        // the fake store.
        preview.findViewById<View>(R.id.previewRoot).performClick()
        // check is used so that a timeout reports the toast that actually appeared.
        check(runCatching { App.waitUntil { App.toast() == "图片已保存到相册" } }.isSuccess) { "toast ${App.toast()}" }
        assertArrayEquals(image, store.items.single().bytes)
        // Exactly one store item, with the original PNG bytes and the PNG type.
        assertEquals("image/png", store.items.single().mime)
    }

    @Test
    fun `J28 video playback and save`() {
        val store = DeviceMediaStore.install()
        // Any bytes can stand as the video here, because the test compares bytes and does not
        // decode them.
        val video = Media.wav()
        var eventId = ""
        val room = ChatRoom.open { roomId, token -> eventId = Media.send(token, roomId, "m.video", "clip.mp4", "video/mp4", video) }
        room.messageView(eventId).findViewById<View>(R.id.mediaContainer).performClick()
        val player = App.next() as VideoPlayerActivity
        App.waitUntil { player.player?.isPlaying == true }
        val played = player.player!!.currentMediaItem!!.localConfiguration!!.uri
        // The player plays from a downloaded local file, whose contents equal the uploaded bytes.
        assertArrayEquals(video, java.io.File(played.path!!).readBytes())
        // The player's own controls pause it.
        player.findViewById<View>(androidx.media3.ui.R.id.exo_play_pause).performClick()
        // After the pause control is tapped, playWhenReady is false.
        assertTrue(!player.player!!.playWhenReady)
        val toolbar = player.findViewById<MaterialToolbar>(R.id.toolbar)
        assertEquals("clip.mp4", toolbar.title.toString())
        // The first toolbar menu item saves the video to the album.
        toolbar.menu.performIdentifierAction(toolbar.menu.getItem(0).itemId, 0)
        App.waitUntil { App.toast() == "视频已保存到相册" }
        assertArrayEquals(video, store.items.single().bytes)
    }

    @Test
    fun `J26 room media browser`() {
        val image = Media.png(Color.GREEN)
        var imageUrl = ""
        var fileEvent = ""
        val room = ChatRoom.open { roomId, token ->
            Media.send(token, roomId, "m.image", "green.png", "image/png", image)
            fileEvent = Media.send(token, roomId, "m.file", "notes.txt", "text/plain", "notes".toByteArray())
        }
        room.chat.chatTitleText.performClick()
        val profile = App.next() as ProfileActivity
        // The profile counts one file: the text file, not the image.
        App.waitUntil { profile.findViewById<TextView>(R.id.profileFilesCount).text.toString() == "1 个文件" }
        // This row opens the room's image grid.
        profile.findViewById<View>(R.id.groupFileRow).performClick()
        val images = App.next() as RoomMediaActivity
        val grid = images.findViewById<RecyclerView>(R.id.messages)
        App.waitUntil { grid.findViewHolderForAdapterPosition(0) != null }
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val preview = App.next()
        assertTrue(preview is ImagePreviewActivity)
        // The preview receives a list of image URLs with exactly one entry, and that entry
        // downloads to the original picture.
        imageUrl = preview.intent.getStringArrayListExtra("image_urls")!!.single()
        assertArrayEquals(image, Media.download(imageUrl))

        // This row opens the room's file list.
        profile.findViewById<View>(R.id.groupNicknameSwitchRow).performClick()
        val files = App.next() as RoomMediaActivity
        val list = files.findViewById<RecyclerView>(R.id.messages)
        App.waitUntil { list.findViewHolderForAdapterPosition(0) != null }
        assertTrue("notes.txt" in ChatRoom.texts(list.findViewHolderForAdapterPosition(0)!!.itemView))
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val jump = App.next()
        assertTrue(jump is ChatActivity)
        // Tapping a file returns to the chat and asks it to jump to that file's event.
        assertEquals(fileEvent, jump.intent.getStringExtra("jump_event_id"))
    }

    @Test
    fun `J14 an album of twelve shows eight photos and +4, which opens them all`() {
        // The red channel runs 20, 40, … 240, so each of the twelve photos has different bytes.
        val photos = (1..12).map { Media.png(Color.rgb(it * 20, 0, 0)) }
        var eventId = ""
        val room = ChatRoom.open { roomId, token ->
            val images = photos.mapIndexed { i, bytes ->
                mapOf("mediaUrl" to Media.upload(token, "p$i.png", "image/png", bytes), "mimeType" to "image/png")
            }
            // The album is posted directly, with uploaded URLs and types, instead of through the
            // attachment sheet.
            eventId = TestServer.call("POST", "api/rooms/$roomId/messages", token, mapOf("body" to "相册", "msgtype" to "m.album", "images" to images))
                .getAsJsonObject("message").get("eventId").asString
        }
        val grid = room.messageView(eventId).findViewById<GridLayout>(R.id.mediaGrid)
        // Nine cells: eight thumbnails plus one cell counting the rest, 12 − 8 = 4.
        assertEquals(9, grid.childCount)
        val more = grid.getChildAt(8) as TextView
        assertEquals("+4", more.text.toString())
        more.performClick()
        // Tapping the count opens the preview with every album URL, not only the eight that are
        // shown.
        val urls = App.next().intent.getStringArrayListExtra("image_urls")!!
        // Relative album addresses are fetched from the server's host.
        assertTrue(urls.all { it.startsWith(TestServer.server.baseUrl()) })
        // The list keeps album order, so the last URL downloads to the twelfth photo.
        assertArrayEquals(photos[11], Media.download(urls[11]))
    }

    @Test
    fun `J27 a long press on a photo in the chat saves it to the album`() {
        val store = DeviceMediaStore.install()
        val image = Media.png(Color.YELLOW)
        var eventId = ""
        val room = ChatRoom.open { roomId, token -> eventId = Media.send(token, roomId, "m.image", "y.png", "image/png", image) }
        room.messageView(eventId).findViewById<View>(R.id.mediaContainer).performLongClick()
        // This menu is a platform android.app.AlertDialog, not the AppCompat one, so its list view
        // is read directly.
        val menu = (ShadowDialog.getLatestDialog() as android.app.AlertDialog).listView
        assertEquals("保存图片", menu.adapter.getItem(1).toString())
        // Item 1 is the save-image entry that the assertion above checks.
        menu.performItemClick(menu.adapter.getView(1, null, menu), 1, 1)
        App.waitUntil { App.toast() == "图片已保存到相册" }
        assertArrayEquals(image, store.items.single().bytes)
    }

    @Test
    fun `J14 a photo taken from the sheet's camera tile is sent`() {
        DeviceMediaStore.install()
        grantMediaPermissions()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA)
        val room = ChatRoom.open()
        val chat = room.chat
        chat.findViewById<View>(R.id.attachButton).performClick()
        // Position 0 is the camera tile and not a stored item.
        room.sheetItem(0).performClick()
        val capture = room.startedForResult()
        // The camera app writes the photo where the chat asked it to.
        val photo = Media.png(Color.MAGENTA, 16, 16)
        val target = capture.getParcelableExtra<android.net.Uri>(MediaStore.EXTRA_OUTPUT)!!
        chat.contentResolver.openOutputStream(target)!!.use { it.write(photo) }
        // The result has no data Intent, because the photo is already at the requested output Uri.
        shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, null)
        val sent = Media.download(room.sent("m.image").get("mediaUrl").asString)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(sent, 0, sent.size, bounds)
        // A 16×16 photo arrives at 16×16, so it is sent without a crop or resize.
        assertEquals(16 to 16, bounds.outWidth to bounds.outHeight)
    }

    @Test
    fun `J26 a video in the room's video list opens in the player once downloaded`() {
        val video = Media.clip("room-video")
        val room = ChatRoom.open { roomId, token -> Media.send(token, roomId, "m.video", "trip.mp4", "video/mp4", video) }
        room.chat.chatTitleText.performClick()
        val profile = App.next() as ProfileActivity
        // This row opens the room's video list.
        profile.findViewById<View>(R.id.groupMyNicknameRow).performClick()
        val videos = App.next() as RoomMediaActivity
        val grid = videos.findViewById<RecyclerView>(R.id.messages)
        App.waitUntil { grid.findViewHolderForAdapterPosition(0) != null }
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val player = App.next() as VideoPlayerActivity
        // The player receives the file's name as its title.
        assertEquals("trip.mp4", player.intent.getStringExtra("video_title"))
        // The player is opened only after the download, with a local file path whose bytes equal
        // the uploaded clip.
        assertArrayEquals(video, java.io.File(android.net.Uri.parse(player.intent.getStringExtra("video_url")).path!!).readBytes())
        // The original server address is also passed along, and it starts with the test server's
        // base URL.
        assertTrue(player.intent.getStringExtra("video_source_url")!!.startsWith(TestServer.server.baseUrl()))
    }
}
