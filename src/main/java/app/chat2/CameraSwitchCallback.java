package app.chat2;

import com.cysara.xiuliao.IncomingCallActivity;

import org.webrtc.CameraVideoCapturer;

import app.callbacks.CameraSwitchDoneRunnable;

/**
 * Both results go through runOnUiThread, so the activity is touched on the UI thread whatever
 * thread WebRTC calls from.
 */
public final class CameraSwitchCallback implements CameraVideoCapturer.CameraSwitchHandler {
    public final IncomingCallActivity activity;

    public CameraSwitchCallback(IncomingCallActivity incomingCallActivity) {
        this.activity = incomingCallActivity;
    }

    @Override
    public final void onCameraSwitchDone(boolean z) {
        IncomingCallActivity activity = this.activity;
        activity.runOnUiThread(new CameraSwitchDoneRunnable(activity, z, 3));
    }

    @Override
    public final void onCameraSwitchError(String str) {
        IncomingCallActivity activity = this.activity;
        // IncomingCallRunnable mode 3 shows the switch-failure toast.
        activity.runOnUiThread(new IncomingCallRunnable(activity, 3));
    }
}
