// Stand-in for the WebRTC library's SurfaceTextureHelper: no GL on a JVM, so it only keeps the
// name of its thread and the shared context.
package org.webrtc;

public class SurfaceTextureHelper {
    final String threadName;
    final EglBase.Context sharedContext;

    private SurfaceTextureHelper(String threadName, EglBase.Context sharedContext) {
        this.threadName = threadName;
        this.sharedContext = sharedContext;
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName, sharedContext);
    }

    public void dispose() {
    }
}
