// Stand-in for the WebRTC library's VideoSource: a capturer reports to its observer; no frames
// are produced on a JVM.
package org.webrtc;

public class VideoSource extends MediaSource {
    final boolean isScreencast;
    private boolean capturing;

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            capturing = success;
        }

        @Override
        public void onCapturerStopped() {
            capturing = false;
        }
    };

    VideoSource(boolean isScreencast) {
        this.isScreencast = isScreencast;
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }
}
