/* Stand-in for the native WebRTC engine's surface texture helper (not available): names the thread its capturer delivers frames on. */
package org.webrtc;

public class SurfaceTextureHelper {
    final String threadName;

    private SurfaceTextureHelper(String threadName) {
        this.threadName = threadName;
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    /** Holds no thread or texture here, so there is nothing to release. */
    public void dispose() {
    }
}
