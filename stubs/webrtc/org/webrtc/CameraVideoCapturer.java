// Stand-in for the WebRTC library's CameraVideoCapturer: no camera on a JVM, so capture only
// reports start and stop to its observer and a switch moves to the enumerator's other camera.
package org.webrtc;

import android.content.Context;

public interface CameraVideoCapturer {
    interface CameraEventsHandler {
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
            CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();

    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
