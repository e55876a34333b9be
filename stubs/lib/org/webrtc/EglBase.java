/* Stand-in for the native WebRTC engine's EGL wrapper (not available): a context handle with no GL behind it; stand-in renderers draw on a Canvas. */
package org.webrtc;

public interface EglBase {
    interface Context {
    }

    Context getEglBaseContext();

    static EglBase create() {
        final Context context = new Context() {
        };
        return new EglBase() {
            @Override
            public Context getEglBaseContext() {
                return context;
            }
        };
    }
}
