package com.cysara.xiuliao

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.updateLayoutParams
import androidx.core.view.updatePadding
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.google.android.material.appbar.MaterialToolbar
import app.chat2.downloadScope
import app.chat2.saveVideoInBackground
import app.media.MediaCache
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

class VideoPlayerActivity : AppCompatActivity() {
    var player: ExoPlayer? = null
    var resumeOnStart = false
    var holdsPlaybackGate = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // The compat controller picks the implementation for the device's API level.
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.statusBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        val url = intent.getStringExtra("video_url").orEmpty()
        // The save action uses this source URL, which falls back to the playback URL when the
        // extra is missing or blank.
        val sourceUrl = intent.getStringExtra("video_source_url").orEmpty().ifBlank { url }
        val round = intent.getBooleanExtra("round_video", false)
        // Leaving here happens before the gate is taken, so holdsPlaybackGate stays false and
        // onDestroy does not release a gate this screen never held.
        if (url.isBlank()) {
            finish()
            return
        }

        findViewById<MaterialToolbar>(R.id.toolbar).let { toolbar ->
            // The status-bar inset is added to the toolbar's own top padding.
            val paddingTop = toolbar.paddingTop
            ViewCompat.setOnApplyWindowInsetsListener(toolbar) { view, insets ->
                view.updatePadding(top = paddingTop + insets.getInsets(WindowInsetsCompat.Type.statusBars()).top)
                insets
            }
            toolbar.requestApplyInsets()
            toolbar.title = intent.getStringExtra("video_title").orEmpty().ifBlank { "视频" }
            toolbar.setNavigationOnClickListener { finish() }
            toolbar.menu.add("保存视频").apply {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }.also { item ->
                // The save runs in the app-wide download scope, so closing the player does not
                // cancel it.
                toolbar.setOnMenuItemClickListener { clicked ->
                    if (clicked != item) return@setOnMenuItemClickListener false
                    downloadScope.launch { applicationContext.saveVideoInBackground(sourceUrl) }
                    true
                }
            }
        }

        val playerContainer = findViewById<View>(R.id.videoPlayerContainer)
        playerContainer.clipToOutline = round
        if (round) {
            playerContainer.setBackgroundResource(R.drawable.bg_round_video)
            // A 280 dp square in pixels, for example 840 × 840 at density 3.0.
            val size = (280 * resources.displayMetrics.density).toInt()
            playerContainer.updateLayoutParams<ViewGroup.LayoutParams> {
                width = size
                height = size
            }
        }
        val playerView = findViewById<PlayerView>(R.id.videoPlayerView)
        // The flag is set together with the increment below, so onDestroy releases exactly once.
        holdsPlaybackGate = true
        // Builds the player on the main thread once the gate is passed, unless the screen has
        // closed meanwhile.
        val ready = Runnable {
            if (isFinishing || isDestroyed) return@Runnable
            val exoPlayer = ExoPlayer.Builder(this).build()
            player = exoPlayer
            playerView.player = exoPlayer
            exoPlayer.setMediaItem(MediaItem.fromUri(url))
            exoPlayer.prepare()
            exoPlayer.play()
        }
        // Hold the playback gate and wait for it on a background thread: no new thumbnail is
        // taken while the gate is held, and one being taken (MediaCache.lock) is let finish.
        MediaCache.playbackGateCount.incrementAndGet()
        // A daemon thread does not keep the process alive while it waits.
        val thread = Thread {
            runCatching { if (MediaCache.lock.tryLock(15L, TimeUnit.SECONDS)) MediaCache.lock.unlock() }
            runOnUiThread(ready)
        }
        thread.name = "video-playback-gate"
        thread.isDaemon = true
        thread.start()
    }

    override fun onDestroy() {
        // Detaches the view from the player before releasing it.
        findViewById<PlayerView>(R.id.videoPlayerView).player = null
        player?.release()
        player = null
        if (holdsPlaybackGate) {
            // The flag is cleared before the release, so a repeated call cannot decrement twice.
            holdsPlaybackGate = false
            // The count never goes below 0.
            MediaCache.playbackGateCount.updateAndGet { (it - 1).coerceAtLeast(0) }
        }
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // Resumes only when onStop paused the player itself, and clears the flag so a later start
        // does not resume playback the user stopped.
        if (resumeOnStart) {
            player?.play()
            resumeOnStart = false
        }
    }

    override fun onStop() {
        // Pause only while actually playing (ready, play-when-ready and not suppressed), so
        // onStart knows to resume
        resumeOnStart = player?.isPlaying == true
        // When resumeOnStart is false the player is left as it is.
        if (resumeOnStart) {
            player?.pause()
        }
        super.onStop()
    }
}
