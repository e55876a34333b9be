/* Stand-in for the native WebRTC engine's audio source (not available): the stand-in device has no microphone input. */
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }
}
