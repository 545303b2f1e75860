// Stand-in for the WebRTC library's MediaStream: the stream id a remote track arrives under.
package org.webrtc;

public class MediaStream {
    private final String id;

    MediaStream(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "[" + id + "]";
    }
}
