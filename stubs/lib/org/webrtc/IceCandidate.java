/* Stand-in for the native WebRTC engine's ICE candidate (not available): the candidate's SDP line. */
package org.webrtc;

public class IceCandidate {
    public final String sdp;

    IceCandidate(String sdp) {
        this.sdp = sdp;
    }
}
