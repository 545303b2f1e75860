// Stand-in for the WebRTC library's Java audio device module: no audio device on a JVM, so it only
// keeps the capture settings the app asks for.
package org.webrtc.audio;

import android.content.Context;

/**
 * Only stores the builder settings; unlike WebRTC, builder ignores its context and release frees
 * nothing.
 */
public class JavaAudioDeviceModule implements AudioDeviceModule {
    final int audioSource;
    final boolean hardwareAcousticEchoCanceler;
    final boolean hardwareNoiseSuppressor;

    JavaAudioDeviceModule(Builder builder) {
        audioSource = builder.audioSource;
        hardwareAcousticEchoCanceler = builder.hardwareAcousticEchoCanceler;
        hardwareNoiseSuppressor = builder.hardwareNoiseSuppressor;
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    @Override
    public void release() {
    }

    public static class Builder {
        private int audioSource;
        private boolean hardwareAcousticEchoCanceler;
        private boolean hardwareNoiseSuppressor;

        public Builder setAudioSource(int audioSource) {
            this.audioSource = audioSource;
            return this;
        }

        public Builder setUseHardwareAcousticEchoCanceler(boolean use) {
            hardwareAcousticEchoCanceler = use;
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean use) {
            hardwareNoiseSuppressor = use;
            return this;
        }

        public AudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(this);
        }
    }
}
