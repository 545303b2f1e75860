// Stand-in for the WebRTC library's VideoSink: a place a video track renders to. The stand-in
// engine produces no frames, so the interface carries no frame callback.
package org.webrtc;

public interface VideoSink {
}
