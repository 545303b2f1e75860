// Stand-in for the WebRTC library's video decoder factory; it only keeps its settings.
package org.webrtc;

public class DefaultVideoDecoderFactory {
    final EglBase.Context sharedContext;

    public DefaultVideoDecoderFactory(EglBase.Context sharedContext) {
        this.sharedContext = sharedContext;
    }
}
