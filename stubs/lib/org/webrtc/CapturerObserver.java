/* Stand-in for the native WebRTC engine's capturer observer (not available): where a capturer hands its frames. */
package org.webrtc;

public interface CapturerObserver {
    void onFrameCaptured(VideoFrame frame);
}
