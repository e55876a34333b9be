/* Stand-in for the native WebRTC engine's data channel (not available): the stand-in opens none. */
package org.webrtc;

public class DataChannel {
    private DataChannel() {
    }
}
