// Stand-in for the WebRTC library's video encoder factory; it only keeps its settings.
package org.webrtc;

public class DefaultVideoEncoderFactory {
    final EglBase.Context sharedContext;
    final boolean enableIntelVp8Encoder;
    final boolean enableH264HighProfile;

    public DefaultVideoEncoderFactory(EglBase.Context sharedContext, boolean enableIntelVp8Encoder,
            boolean enableH264HighProfile) {
        this.sharedContext = sharedContext;
        this.enableIntelVp8Encoder = enableIntelVp8Encoder;
        this.enableH264HighProfile = enableH264HighProfile;
    }
}
