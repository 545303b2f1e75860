/*
 * Reports the result of a WebRTC camera switch back to the incoming call screen. Each UI change is
 * posted through runOnUiThread rather than run in the callback directly.
 */
package app.chat2;

import com.cysara.xiuliao.IncomingCallActivity;
import com.cysara.xiuliao.R;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.SurfaceViewRenderer;

public final class CameraSwitchCallback implements CameraVideoCapturer.CameraSwitchHandler {
    public final IncomingCallActivity activity;

    public CameraSwitchCallback(IncomingCallActivity incomingCallActivity) {
        this.activity = incomingCallActivity;
    }

    @Override
    public final void onCameraSwitchDone(boolean isFrontCamera) {
        IncomingCallActivity activity = this.activity;
        // The local preview is mirrored only for the front camera.
        activity.runOnUiThread(() -> ((SurfaceViewRenderer) activity.findViewById(R.id.localVideo)).setMirror(isFrontCamera));
    }

    @Override
    public final void onCameraSwitchError(String error) {
        // A failure shows a toast through IncomingCallRunnable. Kind 3 reaches that class's
        // default branch.
        IncomingCallActivity activity = this.activity;
        activity.runOnUiThread(new IncomingCallRunnable(activity, 3));
    }
}
