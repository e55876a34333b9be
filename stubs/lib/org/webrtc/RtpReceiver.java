/* Stand-in for the native WebRTC engine's RTP receiver (not available): the receiver of one remote track. */
package org.webrtc;

public class RtpReceiver {
    final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }
}
