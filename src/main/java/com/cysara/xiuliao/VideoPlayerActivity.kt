package com.cysara.xiuliao

import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.view.updateLayoutParams
import androidx.media3.ui.PlayerView
import com.google.android.material.appbar.MaterialToolbar
import base.ComponentActivityBase
import app.adapter.ExecutorConfig
import app.ui.insets.SettingsStore
import app.media.MediaCache
import app.media.MediaGateRunnable
import app.media.ReleaseGateUpdate
import app.runner.SaveVideoMenuListener
import systembars.WindowInsetsHelper
import insets.EdgeToEdgeApi26
import insets.EdgeToEdgeApi30
import insets.EdgeToEdgeApi35
import insets.EdgeToEdgeLegacy
import insets.InsetsBinder
import listeners.InsetsListener
import playback.PlaybackReadyRunnable
import compat.ColumnIndexes

class VideoPlayerActivity : ComponentActivityBase() {
    var player: SettingsStore? = null
    var resumeOnStart = false
    var holdsPlaybackGate = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(2131558453)
        WindowInsetsHelper.setDecorFitsSystemWindows(window, false)
        val activityWindow = window
        val controllerHost = ExecutorConfig(window.decorView)
        val sdkInt = Build.VERSION.SDK_INT
        // Checks go newest first, so each device gets the highest-level implementation it
        // qualifies for; reordering would send newer devices to an older branch.
        val controller: ColumnIndexes = when {
            sdkInt >= 35 -> EdgeToEdgeApi35(activityWindow, controllerHost)
            sdkInt >= 30 -> EdgeToEdgeApi30(activityWindow, controllerHost)
            sdkInt >= 26 -> EdgeToEdgeApi26(activityWindow, controllerHost)
            else -> EdgeToEdgeLegacy(activityWindow, controllerHost)
        }
        controller.hide(1)
        controller.applySystemBarsBehavior()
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

        findViewById<MaterialToolbar>(2131362699).let { toolbar ->
            InsetsBinder.setOnApplyWindowInsetsListener(toolbar, InsetsListener(28))
            toolbar.requestApplyInsets()
            toolbar.title = intent.getStringExtra("video_title").orEmpty().ifBlank { "视频" }
            toolbar.setNavigationOnClickListener { finish() }
            toolbar.menu.add("保存视频").apply {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }.also { item ->
                toolbar.setOnMenuItemClickListener(SaveVideoMenuListener(item, this, sourceUrl, 9))
            }
        }

        val playerContainer = findViewById<View>(2131362728)
        playerContainer.clipToOutline = round
        if (round) {
            playerContainer.setBackgroundResource(2131230881)
            // A 280 dp square in pixels, for example 840 × 840 at density 3.0.
            val size = (280 * resources.displayMetrics.density).toInt()
            playerContainer.updateLayoutParams<ViewGroup.LayoutParams> {
                width = size
                height = size
            }
        }
        val playerView = findViewById<PlayerView>(2131362729)
        // The flag is set together with the increment below, so onDestroy releases exactly once.
        holdsPlaybackGate = true
        val ready = PlaybackReadyRunnable(1, this, playerView, url)
        // Hold the playback gate and wait for it on a background thread
        MediaCache.playbackGateCount.incrementAndGet()
        // A daemon thread does not keep the process alive while it waits.
        val thread = Thread(MediaGateRunnable(ready, 0))
        thread.name = "video-playback-gate"
        thread.isDaemon = true
        thread.start()
    }

    override fun onDestroy() {
        // Detaches the view from the player before releasing it.
        findViewById<PlayerView>(2131362729).player = null
        player?.release()
        player = null
        if (holdsPlaybackGate) {
            // The flag is cleared before the release, so a repeated call cannot decrement twice.
            holdsPlaybackGate = false
            MediaCache.playbackGateCount.updateAndGet(ReleaseGateUpdate())
        }
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // Resumes only when onStop paused the player itself, and clears the flag so a later start
        // does not resume playback the user stopped.
        if (resumeOnStart) {
            player?.let {
                it.verifyApplicationThread()
                it.updatePlayWhenReady(1, true)
            }
            resumeOnStart = false
        }
    }

    override fun onStop() {
        val currentPlayer = player
        // Pause only while actually playing, so onStart knows to resume
        resumeOnStart = if (currentPlayer != null &&
            currentPlayer.getPlaybackState() == 3 &&
            currentPlayer.getPlayWhenReady()
        ) {
            currentPlayer.verifyApplicationThread()
            currentPlayer.playbackInfo.playbackSuppressionReason == 0
        } else {
            false
        }
        // When resumeOnStart is false the player is left as it is.
        if (resumeOnStart) {
            player?.let {
                it.verifyApplicationThread()
                it.updatePlayWhenReady(1, false)
            }
        }
        super.onStop()
    }
}
