/*
 * The shared state lives on ChatActivity. isVideoRecording is checked first and reset on failure,
 * and the provider and active recording are stored there. The activity's ticker, hint and
 * onVideoRecordFinished take over once recording starts.
 */
package app.chat2

import android.widget.Toast
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.cysara.xiuliao.ChatActivity
import com.google.common.util.concurrent.ListenableFuture
import java.io.File

/**
 * Binds the front camera (preview and video capture) once the provider is ready, and starts the
 * round-video recording; releasing the record button stops it and the finished file is sent.
 */
class VideoRecordRunnable(
    private val future: ListenableFuture<ProcessCameraProvider>,
    private val activity: ChatActivity,
) : Runnable {
    override fun run() {
        // The press may have ended while the camera was starting.
        if (!activity.isVideoRecording || activity.isFinishing) return
        // Any exception from get, binding or starting the recording lands in the catch. The catch
        // clears the flag and hides the overlay, so the UI does not stay in recording mode.
        try {
            val provider = future.get()
            activity.cameraProvider = provider
            val preview = Preview.Builder().build()
            preview.surfaceProvider = activity.videoPreview.surfaceProvider
            val recorder = Recorder.Builder().setQualitySelector(QualitySelector.from(Quality.SD)).build()
            val capture = VideoCapture.withOutput(recorder)
            // Unbinding first drops earlier use cases from this provider, so binding the front
            // camera with these two does not conflict with an old binding.
            provider.unbindAll()
            provider.bindToLifecycle(activity, CameraSelector.DEFAULT_FRONT_CAMERA, preview, capture)
            // The timestamp gives each recording its own file in the cache directory.
            val file = File(activity.cacheDir, "round_${System.currentTimeMillis()}.mp4")
            activity.videoRecordHint.text = "松开发送"
            // The start time is stored before the ticker is posted, so the first tick measures
            // from this moment.
            activity.recordStartTime = System.currentTimeMillis()
            activity.recordTimerHandler.post(activity.recordTicker)
            // Only the Finalize event is acted on; it passes the same file to
            // onVideoRecordFinished on the main executor.
            @Suppress("MissingPermission")
            activity.activeVideoRecording = capture.output
                .prepareRecording(activity, FileOutputOptions.Builder(file).build())
                .withAudioEnabled()
                .start(ContextCompat.getMainExecutor(activity)) { event ->
                    if (event is VideoRecordEvent.Finalize) activity.onVideoRecordFinished(file, event)
                }
        } catch (e: Exception) {
            activity.isVideoRecording = false
            activity.videoRecordingOverlay.isVisible = false
            Toast.makeText(activity, "无法启动相机", Toast.LENGTH_SHORT).show()
        }
    }
}
