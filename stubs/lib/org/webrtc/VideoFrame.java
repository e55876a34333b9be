/* Stand-in for the native WebRTC engine's video frame (not available): a frame whose whole content is one plain colour. */
package org.webrtc;

public class VideoFrame {
    private final int width;
    private final int height;
    private final int color;

    VideoFrame(int width, int height, int color) {
        this.width = width;
        this.height = height;
        this.color = color;
    }

    public int getRotatedWidth() {
        return width;
    }

    public int getRotatedHeight() {
        return height;
    }

    /** The frame's content: one ARGB colour over the whole frame (stand-in frames carry nothing else). */
    public int getColor() {
        return color;
    }
}
