// Stand-in for the WebRTC library's MediaSource: the common base of audio and video sources.
package org.webrtc;

public class MediaSource {
    MediaSource() {
    }

    public void dispose() {
    }
}
