/*
 * Shows the front-facing camera preview with the legacy android.hardware.Camera API in a
 * SurfaceView, placed in the FrameLayout it creates, and feeds preview frames to ANWVideo through
 * the preview callback. The open camera, its preview size, the chosen camera index and the active
 * view are static, so every instance shares one camera. StartCamera opens the camera and registers
 * the surface callbacks. surfaceCreated then attaches the holder and starts the preview, and
 * surfaceChanged updates the display orientation. PauseCamera stops frames and draws pause bars,
 * RestartCamera resumes, and StopCamera releases the camera and the layout. Each step catches and
 * logs its own exceptions.
 */
package com.sydabex.anywhere.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.sydabex.anywhere.models.ANWVideo;
import com.sydabex.common.util.ANWDebug;

import java.util.List;

public class ANWCamera2 extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "ANWCamera2View";

    /**
     * Preview size in pixels, read from the default parameters when the camera opens and replaced
     * by SetCameraSize.
     */
    private static int cameraWidth;
    private static int cameraHeight;

    /**
     * Facing the search looks for; cameraId keeps the index found, which
     * setCameraDisplayOrientation reads back.
     */
    private static int cameraToUse = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private static int cameraId = 0;
    /**
     * Null whenever no camera is open; StopCamera resets it so the next getCameraInstance opens a
     * fresh one.
     */
    public static Camera camera;
    public static ANWCamera2 instance;
    private Activity containerActivity;
    private FrameLayout layout;
    private byte[] mData;

    private SurfaceTexture mySurfaceTexture;
    /**
     * Only 0 or 180 are ever stored here.
     */
    private int rotation = 0; //Number of degree to rotate the image - will be changed if necessary of orientation modification
    /**
     * Non-null exactly while paused; onDraw draws the pause bars only then.
     */
    private Paint paintForPause = null;
    public ANWCamera2(Activity activity) {
        super(activity);
        containerActivity = activity;
        layout = new FrameLayout(activity);
    }

    public static int getCameraWidth() {
        return cameraWidth;
    }

    public static int getCameraHeight() {
        return cameraHeight;
    }

    public FrameLayout getLayout() {
        return layout;
    }

    /**
     * Returns the cached camera if there is one. Otherwise it picks the first camera whose facing
     * matches cameraToUse, using index 0 when none matches, and calls Camera.open() when the
     * device reports no cameras. It then records the default preview size and caches the camera.
     * Any exception is logged and the current value of c is returned, so callers must handle null.
     */
    public static Camera getCameraInstance() {
        Camera c = null;
        try {
            if(camera != null)
                c = camera;
            else
            {
                // attempt to get a Camera instance
                if (Camera.getNumberOfCameras() > 0) {
                    cameraId = 0;
                    Camera.CameraInfo facingInfo = new Camera.CameraInfo();
                    for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                        Camera.getCameraInfo(i, facingInfo);
                        if (facingInfo.facing == cameraToUse) {
                            cameraId = i;
                            break;
                        }
                    }
                    c = Camera.open(cameraId);
                } else {
                    c = Camera.open();
                }

                Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, new Camera.CameraInfo());
                Camera.Parameters cameraParams = c.getParameters();
                Camera.Size size = cameraParams.getPreviewSize();
                cameraWidth = size.width;
                cameraHeight = size.height;
                camera = c;
            }
        }
        catch (Exception e) {
            ANWDebug.log(TAG, e);
        }

        // returns null if camera is unavailable
        return c;
    }

    /**
     * Walks the list from the end toward the start and takes the first size meeting both minimums,
     * otherwise the first entry. For sizes 1920x1080, 1280x720, 640x480 and a minimum of 800x600,
     * it rejects 640x480 and returns 1280x720. An empty list makes get(0) throw.
     */
    private Camera.Size SelectSize(List<Camera.Size> sizes, int minWidth, int minHeight)
    {
        Camera.Size retSize = null;

        for(int i = sizes.size() - 1; i >= 0; i--)
        {
            Camera.Size sizeTmp = sizes.get(i);

            if( sizeTmp.height >= minHeight && sizeTmp.width >= minWidth)
            {
                // pick the first one.
                retSize = sizeTmp;
                break;
            }
        }

        // if we didn't find it, just default to the best we have
        if( retSize == null )
            retSize = sizes.get(0);

        return retSize;
    }

    /**
     * Picture and preview sizes are chosen separately with the same minimums and applied in one
     * setParameters call. The statics change only after that call succeeds, because any exception
     * skips to the log.
     */
    public void SetCameraSize(int width, int height)
    {
        try {

            Camera mycam = getCameraInstance();
            Camera.Parameters camPara = mycam.getParameters();
            List<Camera.Size> pictureSizes = camPara.getSupportedPictureSizes();
            List<Camera.Size> previewSizes = camPara.getSupportedPreviewSizes();
            Camera.Size selSize = null;

            selSize = SelectSize(pictureSizes, width, height);
            Camera.Size selSize2 = SelectSize(previewSizes, width, height);

            camPara.setPreviewSize(selSize2.width, selSize2.height);
            camPara.setPictureSize(selSize.width, selSize.height);
            mycam.setParameters(camPara);

            cameraWidth = selSize2.width;
            cameraHeight = selSize2.height;
        }
        catch(Exception ex)
        {
            ANWDebug.log(TAG, ex);
        }
    }

    /**
     * FEATURE_CAMERA covers a back-facing camera; any exception leaves the result false.
     */
    public static boolean checkCameraHardware(Context context) {
        boolean retValue = false;

        try {
            retValue = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        }
        catch(Exception e)
        {
            ANWDebug.log(TAG, e);
        }

        return retValue;
    }

    public static ANWCamera2 getInstance() {
        return instance;
    }
    /**
     * Clears a pause overlay, registers this view and opens the camera. The preview itself only
     * starts in surfaceCreated, once the holder's surface exists.
     */
    public void StartCamera() {
        try {

            if(paintForPause != null) {
                paintForPause = null;
                invalidate();
            }


            instance = this;

            // Make sure the camera is initialized
            getCameraInstance();

            mySurfaceTexture = new SurfaceTexture(42);

            // Callback will be triggered depending on surface status
            this.getHolder().addCallback(this);
            // Callers display the view by adding the returned layout; StopCamera empties and nulls
            // it.
            layout.addView(this);
        } catch(Exception ex)
        {
            ANWDebug.log(TAG, ex);
        }
    }

    /**
     * Needs an open camera; if camera is null, the exception is logged.
     */
    public void RestartCamera() {
        try {
            if(paintForPause != null) {
                paintForPause = null;
                invalidate();
            }
            camera.setPreviewCallback(ANWVideo.getInstance());
            camera.startPreview();
        } catch(Exception ex)
        {
            ANWDebug.log(TAG, ex);
        }
    }

    /**
     * The paint is set before invalidate so the next onDraw shows the bars. Stopping the preview
     * and clearing the callback stop frames reaching ANWVideo while the camera stays open.
     */
    public void PauseCamera() {
        try {
            if (camera != null) {
                paintForPause = new Paint();
                paintForPause.setColor(Color.WHITE);
                paintForPause.setAlpha(128);
                invalidate();

                camera.stopPreview();
                camera.setPreviewCallback(null);
            }
        } catch(Exception ex)
        {
            ANWDebug.log(TAG, ex);
        }
    }

    /**
     * Tears down in order: stop the preview, drop the frame callback, detach the display, release
     * the camera, then clear the statics so a later start reopens.
     */
    public void StopCamera() {
        try {

            if(paintForPause != null) {
                paintForPause = null;
                invalidate();
            }


            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.setPreviewDisplay(null);
                camera.release();
                camera = null;
            }
            this.getHolder().removeCallback(this);
            if(mySurfaceTexture != null)
            {
                mySurfaceTexture.release();
                mySurfaceTexture = null;
            }
            if(layout != null)
            {
                layout.removeAllViews();
                layout = null;
            }
            instance = null;

        } catch(Exception ex)
        {
            ANWDebug.log(TAG, ex);
        }
    }
    /**
     * setWillNotDraw(false) is needed because a SurfaceView skips onDraw by default, and the pause
     * bars rely on onDraw. The preview is stopped, pointed at this holder, given the ANWVideo
     * callback and restarted.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The Surface has been created, now tell the camera where to draw the preview.
            if (camera != null) {
                this.setWillNotDraw(false);
                camera.stopPreview();
                camera.setPreviewDisplay(holder);
                camera.setPreviewCallback(ANWVideo.getInstance());
                camera.startPreview();
            }
        } catch(Exception ex)
        {
            ANWDebug.log(TAG, ex);
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // empty. Take care of releasing the Camera preview in your activity.
    }

    /**
     * Coordinates use integer division before multiplying. On a 1100x800 canvas the bars span x
     * 400 to 500 and 600 to 700, each from y 200 to 600.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        // Draw a pause symbol while the camera is paused
        if(paintForPause != null) {
            paintForPause.setColor(Color.WHITE);
            // setColor overwrites alpha with the colour's own opaque value, so alpha must be set
            // after it to stay half transparent.
            paintForPause.setAlpha(128);
            canvas.drawRect(canvas.getWidth() / 11 * 4, canvas.getHeight() / 4, canvas.getWidth() / 11 * 5, canvas.getHeight() / 4 * 3, paintForPause);
            canvas.drawRect(canvas.getWidth() / 11 * 6, canvas.getHeight() / 4, canvas.getWidth() / 11 * 7, canvas.getHeight() / 4 * 3, paintForPause);
        }
    }

    /**
     * Runs on every size or format change, which includes rotations.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Update the preview orientation when the surface changes
        try {
            setCameraDisplayOrientation();

        } catch(Exception ex)
        {
            ANWDebug.log(TAG, ex);
        }

    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        try {


            super.onWindowVisibilityChanged(visibility);
        } catch(Exception ex)
        {
            ANWDebug.log(TAG, ex);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        try {
            super.onDetachedFromWindow();
        } catch(Exception ex)
        {
            ANWDebug.log(TAG, ex);
        }
    }

    /**
     * Returns the last orientation applied to the camera, starting at 0.
     */
    public int getCameraDisplayOrientation()
    {
        return rotation;
    }
    /**
     * Turns the display rotation into degrees and combines it with the sensor orientation of
     * cameraId. For a front camera it adds the two and subtracts from 360 to undo the mirroring;
     * for a back camera it subtracts. For a front sensor at 270 with the display at 90, the sum is
     * 0 and the result is 0. With the display at 0, it is 270 and then 90.
     */
    public void setCameraDisplayOrientation() {
        if(camera != null) {
            int rotationDisplay = 0;
            Display display = containerActivity.getWindowManager().getDefaultDisplay();
            switch (display.getRotation()) {
                case Surface.ROTATION_0:
                    rotationDisplay = 0;
                    break;
                case Surface.ROTATION_90:
                    rotationDisplay = 90;
                    break;
                case Surface.ROTATION_180:
                    rotationDisplay = 180;
                    break;
                case Surface.ROTATION_270:
                    rotationDisplay = 270;
                    break;
            }
            android.hardware.Camera.CameraInfo info =
                    new android.hardware.Camera.CameraInfo();
            android.hardware.Camera.getCameraInfo(cameraId, info);
            int degrees = 0;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                degrees = (info.orientation + rotationDisplay) % 360;
                degrees = (360 - degrees) % 360;  // compensate the mirror
            } else {
                degrees = (info.orientation - rotationDisplay + 360) % 360;
            }

            // Results of 90 or 270 are skipped and the previous orientation stays, and an
            // unchanged value avoids a redundant setDisplayOrientation call.
            if ((rotation != degrees) && ((degrees == 0) || (degrees == 180))) { // Only 0 and 180 degrees are applied
                ANWDebug.log(TAG,"Change camera display orientation: " + degrees);
                camera.setDisplayOrientation(degrees);
                rotation = degrees;
            }
        }
    }
}
