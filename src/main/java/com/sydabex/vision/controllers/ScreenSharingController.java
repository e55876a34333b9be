/*
 * Captures the device screen through a MediaProjection and uploads frames as JPEG over HTTPS POST
 * to the app-share server. startSharing asks the user for capture permission, and onActivityResult
 * keeps the granted intent and tells the server that sharing starts. The server's started event,
 * received through the service listener in onAppShareStarted, then builds the projection, a
 * virtual display and an ImageReader. A new frame is copied into the shared bitmap field and sent
 * by SendImgVision only when no upload is pending; mIsKeyFrame and the cursor fields shape each
 * request. Rotation changes rebuild the virtual display, and stopSharing or the projection's stop
 * callback tear the capture down.
 */
package com.sydabex.vision.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresApi;
import android.view.Display;
import android.view.OrientationEventListener;

import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.components.ScreenSharingHUD;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.eventListeners.IAppShareListener;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.webrtc.ScreenCapturerAndroid;

/**
 * mSharingControllerSyncToken guards the started and waiting flags, and mKeyframeSyncObject guards
 * the keyframe flag together with each whole upload.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class ScreenSharingController implements IAppShareListener {

    private static final String TAG = ScreenSharingController.class.getSimpleName();

    private ImageReader mImageReader;
    private VirtualDisplay mVirtualDisplay;
    private Handler mHandler;
    private OrientationChangeCallback mOrientationChangeCallback;
    private Bitmap bitmap = null;
    private Display mDisplay;
    private int mDensity;
    /**
     * Static count of frames handed to an upload, used only in a log message.
     */
    private static int IMAGES_PRODUCED;
    /**
     * True when no upload is pending. onImageAvailable clears it when it takes a frame and
     * onPostExecute sets it again, so frames that arrive in between are dropped.
     */
    private boolean imgSent = true;
    private int mWidth;
    private int mHeight;
    private int mRotation;
    private static ScreenSharingController mInstance;
    private MediaProjectionManager mediaProjectionManager;
    private boolean mIsStarted = false;
    private final String mSharingControllerSyncToken = "mSharingControllerSyncToken";
    private boolean mServiceListenerLoaded;
    private int mNbFailed = 0;
    private boolean mIsWaitingSharing = false;
    private boolean mVideoEnabledBefore;

    /**
     * Cursor position sent with each frame; -100,-100 is the value hideCursor uses.
     */
    private int mCursorX = -100;
    private int mCursorY = -100;

    /**
     * When true, uploads carry k=1. requestKeyFrame sets it, and it is cleared only after the
     * server answers 200.
     */
    private boolean mIsKeyFrame;
    private static final int VIRTUAL_DISPLAY_FLAGS =
            DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC;
    private static final String SCREENCAP_NAME = "screencap";
    private Activity mActivity;
    private String mKeyframeSyncObject = "mKeyframeSyncObject";

    private static MediaProjection mMediaProjection;
    /**
     * Permission result kept from onActivityResult until onAppShareStarted turns it into a
     * projection. Null means there is no usable permission, and stopSharing clears it.
     */
    private Intent mIntentData = null;
    private int mIntentResultCode;
    /**
     * True while the current rotation has the same portrait or landscape sense as when sharing
     * started. OrientationChangeCallback flips it, and createVirtualDisplay uses it to decide
     * whether to swap width and height.
     */
    private boolean mOriginalOrientation = true;
    /**
     * Display size read when sharing starts; createVirtualDisplay compares against it.
     */
    private Point mOriginalDisplaySize = new Point();

    /**
     * Creates the instance lazily; registration of the service listener is attempted only at this
     * first creation.
     */
    public static ScreenSharingController getInstance() {
        if (mInstance == null) {
            mInstance = new ScreenSharingController();

            // check if service listener should be added
            mInstance.checkServiceListener();
        }
        return mInstance;
    }

    private void checkServiceListener() {
        // check if service listener should be added
        if (!mServiceListenerLoaded && VisionConferenceController.getInstance().getConference() != null && VisionConferenceController.getInstance().isNvs()) {
            // The flag keeps the instance from being added twice and tells removeServiceListener
            // whether there is anything to remove.
            mServiceListenerLoaded = true;
            MainServiceController.getInstance().addServiceListener(this);
        }
    }

    public void removeServiceListener() {
        if (mServiceListenerLoaded) {
            mServiceListenerLoaded = false;
            MainServiceController.getInstance().removeServiceListener(this);
        }
    }

    /**
     * Get the current state
     *
     * @return true if screen sharing is started, otherwise false
     */
    public boolean isStarted() {
        synchronized (mSharingControllerSyncToken) {
            return mIsStarted;
        }
    }

    /**
     * Get the if the service is waiting a start, or a stop
     *
     * @return true if service is waiting a start, or a stop
     */
    public boolean isWaitingSharing() {
        synchronized (mSharingControllerSyncToken) {
            return mIsWaitingSharing;
        }
    }

    public ScreenSharingController() {
    }

    /**
     * Set the cursor position
     *
     * @param cursorX X position
     * @param cursorY Y position
     */
    public void setCursor(int cursorX, int cursorY) {
        mCursorX = cursorX;
        mCursorY = cursorY;
    }

    /**
     * Set the cursor position to hide it
     */
    public void hideCursor() {
        setCursor(-100, -100);
    }

    /**
     * Starts only the permission step; capture itself begins when the server confirms through
     * onAppShareStarted. Any exception is logged and swallowed.
     */
    public void startSharing(Activity activity) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // don't start while a start/stop is still pending
                if (isWaitingSharing()) {
                    return;
                }

                Context service = MainServiceController.getInstance().getServiceInstance();
                Looper.getMainLooper();
                // The handler is bound to the looper of the calling thread. It later runs the
                // virtual display callbacks, the image listener and the projection stop cleanup.
                mHandler = new Handler();

                // force send a keyframe
                requestKeyFrame();

                mediaProjectionManager = (MediaProjectionManager) service.getSystemService(android.content.Context.MEDIA_PROJECTION_SERVICE);
                mActivity = activity;
                // Request code 1 is the only one onActivityResult accepts; the permission intent
                // arrives there.
                activity.startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), 1);
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * Pass false when the server has already reported the stop, as onAppShareStopped does, so no
     * stop action is sent back.
     */
    public void stopSharing(boolean sendStopAction) {
        try {
            synchronized (mSharingControllerSyncToken) {

                // don't stop while a start/stop is still pending
                if (isWaitingSharing()) {
                    return;
                }

                // The waiting flag is set even when sharing was not started. It stays set until
                // setIsWaitingSharing(false) is called, and until then startSharing,
                // onActivityResult and stopSharing all return early.
                setIsWaitingSharing(true);

                if (isStarted()) {
                    // Clearing the permission intent makes a later onAppShareStarted return early
                    // until the user grants capture again.
                    mIntentData = null;

                    // to stop the projection in every case
                    if (mMediaProjection != null) {
                        // Stopping the projection also triggers the registered
                        // MediaProjectionStopCallback, which releases the display, the reader and
                        // the orientation listener.
                        mMediaProjection.stop();
                    }
                    setIsStarted(false);
                    // The HUD service is stopped while mActivity is still set, because the field
                    // is nulled just after.
                    mActivity.stopService(new Intent(mActivity, ScreenSharingHUD.class));
                    VisionBackgroundController.getInstance().bringAppToFront();
                    mActivity = null;
                    if (sendStopAction) {
                        // notify the server that sharing stops
                        VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_APPLICATIONSHARINGSTOP);
                    }
                }
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * The stored resultCode and intent are what onAppShareStarted later uses to obtain the
     * MediaProjection.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode != 1) {
                return;
            }

            synchronized (mSharingControllerSyncToken) {

                // don't start while a start/stop is still pending
                if (isWaitingSharing()) {
                    return;
                }

                // Marks a start as pending, so a second result or a stopSharing call returns early
                // while the server answers.
                setIsWaitingSharing(true);
                mIntentData = data;
                mIntentResultCode = resultCode;

                // notify the server that sharing starts
                VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_APPLICATIONSHARINGSTART, true);
            }
        }
    }

    /**
     * Needs mDisplay, mMediaProjection and mHandler from onAppShareStarted. Example: the original
     * size is 1080x1920 and the user turns to landscape, so mOriginalOrientation becomes false. If
     * getSize still reports x=1080, the sizes are swapped to 1920x1080. If it reports 1920x1080, x
     * differs from 1080 and the size is used as is.
     */
    private void createVirtualDisplay() {
        // get width and height
        Point size = new Point();
        mDisplay.getSize(size);

        // swap width and height when the orientation changed but the reported size did not
        if (mOriginalOrientation || size.x != mOriginalDisplaySize.x) {
            mWidth = size.x;
            mHeight = size.y;
        } else {
            mWidth = size.y;
            mHeight = size.x;
        }

        // start capture reader
        mImageReader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888, 2);
        // The virtual display renders straight into the reader's surface at the captured density.
        // The reader holds at most two RGBA images, so each one must be closed after use.
        mVirtualDisplay = mMediaProjection.createVirtualDisplay(SCREENCAP_NAME, mWidth, mHeight,
                mDensity, VIRTUAL_DISPLAY_FLAGS, mImageReader.getSurface(), null, mHandler);
        mImageReader.setOnImageAvailableListener(new ImageAvailableListener(), mHandler);
    }

    public void setIsWaitingSharing(boolean isWaitingSharing) {
        synchronized (mSharingControllerSyncToken) {
            mIsWaitingSharing = isWaitingSharing;
        }
    }

    /**
     * Counts consecutive non-200 responses. Example: five failures in a row leave mNbFailed at 5
     * with no warning. The sixth makes it 6 and logs a warning, and each further failure logs
     * again until a 200 resets the count to 0.
     */
    private boolean sharingSuccess(int responseCode) {

        // detect if too many sharing failed
        if (responseCode != 200) {
            mNbFailed++;
        } else {
            mNbFailed = 0;
        }

        if (mNbFailed > 5) {
            ANWDebug.log(TAG, "Lots of Sharing Error", ANWDebug.eSeverityType.WARN);
        }

        return responseCode == 200;
    }

    public void setIsStarted(boolean isStarted) {
        synchronized (mSharingControllerSyncToken) {
            mIsStarted = isStarted;
        }
    }

    /**
     * SendImgVision holds the same lock for the whole upload, so this call waits until any upload
     * in progress has finished.
     */
    public void requestKeyFrame() {
        synchronized (mKeyframeSyncObject) {
            mIsKeyFrame = true;
        }
    }

    /**
     * Only the device that owns the share builds the capture, and it needs the intent kept by
     * onActivityResult.
     */
    @Override
    public void onAppShareStarted(Bundle bundle) {

        try {

            // check if this device is the sharer
            if (!VisionAppShareController.getInstance().isMyAppShare()) {
                return;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return;
            }

            if (mIntentData == null) {
                ANWDebug.log(TAG, "Sharing Error, mIntentData is NULL !", ANWDebug.eSeverityType.ERROR);
                return;
            }

            // create capturer object
            new ScreenCapturerAndroid(mIntentData, new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    ANWDebug.log(TAG, "User revoked permission to capture the screen.");
                }
            });
            mMediaProjection = mediaProjectionManager.getMediaProjection(mIntentResultCode, mIntentData);

            // get display information
            mDensity = mActivity.getResources().getDisplayMetrics().densityDpi;
            mDisplay = mActivity.getWindowManager().getDefaultDisplay();
            // The size and rotation read here are the references for later orientation handling.
            // mOriginalOrientation is reset because capture starts in the current orientation.
            mDisplay.getSize(mOriginalDisplaySize);
            mOriginalOrientation = true;
            mRotation = mDisplay.getRotation();

            // create capture reader
            createVirtualDisplay();

            mOrientationChangeCallback = new OrientationChangeCallback(mActivity);
            // If orientation sensing is unavailable, the listener stays off and the virtual
            // display keeps its starting size.
            if (mOrientationChangeCallback.canDetectOrientation()) {
                mOrientationChangeCallback.enable();
            }

            // disable video
            mVideoEnabledBefore = WebRTCController.getInstance().isVideoEnabled();
            // The earlier video state is kept so onAppShareStopped can turn video back on.
            // toggleVideo flips the state, which is why it is called only when video was on.
            if (mVideoEnabledBefore) {
                WebRTCController.getInstance().toggleVideo();
            }

            // register projection stopped event
            mMediaProjection.registerCallback(new MediaProjectionStopCallback(), mHandler);

            setIsStarted(true);

            mActivity.startService(new Intent(mActivity, ScreenSharingHUD.class));

            // Going to the home screen moves this app out of the foreground while the HUD service
            // runs, so other apps can be shown.
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            mActivity.startActivity(i);

        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * Video is restored only if this device shared, video was on before, no disconnect is under
     * way, WebRTC is connected and video is now off, because toggleVideo would otherwise turn it
     * off. stopSharing(false) follows, since the server already knows sharing ended.
     */
    @Override
    public void onAppShareStopped(Bundle bundle) {

        try {

            // restore video if this device is the sharer
            if (VisionAppShareController.getInstance().isMyAppShare() &&
                    mVideoEnabledBefore &&
                    !VisionConnectionController.getInstance().getDisconnectingIsInProgress() &&
                    WebRTCController.getInstance().isConnected() &&
                    !WebRTCController.getInstance().isVideoEnabled()) {
                WebRTCController.getInstance().toggleVideo();
            }

            stopSharing(false);
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * This and the listener callbacks below it, through onAppShareNewFramePreCall, have empty
     * bodies; the cursor is set through setCursor instead.
     */
    @Override
    public void onAppShareNewCursorPosition(Bundle bundle) {

    }

    @Override
    public void onAppShareStartedPreCall(MainService instance, Bundle bundle) {
    }

    @Override
    public void onAppShareStoppedPreCall(MainService instance, Bundle bundle) {
    }

    @Override
    public void onAppShareUpdateViewPreCall(MainService instance, Bundle bundle, Object obj) {
    }

    @Override
    public void onAppShareUpdateCursorOnlyPreCall(MainService instance, Bundle bundle) {
    }

    @Override
    public void onAppShareNewCursorPositionPreCall(MainService instance, Bundle bundle) {
    }

    @Override
    public void onAppShareUpdateView(Bundle bundle) {
    }

    @Override
    public void onAppShareUpdateCursorOnly(Bundle bundle) {
    }

    @Override
    public void onAppShareNewFrame(Bundle bundle) {
    }

    @Override
    public void onAppShareNewFramePreCall(MainService instance, Bundle bundle, Object obj) {
    }

    /**
     * Uploads the current bitmap as one JPEG frame on the thread pool. doInBackground returns null
     * on every path, and its completion triggers onPostExecute.
     */
    class SendImgVision extends AsyncTask<Void, Integer, Long> {

        @Override
        protected Long doInBackground(Void... urls) {

            HttpsURLConnection urlConnection = null;
            try {

                // With no server URL nothing is sent, but onPostExecute still runs and resets
                // imgSent, so the next frame is tried.
                if (VisionAppShareController.getInstance().getServerUrl() == null) {
                    ANWDebug.log(TAG, "SendImgVision : AppShareController not ready yet, server url is null", ANWDebug.eSeverityType.WARN);
                    return null;
                }

                ANWDebug.log(TAG, "before uploading file ");

                // The lock covers URL building, compression and the network round trip, so
                // mIsKeyFrame cannot change between being written into the URL and being cleared
                // after a 200.
                synchronized (mKeyframeSyncObject) {
                    final String PREFIX = "https";
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Each frame gets a fresh name made of a random UUID with its dashes removed
                    // and .jpg appended.
                    String fileName = UUID.randomUUID().toString().replace("-", "");
                    fileName = fileName + ".jpg";

                    // The instance id and sharer token are appended only when the token is
                    // non-null and non-empty. k carries the keyframe flag, and cL and cT carry the
                    // cursor, which is -100 when hidden.
                    String strUrl = PREFIX + "://" + VisionAppShareController.getInstance().getServerUrl() + "/Push?streamId=" +
                            VisionAppShareController.getInstance().getStreamId() +
                            ((VisionAppShareController.getInstance().getToken() != null && !Objects.equals(VisionAppShareController.getInstance().getToken(), "")) ?
                                    "&instanceId=" + VisionAppShareController.getInstance().getInstanceId() + "&sharerToken=" + VisionAppShareController.getInstance().getToken() : "") +
                            "&f=" + fileName + "&l=0&t=0&k=" + (mIsKeyFrame ? "1" : "0") +
                            "&c=2F&cL=" + mCursorX + "&cT=" + mCursorY;

                    // keep the sharer token out of the log
                    String logUrl = strUrl.replaceAll("sharerToken=[^&]*", "sharerToken=***");
                    ANWDebug.log(TAG, " Send " + (mIsKeyFrame ? "Keyframe " : "Image ") + bitmap.getWidth() + "x" + bitmap.getHeight() + " url:" + logUrl, ANWDebug.eSeverityType.DEBUG);
                    // JPEG quality 30 keeps uploads small at the cost of detail. The bitmap
                    // includes any padding columns added in onImageAvailable.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 30, stream);

                    URL url = new URL(strUrl);
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");

                    // The body must be written before getResponseCode, which completes the request
                    // and reads the reply.
                    stream.writeTo(urlConnection.getOutputStream());
                    int retCode = urlConnection.getResponseCode();
                    String retCodeMessage = urlConnection.getResponseMessage();
                    ANWDebug.log(TAG, "after uploading file " + retCode + " : " + retCodeMessage);

                    // when sharing is a success, we should stop sending keyframe
                    if (sharingSuccess(retCode) && mIsKeyFrame) {
                        mIsKeyFrame = false;
                    }
                }
            } catch (Exception e) {
                ANWDebug.log(TAG, e);
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Long result) {
            // Runs on the main thread after every doInBackground return, including failed ones,
            // and reopens the gate for onImageAvailable.
            imgSent = true;
            ANWDebug.log(TAG, "onPostExecute SendImg");
        }

    }

    /**
     * Rebuilds the capture when the display rotation changes. Rotation values run from 0 to 3, so
     * a quarter turn changes their parity. Example: going from 0 to 1 gives 1%2 != 0%2, which
     * flips the orientation flag. Going from 0 to 2 keeps the flag but still rebuilds.
     */
    private class OrientationChangeCallback extends OrientationEventListener {

        OrientationChangeCallback(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // The sensor fires this often; work happens only when the display rotation differs
            // from mRotation.
            final int rotation = mDisplay.getRotation();
            if (rotation != mRotation) {

                // detect if the orientation has change or not
                if (rotation % 2 != mRotation % 2) {
                    mOriginalOrientation = !mOriginalOrientation;
                }

                mRotation = rotation;
                try {
                    // clean up
                    if (mVirtualDisplay != null) mVirtualDisplay.release();
                    if (mImageReader != null) {
                        mImageReader.setOnImageAvailableListener(null, null);
                        mImageReader.close();
                    }

                    // re-create virtual display depending on device width / height
                    createVirtualDisplay();
                } catch (Exception e) {
                    ANWDebug.log(TAG, e);
                }
            }
        }
    }

    /**
     * Runs on mHandler's thread each time the reader has a frame.
     */
    private class ImageAvailableListener implements ImageReader.OnImageAvailableListener {

        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = null;
            try {
                // don't save image if we are disconnecting
                if (VisionConnectionController.getInstance().getDisconnectingIsInProgress()) {
                    return;
                }

                // acquireLatestImage returns the newest frame and drops older ones. The frame is
                // taken even while an upload is pending, so it can be closed in finally and the
                // two-image reader never fills.
                image = reader.acquireLatestImage();
                if (imgSent && image != null) {
                    ANWDebug.log(TAG, "acquireLatestImage");
                    imgSent = false;
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer buffer = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // rowStride can exceed pixelStride*mWidth. Example: width 1080, pixelStride 4
                    // and rowStride 4352 give rowPadding 4352-4320=32 bytes. The bitmap is then
                    // 1080+32/4=1088 pixels wide, so copyPixelsFromBuffer fills it row by row.
                    int rowPadding = rowStride - pixelStride * mWidth;

                    // create bitmap
                    bitmap = Bitmap.createBitmap(mWidth + rowPadding / pixelStride,
                            mHeight, Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(buffer);

                    // convert the bitmap to byte arrays and send it to the server

                    new SendImgVision().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    // The upload reads the shared bitmap field, which is replaced only after
                    // imgSent is back to true.
                    IMAGES_PRODUCED++;
                    ANWDebug.log(TAG, "captured image: " + IMAGES_PRODUCED);
                }

            } catch (Exception e) {
                ANWDebug.log(TAG, e);
            } finally {
                if (image != null) {
                    image.close();
                }
            }
        }
    }

    /**
     * Runs when the projection stops, whether from stopSharing or when the system ends capture.
     * Cleanup is posted to mHandler, the thread that receives the reader's frames.
     */
    private class MediaProjectionStopCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            ANWDebug.log(TAG, "stopping projection.");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mVirtualDisplay != null) {
                            mVirtualDisplay.release();
                        }
                        if (mImageReader != null) {
                            mImageReader.setOnImageAvailableListener(null, null);
                            mImageReader.close();
                        }
                        if (mOrientationChangeCallback != null) {
                            mOrientationChangeCallback.disable();
                        }
                        // Unregistering keeps this callback from being called again for the same
                        // projection.
                        mMediaProjection.unregisterCallback(MediaProjectionStopCallback.this);
                    } catch (Exception e) {
                        ANWDebug.log(TAG, e);
                    }
                }
            });
        }
    }
}
