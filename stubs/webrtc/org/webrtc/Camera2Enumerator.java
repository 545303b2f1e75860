// Stand-in for the WebRTC library's Camera2Enumerator: a JVM has no camera service, so it offers
// one back camera ("0") and one front camera ("1") and makes capturers for them.
package org.webrtc;

import android.content.Context;
import java.util.Arrays;

public class Camera2Enumerator {
    private static final String[] DEVICE_NAMES = {"0", "1"};
    private static final String FRONT_CAMERA = "1";

    final Context context;

    public Camera2Enumerator(Context context) {
        this.context = context;
    }

    public String[] getDeviceNames() {
        // Fixed names, unlike the real enumerator, which lists the cameras that the device's
        // camera service reports.
        return DEVICE_NAMES.clone();
    }

    public boolean isFrontFacing(String deviceName) {
        return FRONT_CAMERA.equals(deviceName);
    }

    public CameraVideoCapturer createCapturer(String deviceName,
            CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        if (!Arrays.asList(DEVICE_NAMES).contains(deviceName)) {
            return null;
        }
        return new Capturer(deviceName);
    }

    private final class Capturer implements CameraVideoCapturer {
        private String deviceName;
        private CapturerObserver observer;
        private boolean capturing;

        Capturer(String deviceName) {
            this.deviceName = deviceName;
        }

        @Override
        public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                CapturerObserver capturerObserver) {
            observer = capturerObserver;
        }

        @Override
        public void startCapture(int width, int height, int framerate) {
            if (observer == null) {
                throw new IllegalStateException("startCapture before initialize");
            }
            capturing = true;
            // Only the start is reported; no frames reach the observer, unlike the real capturer,
            // which delivers each frame through onFrameCaptured.
            observer.onCapturerStarted(true);
        }

        @Override
        public void stopCapture() {
            if (capturing) {
                capturing = false;
                observer.onCapturerStopped();
            }
        }

        @Override
        public void dispose() {
            stopCapture();
        }

        @Override
        public void switchCamera(CameraSwitchHandler switchEventsHandler) {
            if (!capturing) {
                if (switchEventsHandler != null) {
                    switchEventsHandler.onCameraSwitchError("Camera switch while not capturing");
                }
                return;
            }
            deviceName = isFrontFacing(deviceName) ? DEVICE_NAMES[0] : FRONT_CAMERA;
            if (switchEventsHandler != null) {
                switchEventsHandler.onCameraSwitchDone(isFrontFacing(deviceName));
            }
        }
    }
}
