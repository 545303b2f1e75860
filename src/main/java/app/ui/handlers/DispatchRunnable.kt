/*
 * Runs periodic UI updates that keep themselves going by re-posting to a handler. Kind 20 ticks a
 * chat recording timer every 250 ms, and any other kind advances a message's playback progress
 * every 40 ms. Each loop ends when its state says to stop: a recordStartTime of 0, or a player
 * that is not playing.
 */
package app.ui.handlers

import com.cysara.xiuliao.ChatActivity

import app.chat3.RichMessageViewHolder

class DispatchRunnable(
    val kind: Int,
    val target: Any,
) : Runnable {
    override fun run() {
        when (kind) {
            20 -> {
                val activity = target as ChatActivity
                val startedAt = activity.recordStartTime
                // Not re-posting here is what ends the timer loop.
                if (startedAt != 0L) {
                    val elapsed = System.currentTimeMillis() - startedAt
                    // 125400 ms gives 125 s, so 2 minutes and 5 seconds, shown as 2:05.
                    val minutes = (elapsed / 1000) / 60
                    val seconds = (elapsed / 1000) % 60
                    val text = String.format("%d:%02d", minutes, seconds)
                    if (activity.activeVideoRecording == null && !activity.isVideoRecording) {
                        activity.recordTime.text = text
                        val recorder = activity.mediaRecorder
                        val waveform = activity.recordingWaveform
                        if (recorder != null && waveform != null) {
                            val amplitudeResult = try {
                                Result.success(recorder.maxAmplitude)
                            } catch (t: Throwable) {
                                Result.failure(t)
                            }
                            // A failed amplitude read counts as silence rather than breaking the
                            // tick.
                            val amplitude = amplitudeResult.getOrElse { 0 }
                            // 32767 is the 16-bit peak, so 16384 maps to 0.5, while 1000 gives
                            // about 0.03 and is raised to the 0.08 floor.
                            val norm = (amplitude / 32767f).coerceIn(.08f, 1f)
                            // Dropping the oldest sample before adding a new one keeps the buffer
                            // length fixed.
                            waveform.samples.removeAt(0)
                            waveform.samples.add(norm)
                            waveform.invalidate()
                            val recordView = activity.audioRecordView
                            if (recordView != null) {
                                recordView.binding.b.setAmplitude((amplitude / 32767.0).coerceIn(0.0, 1.0))
                            }
                        }
                    } else {
                        activity.videoRecordTime.text = "● $text"
                    }
                    activity.recordTimerHandler.postDelayed(this, 250)
                }
            }
            else -> {
                val viewHolder = target as RichMessageViewHolder
                val player = viewHolder.player
                if (player != null) {
                    // A non-positive duration becomes 1 so the division is never by zero.
                    val duration = player.duration.takeIf { it > 0 } ?: 1
                    val position = player.currentPosition.toFloat()
                    viewHolder.waveformView.setProgress(position / duration)
                    if (player.isPlaying) viewHolder.mainHandler.postDelayed(this, 40L)
                }
            }
        }
    }
}
