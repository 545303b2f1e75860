// Stand-in for the WebRTC library's RendererCommon: only the renderer-events type that
// SurfaceViewRenderer.init names.
package org.webrtc;

public class RendererCommon {
    public interface RendererEvents {
    }
}
