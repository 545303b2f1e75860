// Stand-in for the WebRTC library's DataChannel: only the type that PeerConnection.Observer names;
// the stand-in engine opens no data channels.
package org.webrtc;

public class DataChannel {
    DataChannel() {
    }
}
