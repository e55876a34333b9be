/* Stand-in for the native WebRTC engine's camera enumerator on the Camera1 API (not available): the stand-in device has a
 * front and a back camera, each capturing frames of its own plain colour and reporting opening, first frame and closing. */
package org.webrtc;

public class Camera1Enumerator implements CameraEnumerator {
    private static final String FRONT = "Camera 0, Facing front";
    private static final String BACK = "Camera 1, Facing back";

    @Override
    public String[] getDeviceNames() {
        return new String[] {FRONT, BACK};
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return FRONT.equals(deviceName);
    }

    /** Null for a name that is not one of this device's cameras. */
    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        if (!FRONT.equals(deviceName) && !BACK.equals(deviceName)) {
            return null;
        }
        return new Camera(deviceName, FRONT.equals(deviceName) ? 0xFF4A7FC1 : 0xFF5E9E5E, eventsHandler);
    }

    private static class Camera extends PlainColorCapturer implements CameraVideoCapturer {
        private final String name;
        private final CameraEventsHandler events;

        Camera(String name, int color, CameraEventsHandler events) {
            super(false, color);
            this.name = name;
            this.events = events;
        }

        @Override
        void onStarted() {
            if (events != null) {
                events.onCameraOpening(name);
            }
        }

        @Override
        void onFirstFrame() {
            if (events != null) {
                events.onFirstFrameAvailable();
            }
        }

        @Override
        void onStopped() {
            if (events != null) {
                events.onCameraClosed();
            }
        }
    }
}
