/* Stand-in for the native WebRTC engine's video sink interface (not available): a receiver of video frames. */
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
