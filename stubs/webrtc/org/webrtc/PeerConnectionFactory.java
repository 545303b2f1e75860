// Stand-in for the WebRTC library's PeerConnectionFactory: the native media engine cannot load on
// a JVM, so this holds only the members the app calls, keeps their settings and makes the
// stand-in connections, sources and tracks.
package org.webrtc;

import android.content.Context;
import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
    private static InitializationOptions initialized;

    final AudioDeviceModule audioDeviceModule;
    final DefaultVideoEncoderFactory encoderFactory;
    final DefaultVideoDecoderFactory decoderFactory;

    PeerConnectionFactory(Builder builder) {
        if (initialized == null) {
            throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
        }
        audioDeviceModule = builder.audioDeviceModule;
        encoderFactory = builder.encoderFactory;
        decoderFactory = builder.decoderFactory;
    }

    public static void initialize(InitializationOptions options) {
        initialized = options;
    }

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
            PeerConnection.Observer observer) {
        return new PeerConnection(rtcConfig, observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource(constraints);
    }

    /**
     * The source argument is ignored in this stub, while WebRTC builds the track from it.
     */
    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource(isScreencast);
    }

    /**
     * The source is ignored here as well.
     */
    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id);
    }

    public static class InitializationOptions {
        final Context applicationContext;
        final boolean enableInternalTracer;

        InitializationOptions(Context applicationContext, boolean enableInternalTracer) {
            this.applicationContext = applicationContext;
            this.enableInternalTracer = enableInternalTracer;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;
            private boolean enableInternalTracer;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public Builder setEnableInternalTracer(boolean enable) {
                enableInternalTracer = enable;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext, enableInternalTracer);
            }
        }
    }

    public static class Builder {
        private AudioDeviceModule audioDeviceModule;
        private DefaultVideoEncoderFactory encoderFactory;
        private DefaultVideoDecoderFactory decoderFactory;

        public Builder setAudioDeviceModule(AudioDeviceModule module) {
            audioDeviceModule = module;
            return this;
        }

        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory factory) {
            encoderFactory = factory;
            return this;
        }

        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) {
            decoderFactory = factory;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory(this);
        }
    }
}
