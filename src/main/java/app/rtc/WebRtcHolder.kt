/*
 * Lazily builds one process-wide WebRTC PeerConnectionFactory and the shared EGL context its video
 * codecs use. Double-checked locking ensures that concurrent first calls create both only once.
 * initialize must run before getEglBase or getFactory, because both read lateinit fields that
 * throw until they are assigned. The factory's audio module captures voice-communication audio
 * with hardware echo cancellation and noise suppression.
 */
package app.rtc

import android.content.Context
import android.media.MediaRecorder
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory
import org.webrtc.audio.JavaAudioDeviceModule

object WebRtcHolder {
    private lateinit var egl: EglBase
    private lateinit var factory: PeerConnectionFactory

    /**
     * Volatile, so a thread taking the unlocked fast path sees the flag only together with the
     * fields written before it.
     */
    @Volatile
    private var initialized = false
    private val lock = Any()

    fun getEglBase(): EglBase = egl

    fun getFactory(): PeerConnectionFactory = factory

    fun initialize(context: Context) {
        if (initialized) return

        synchronized(lock) {
            // Checked again under the lock, because another thread may have finished initializing
            // while this one waited.
            if (initialized) return

            val appContext = context.applicationContext

            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(appContext)
                    .setEnableInternalTracer(false)
                    .createInitializationOptions(),
            )

            // Created before the factory, since the encoder and decoder factories below read its
            // context through getEglBase.
            egl = EglBase.create()

            val audioDeviceModule = JavaAudioDeviceModule.builder(appContext)
                .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                .setUseHardwareAcousticEchoCanceler(true)
                .setUseHardwareNoiseSuppressor(true)
                .createAudioDeviceModule()

            factory = PeerConnectionFactory.builder()
                .setAudioDeviceModule(audioDeviceModule)
                .setVideoEncoderFactory(
                    DefaultVideoEncoderFactory(
                        getEglBase().eglBaseContext,
                        true,
                        true,
                    ),
                )
                .setVideoDecoderFactory(
                    DefaultVideoDecoderFactory(getEglBase().eglBaseContext),
                )
                .createPeerConnectionFactory()

            audioDeviceModule.release()

            // Set last, so the fast path can never skip initialization while egl or factory is
            // still unassigned.
            initialized = true
        }
    }
}
