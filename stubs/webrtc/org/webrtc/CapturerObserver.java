// Stand-in for the WebRTC library's CapturerObserver: a capturer reports start and stop to it.
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();
}
