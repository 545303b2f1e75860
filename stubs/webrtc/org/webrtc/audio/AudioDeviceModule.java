// Stand-in for the WebRTC library's audio device module interface.
package org.webrtc.audio;

public interface AudioDeviceModule {
    void release();
}
