/* Part of the stand-in for the native WebRTC engine (not available): the capture loop of the stand-in device's cameras and screen.
 * From startCapture to stopCapture it hands frames of one plain colour, at the asked size and rate, to its capturer observer
 * on its own thread (named by the SurfaceTextureHelper). */
package org.webrtc;

import android.content.Context;

class PlainColorCapturer implements VideoCapturer {
    private final boolean screencast;
    private final int color;
    private String threadName = "CaptureThread";
    private CapturerObserver observer;
    private volatile Thread thread;

    PlainColorCapturer(boolean screencast, int color) {
        this.screencast = screencast;
        this.color = color;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        if (surfaceTextureHelper != null) {
            threadName = surfaceTextureHelper.threadName;
        }
        observer = capturerObserver;
    }

    @Override
    public synchronized void startCapture(final int width, final int height, final int framerate) {
        if (observer == null) {
            throw new IllegalStateException("startCapture before initialize");
        }
        if (thread != null) {
            return;
        }
        thread = new Thread(threadName) {
            @Override
            public void run() {
                onStarted();
                long frames = 0;
                while (thread == this) {
                    observer.onFrameCaptured(new VideoFrame(width, height, color));
                    if (frames++ == 0) {
                        onFirstFrame();
                    }
                    try {
                        Thread.sleep(1000 / Math.max(1, framerate));
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                onStopped();
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void stopCapture() throws InterruptedException {
        Thread running;
        synchronized (this) {
            running = thread;
            thread = null;
        }
        if (running != null && running != Thread.currentThread()) {
            running.join();
        }
    }

    @Override
    public void dispose() {
        try {
            stopCapture();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public boolean isScreencast() {
        return screencast;
    }

    /** Called on the capture thread when capture starts, after the first frame, and when it ends. */
    void onStarted() {
    }

    void onFirstFrame() {
    }

    void onStopped() {
    }
}
