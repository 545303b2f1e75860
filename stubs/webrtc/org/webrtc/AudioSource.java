// Stand-in for the WebRTC library's AudioSource: it keeps the constraints it was made with.
package org.webrtc;

public class AudioSource extends MediaSource {
    final MediaConstraints constraints;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }
}
