/* Stand-in for the native WebRTC engine's video track (not available): passes its source's frames to its sinks while enabled, and counts them. */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final VideoSource source;
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    /** Frames and raw (I420) bytes carried while enabled; read by PeerConnection's stats. */
    volatile long frames;
    volatile long bytes;

    VideoTrack(String id, VideoSource source) {
        super(id);
        this.source = source;
        source.addTrack(this);
    }

    public void addSink(VideoSink sink) {
        if (sink != null && !sinks.contains(sink)) {
            sinks.add(sink);
        }
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    void deliver(VideoFrame frame) {
        if (!enabled()) {
            return;
        }
        frames++;
        bytes += frame.getRotatedWidth() * frame.getRotatedHeight() * 3 / 2;
        for (VideoSink sink : sinks) {
            sink.onFrame(frame);
        }
    }

    @Override
    void dispose() {
        sinks.clear();
        source.removeTrack(this);
    }
}
