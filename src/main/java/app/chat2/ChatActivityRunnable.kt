/*
 * Runs one of several UI actions on a ChatActivity, chosen by the kind code given at construction,
 * so a single Runnable type can be posted for many deferred tasks. Each branch reads or writes the
 * activity's views and fields directly, so it has to run on the main thread. Some branches pass
 * work on: kind 10 saves the draft in a coroutine on the activity's lifecycle scope, and kind 11
 * either starts recording, posts a VideoRecordRunnable to bring up the camera, or launches a
 * permission request. Codes outside 0..12 behave like kind 12.
 */
package app.chat2

import android.view.animation.LinearInterpolator
import androidx.lifecycle.lifecycleScope
import com.cysara.xiuliao.ChatActivity
import kotlinx.coroutines.launch

/**
 * kind selects the branch in run; it is fixed for the life of the object.
 */
class ChatActivityRunnable(private val activity: ChatActivity, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                activity.systemTip?.visibility = android.view.View.GONE
            }
            1 -> {
                val recordButton = activity.recordButton
                val density = activity.resources.displayMetrics.density
                // Converts dp to pixels, e.g. at density 2.75 the button becomes 176 px square
                // with 55 px padding on each side, leaving a 66 px glyph area.
                val touchSize = (64.0f * density).toInt()
                val glyphSize = (20.0f * density).toInt()
                val layoutParams = recordButton.layoutParams
                layoutParams.width = touchSize
                layoutParams.height = touchSize
                // Assigning layoutParams back makes the view request a new layout; changing the
                // fields alone would not resize it.
                recordButton.layoutParams = layoutParams
                recordButton.setPadding(glyphSize, glyphSize, glyphSize, glyphSize)
                // Shifts the button down 8 dp visually without changing its layout bounds.
                recordButton.translationY = 8.0f * density
            }
            2 -> {
                activity.updateRecordButton(true)
            }
            3 -> {
                // The post may arrive after the request was withdrawn or the screen closed, so the
                // panel opens only while still requested and the activity is alive.
                if (!activity.emojiPanelRequested || activity.isFinishing || activity.isDestroyed) {
                } else {
                    activity.showEmojiPanel()
                }
            }
            4 -> {
                activity.finish()
            }
            5 -> {
                // Clears the list first so no stale rows stay visible while the reload runs.
                activity.adapter.setMessages(emptyList())
                activity.reloadMessages(false)
            }
            6 -> {
                activity.refreshPinnedMessages()
                activity.updateRoomTitle("")
            }
            7 -> {
                // Walks from the end so that removing a message does not shift the indices still
                // to be visited; getOrNull returns null if the list has shrunk below the current
                // index.
                var index = activity.adapter.messages.size - 1
                while (index >= 0) {
                    val message = activity.adapter.messages.getOrNull(index)
                    val eventId = message?.eventId
                    if (eventId != null) {
                        if (!activity.repository.isDeletedLocally(activity.roomId, eventId)) {
                        } else {
                            activity.adapter.removeMessage(eventId)
                        }
                    }
                    index--
                }
                // Messages deleted locally are always removed, but the reload happens only when
                // skipReload is false.
                if (!activity.skipReload) {
                    activity.reloadMessages()
                }
            }
            8 -> {
                activity.updateRoomTitle("")
            }
            9 -> {
                // Cancels any earlier marquee and resets the scroll, so repeated runs never stack
                // animators.
                activity.pinnedMessagesAnimator?.cancel()
                activity.pinnedMessagesBar.scrollX = 0
                val text = activity.pinnedMessagesBar.text?.toString().orEmpty()
                // Blank text has nothing to scroll, and a width of 0 or less means the bar is not
                // laid out yet.
                if (text.isBlank() || activity.pinnedMessagesBar.width <= 0) {
                } else {
                    val textWidth = activity.pinnedMessagesBar.paint.measureText(text)
                    val extraWidth = (textWidth - activity.pinnedMessagesBar.width).toInt()
                    // An overflow of 8 px or less is left static.
                    if (extraWidth <= 8) {
                    } else {
                        // Scroll at about 10 dp per second, bounded to 10..60 seconds
                        val rawDuration = (extraWidth / activity.resources.displayMetrics.density / 10.0f * 1000.0f).toLong()
                        // For example, a 900 px overflow at density 3 is 300 dp, giving 30000 ms;
                        // a 60 px overflow gives 2000 ms and is raised to 10000 ms.
                        val duration = rawDuration.coerceIn(10000L, 60000L)
                        val animator = android.animation.ObjectAnimator.ofInt(
                            activity.pinnedMessagesBar,
                            "scrollX",
                            0,
                            extraWidth,
                        )
                        animator.duration = duration
                        animator.interpolator = LinearInterpolator()
                        // Scrolls to the end and back without end, waiting 900 ms before the first
                        // pass.
                        animator.repeatMode = android.animation.ValueAnimator.REVERSE
                        animator.repeatCount = android.animation.ValueAnimator.INFINITE
                        animator.startDelay = 900L
                        animator.start()
                        // Stored so that the next run of this branch can cancel it.
                        activity.pinnedMessagesAnimator = animator
                    }
                }
            }
            10 -> {
                // pendingDraft is the input text to keep as the room's draft. It is consumed once; a
                // key equal to the last handled one is dropped so the same draft is not saved twice.
                val draft = activity.pendingDraft
                if (draft == null) {
                } else {
                    activity.pendingDraft = null
                    if (draft == activity.lastSavedDraft) {
                    } else {
                        activity.lastSavedDraft = draft
                        // lastSavedDraft is already updated at this point, so the same text is not
                        // queued again while this save is running; lifecycleScope cancels the save
                        // if the activity is destroyed.
                        activity.lifecycleScope.launch {
                            activity.repository.messageStore.saveDraft(activity.roomId, draft)
                        }
                    }
                }
            }
            11 -> {
                activity.recordLongPressed = true
                activity.recordButton.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS)
                val audioGranted = androidx.core.content.ContextCompat.checkSelfPermission(activity, android.Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED
                // The camera is only needed in video mode; in voice mode this is always true.
                val cameraGranted = !activity.isVideoMode || androidx.core.content.ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) == android.content.pm.PackageManager.PERMISSION_GRANTED
                if (audioGranted && cameraGranted) {
                    if (!activity.isVideoMode) {
                        activity.startVoiceRecording()
                    } else {
                        // Video capture starts only when it is allowed, no recording object exists
                        // and no recording is flagged, so repeated long presses do not start a
                        // second one.
                        if (activity.canStartVideoRecording) {
                            if (activity.activeVideoRecording == null) {
                                if (!activity.isVideoRecording) {
                            activity.hideAttachmentSheet()
                            activity.hideIme()
                            // The recording flags and the overlay are set before the camera is
                            // ready, so the user sees the timer at 0:00 and a starting hint at
                            // once.
                            activity.isVideoRecording = true
                            activity.videoRecordCancelled = false
                            activity.videoRecordingOverlay.visibility = android.view.View.VISIBLE
                            activity.videoRecordingOverlay.alpha = 1.0f
                            // bringToFront changes drawing order, and requestLayout plus
                            // invalidate make the overlay redraw above its siblings.
                            activity.videoRecordingOverlay.bringToFront()
                            activity.videoRecordingOverlay.requestLayout()
                            activity.videoRecordingOverlay.invalidate()
                            activity.videoRecordTime.text = "● 0:00"
                            activity.videoRecordHint.text = "正在启动相机…"
                            activity.videoRecordHint.setTextColor(activity.getColor(com.cysara.xiuliao.R.color.chat_status_online))
                            val cameraProviderFuture = androidx.camera.lifecycle.ProcessCameraProvider.getInstance(activity)
                            // Camera binding is done later by a post on videoPreview, which
                            // receives the provider future.
                            activity.videoPreview.post(
                                VideoRecordRunnable(cameraProviderFuture, activity),
                            )
                                }
                            }
                        }
                    }
                } else {
                    // Recorded so that recording can begin once the user grants access; the
                    // request covers the camera only in video mode.
                    activity.pendingRecordAfterPermission = true
                    if (!activity.isVideoMode) {
                        activity.audioPermissionLauncher.launch(android.Manifest.permission.RECORD_AUDIO)
                    } else {
                        activity.cameraAndAudioPermissionLauncher.launch(arrayOf(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO))
                    }
                }
            }
            12 -> {
                activity.updateLatestButton()
            }
            else -> {
                // Unknown codes take the same action as kind 12.
                activity.updateLatestButton()
            }
        }
    }
}
