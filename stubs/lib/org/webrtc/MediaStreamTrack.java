/* Stand-in for the native WebRTC engine's media track (not available): a named track that can be switched on and off. */
package org.webrtc;

public class MediaStreamTrack {
    final String id;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    void dispose() {
    }
}
