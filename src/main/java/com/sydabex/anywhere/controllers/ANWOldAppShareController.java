package com.sydabex.anywhere.controllers;

import android.os.Bundle;

import com.sydabex.anywhere.models.ANWAppShareData;
import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.models.AppShare.CacheCursor;
import com.sydabex.anywhere.service.ANWMainServiceCallback;
import com.sydabex.anywhere.service.MainService;
import com.sydabex.anywhere.service.MainServiceController;
import com.sydabex.common.tools.network.CommonUrlRequests;
import com.sydabex.common.tools.network.HttpResponseHandler;
import com.sydabex.common.util.ANWDebug;

import java.util.List;
import java.util.Map;

/**
 * The image-based application share (startSharing with two values, then one aF order a frame): a
 * key frame is the whole shared screen and the other frames are patches drawn over it. Each
 * frame's picture is downloaded from the conference server, one at a time, into the conference's
 * frame queue (ANWConference.addAppShareData); a dispatcher thread hands the frames to the share
 * screen in their order, once their picture is there, as APPSHARE_NEW_FRAME.
 */
public class ANWOldAppShareController {
    private static final String TAG = ANWOldAppShareController.class.getSimpleName();
    private static final String URL_FILE = "https://%1$s/%2$s";

    private static class LazyHolder {
        static final ANWOldAppShareController INSTANCE = new ANWOldAppShareController();
    }

    public static ANWOldAppShareController getInstance() {
        return LazyHolder.INSTANCE;
    }

    private volatile boolean mRunning = false;
    private volatile boolean mPaused = false;
    private volatile boolean mFrozen = false;
    private Thread mDispatcher;

    private ImageController.BitmapWithKey mRestoredBitmap;
    private int mRestoredWidth;
    private int mRestoredHeight;

    public boolean isRunning() {
        return mRunning;
    }

    public synchronized void startAppShare() {
        ANWConference.getInstance().clearAppShareData();
        mRunning = true;
        if (mDispatcher == null) {
            mDispatcher = new Thread(new Runnable() {
                public void run() {
                    dispatch();
                }
            }, "ANWAppShareDispatcher");
            mDispatcher.start();
        }
        raiseEvent(ANWMainServiceCallback.APPSHARE_STARTED, new Bundle(), null);
    }

    /**
     * Ends the share (ANWAppShareController.stopAppShare ends both kinds).
     */
    public synchronized void stopAppShare() {
        mRunning = false;
        if (mDispatcher != null) {
            mDispatcher.interrupt();
            mDispatcher = null;
        }
        ANWConference conference = ANWConference.getInstance();
        if (conference != null) {
            conference.clearAppShareData();
        }
        CommonUrlRequests.getInstance().ReleaseAppShareBuffer();
        setAppShareBitmapRestored(null, 0, 0);
    }

    /**
     * A frame of the aF order: a key frame ("key" mode) or a patch at (fullLeft, fullTop). A frame
     * that the queue takes is downloaded.
     */
    public void sendRequestAppShare(String file, int width, int height, boolean blackStyle, String mode,
                                    int fullLeft, int fullTop) {
        boolean keyFrame = "key".equals(mode);
        ANWAppShareData data = new ANWAppShareData(file, keyFrame, keyFrame ? 0 : fullLeft, keyFrame ? 0 : fullTop);
        if (ANWConference.getInstance().addAppShareData(data)) {
            downloadAppShareImage(data);
        }
    }

    public void downloadAppShareImage(final ANWAppShareData data) {
        final String url = String.format(URL_FILE, ANWHttpClient.HTTP_CLIENT.getServerAddress(), data.getImgFileName());
        CommonUrlRequests.getInstance().streamingApplicationSharing(url, new HttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] body) {
                try {
                    ImageController.BitmapWithKey bitmap = ImageController.getInstance().createBitmap(body, "appShare " + data.getImgFileName());
                    ANWConference conference = ANWConference.getInstance();
                    if (!mRunning || conference == null) {
                        if (bitmap != null) {
                            ImageController.getInstance().recycleBitmap(bitmap, "appShare " + data.getImgFileName());
                        }
                        return;
                    }
                    if (bitmap != null) {
                        conference.appShareImageDownloaded(data.getImgFileName(), bitmap);
                    } else {
                        conference.appShareImageCanceled(data.getImgFileName());
                    }
                } catch (OutOfMemoryError e) {
                    ANWMemoryController.getInstance().outOfMemoryError(e);
                }
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] body) {
                ANWDebug.log(TAG, "App share picture " + data.getImgFileName() + " failed: " + statusCode, ANWDebug.eSeverityType.WARN);
                if (mRunning) {
                    ANWConference.getInstance().appShareImageCanceled(data.getImgFileName());
                }
            }

            @Override
            public void onFailure(Throwable error) {
                ANWDebug.log(TAG, "App share picture " + data.getImgFileName() + " failed", error);
                if (mRunning) {
                    ANWConference.getInstance().appShareImageCanceled(data.getImgFileName());
                }
            }
        }, true);
    }

    /**
     * Hands the queued frames on in their order: the head waits for its picture, a cancelled frame
     * is dropped. While the share screen is away (paused) or the share frozen, frames stay queued.
     */
    private void dispatch() {
        try {
            while (mRunning) {
                ANWConference conference = ANWConference.getInstance();
                ANWAppShareData head = conference != null ? conference.appShareDataPeek() : null;
                if (head == null || mPaused || mFrozen || (head.getBitmap() == null && !head.isCancelled())) {
                    if (conference == null) {
                        return;
                    }
                    synchronized (conference.appShareDataToken) {
                        conference.appShareDataToken.wait(500);
                    }
                    continue;
                }
                conference.appShareDataPoll();
                if (head.isCancelled()) {
                    head.recyleBitmap();
                } else {
                    raiseEvent(ANWMainServiceCallback.APPSHARE_NEW_FRAME, new Bundle(), head);
                }
            }
        } catch (InterruptedException e) {
            ANWDebug.log(TAG, "App share dispatcher stopped");
        }
    }

    public void appSharePause() {
        mPaused = true;
    }

    /**
     * The share screen is back: it draws from a new key frame.
     */
    public void appShareResume() {
        boolean wasPaused = mPaused;
        mPaused = false;
        if (wasPaused && mRunning) {
            ANWConference.getInstance().clearAppShareData(false);
        }
    }

    public void appShareAndVideoFreeze() {
        mFrozen = true;
    }

    public void appShareAndVideoUnfreeze() {
        mFrozen = false;
    }

    public void newCursorPosition(String cursorType, int x, int y) {
        Bundle bundle = new Bundle();
        bundle.putString("cursorType", cursorType);
        bundle.putInt("x", x);
        bundle.putInt("y", y);
        raiseEvent(ANWMainServiceCallback.APPSHARE_NEW_CURSOR_POSITION, bundle, null);
    }

    /**
     * Downloads the picture of a cursor type into the cache; its waiting move is drawn then.
     */
    public void downloadCursor(final String cursorType) {
        String url = String.format(URL_FILE, ANWHttpClient.HTTP_CLIENT.getServerAddress(), cursorType);
        CommonUrlRequests.getInstance().getAsync(url, new HttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] body) {
                CacheCursor.CACHE.setCursor(cursorType, ImageController.getInstance().createBitmap(body, "cursor " + cursorType));
                ANWConference.getInstance().updateCursorMovementData();
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] body) {
                CacheCursor.CACHE.setCursor(cursorType, null);
            }

            @Override
            public void onFailure(Throwable error) {
                CacheCursor.CACHE.setCursor(cursorType, null);
            }
        });
    }

    /**
     * The picture the share screen had composed when it closed, to start from when it opens again.
     */
    public synchronized void setAppShareBitmapRestored(ImageController.BitmapWithKey bitmap, int width, int height) {
        if (mRestoredBitmap != null && mRestoredBitmap != bitmap) {
            ImageController.getInstance().recycleBitmap(mRestoredBitmap, "appShareRestored");
        }
        mRestoredBitmap = bitmap;
        mRestoredWidth = width;
        mRestoredHeight = height;
    }

    public synchronized ImageController.BitmapWithKey getAppShareBitmapRestored() {
        return mRestoredBitmap;
    }

    public synchronized int getAppShareBitmapRestoredWidth() {
        return mRestoredWidth;
    }

    public synchronized int getAppShareBitmapRestoredHeight() {
        return mRestoredHeight;
    }

    private static void raiseEvent(ANWMainServiceCallback callback, Bundle bundle, Object object) {
        MainService service = MainServiceController.getInstance().getServiceInstance();
        if (service != null) {
            service.raiseEvent(callback, bundle, object);
        }
    }
}
