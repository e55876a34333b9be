/*
 * Stand-in for the phone's cameras on the android.hardware.Camera API (part of the device): Robolectric's ShadowCamera
 * knows no camera until one is added, and its preview delivers no frame. plugIn gives the phone a back camera (id 0)
 * and a front camera (id 1), with Robolectric's parameters (preview sizes 320x240 and 640x480, 30 frames a second).
 * This shadow, registered in src/test/resources/robolectric.properties, makes a started preview deliver frames of the
 * camera's plain colour (front blue, back green, as the WebRTC stand-in's cameras): at the preview frame rate, on the
 * looper of the thread that started it, each frame an NV21 buffer of the preview size for the preview callback, and
 * the colour drawn into the preview display.
 */
package standin.device;

import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@Implements(Camera.class)
public class PhoneCamera extends ShadowCamera {
    private static final int BACK_COLOR = 0xFF5E9E5E;
    private static final int FRONT_COLOR = 0xFF4A7FC1;

    @RealObject
    private Camera camera;
    private Handler handler;
    private Camera.PreviewCallback callback;
    private SurfaceHolder display;
    private final Runnable frame = this::frame;

    /** The phone's back and front camera. */
    public static void plugIn() {
        addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        addCameraInfo(1, info(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
    }

    private static Camera.CameraInfo info(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    @Implementation
    @Override
    protected void setPreviewCallback(Camera.PreviewCallback cb) {
        super.setPreviewCallback(cb);
        callback = cb;
    }

    @Implementation
    @Override
    protected void setPreviewDisplay(SurfaceHolder holder) {
        super.setPreviewDisplay(holder);
        display = holder;
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        if (handler == null) handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        handler.removeCallbacks(frame);
        handler.post(frame);
    }

    @Implementation
    @Override
    protected void stopPreview() {
        super.stopPreview();
        if (handler != null) handler.removeCallbacks(frame);
    }

    @Implementation
    @Override
    protected void release() {
        stopPreview();
        super.release();
    }

    /** One frame of the preview, and the next one a frame's time later. */
    private void frame() {
        if (!isPreviewing()) return;
        Camera.Parameters parameters = camera.getParameters();
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(ReflectionHelpers.getField(this, "id"), info);
        int color = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? FRONT_COLOR : BACK_COLOR;
        if (display != null) {
            Canvas canvas = display.lockCanvas();
            if (canvas != null) {
                canvas.drawColor(color);
                display.unlockCanvasAndPost(canvas);
            }
        }
        if (callback != null) {
            Camera.Size size = parameters.getPreviewSize();
            callback.onPreviewFrame(nv21(color, size.width, size.height), camera);
        }
        handler.postDelayed(frame, 1000 / Math.max(1, parameters.getPreviewFrameRate()));
    }

    /** A frame of one colour in NV21: the luma plane, then a (V, U) pair for each 2x2 block. */
    private static byte[] nv21(int color, int width, int height) {
        int r = (color >> 16) & 0xff, g = (color >> 8) & 0xff, b = color & 0xff;
        byte y = (byte) ((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
        byte u = (byte) ((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
        byte v = (byte) ((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
        byte[] data = new byte[width * height * 3 / 2];
        Arrays.fill(data, 0, width * height, y);
        for (int i = width * height; i + 1 < data.length; i += 2) {
            data[i] = v;
            data[i + 1] = u;
        }
        return data;
    }
}
