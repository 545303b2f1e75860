// Stand-in for the WebRTC library's AudioTrack (see MediaStreamTrack).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, AUDIO_TRACK_KIND);
    }
}
