/* Stand-in for the native WebRTC engine's audio track (not available): the stand-in plays and records no sound. */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
