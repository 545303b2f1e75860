// Stand-in for the WebRTC library's EglBase: no GL on a JVM, so the shared context is a plain object.
package org.webrtc;

public interface EglBase {
    interface Context {
    }

    Context getEglBaseContext();

    void release();

    static EglBase create() {
        Context context = new Context() {
        };
        return new EglBase() {
            @Override
            public Context getEglBaseContext() {
                return context;
            }

            @Override
            public void release() {
            }
        };
    }
}
