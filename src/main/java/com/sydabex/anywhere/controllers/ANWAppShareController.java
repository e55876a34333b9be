/*
 * Polls the share server for the picture of a shared screen and keeps it in one buffer that share
 * views draw. startAppShare builds the frame URL and starts a reader thread; read fetches every
 * FRAME_INTERVAL_MS, skips unchanged bytes, and hands new ones to draw. draw decodes the picture
 * and paints it into the buffer under bufferToken, then raises the update event through
 * MainService. A size change replaces the buffer, and the old one waits in mPendingBuffers until
 * no registered view holds it. stopAppShare ends the reader and the image-based controller, and
 * raises the stop event once.
 */
package com.sydabex.anywhere.controllers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;

import com.sydabex.anywhere.models.ANWAppShareData;
import com.sydabex.anywhere.service.ANWMainServiceCallback;
import com.sydabex.anywhere.service.MainService;
import com.sydabex.anywhere.service.MainServiceController;
import com.sydabex.anywhere.shareview.AppShareView;
import com.sydabex.common.tools.network.CommonUrlRequests;
import com.sydabex.common.util.ANWDebug;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The application share of the conference (startSharing with five values, stopSharing), and its
 * frames: the share server (host and port of the order) gives the current picture of the shared
 * screen at /Push?streamId=<share id>. A reader thread takes it about twice a second and, when it
 * changed, draws it into one buffer bitmap that every AppShareView on screen shows
 * (APPSHARE_UPDATE_VIEW with the frame count). isRunning is true during an image-based share
 * (ANWOldAppShareController) too, and stopAppShare ends either.
 */
public class ANWAppShareController {
    private static final String TAG = ANWAppShareController.class.getSimpleName();
    /**
     * The placeholders are, in order, the server host, its port and the share id, as passed by
     * startAppShare.
     */
    private static final String URL_FRAME = "https://%1$s:%2$s/Push?streamId=%3$s";
    /**
     * The reader waits this long after each fetch, so it makes at most two fetches a second, fewer
     * when fetches are slow.
     */
    private static final long FRAME_INTERVAL_MS = 500;

    /**
     * The holder class creates the single instance on the first getInstance call, and class
     * initialization makes that thread-safe.
     */
    private static class LazyHolder {
        static final ANWAppShareController INSTANCE = new ANWAppShareController();
    }

    public static ANWAppShareController getInstance() {
        return LazyHolder.INSTANCE;
    }

    /** The share views on screen, which draw this controller's buffer. */
    public final List<AppShareView> appShareViews = new CopyOnWriteArrayList<>();

    /** The frame that an update carries to the PreCall of APPSHARE_UPDATE_VIEW. */
    public static class AppShareData {
        private final ANWAppShareData imageData;

        AppShareData(ANWAppShareData imageData) {
            this.imageData = imageData;
        }

        public ANWAppShareData getImageData() {
            return imageData;
        }
    }

    /** The sharer's cursor in the picture: its type and its top left corner. */
    public static class CursorData {
        private final String cursorType;
        /**
         * Not final, because applyMatrix moves the position in place; call copy first to keep the
         * original.
         */
        private int left;
        private int top;

        public CursorData(String cursorType, int left, int top) {
            this.cursorType = cursorType;
            this.left = left;
            this.top = top;
        }

        public CursorData copy() {
            return new CursorData(cursorType, left, top);
        }

        /** Moves the position from the picture into the view, by the view's image matrix. */
        public void applyMatrix(Matrix matrix) {
            // mapPoints changes the array in place, and the result is rounded to the nearest
            // pixel, so 10.6 becomes 11.
            float[] point = {left, top};
            matrix.mapPoints(point);
            left = Math.round(point[0]);
            top = Math.round(point[1]);
        }

        public String getCursorType() {
            return cursorType;
        }

        public int getLeft() {
            return left;
        }

        public int getTop() {
            return top;
        }
    }

    /**
     * Lock shared by the reader thread and the views for mBuffer, mCanvas, mPendingBuffers and
     * mCursorData.
     */
    private final Object bufferToken = new Object();
    /**
     * volatile so the reader thread sees a stop without holding a lock.
     */
    private volatile boolean mRunning = false;
    /**
     * A reader keeps looping only while its own URL still equals this one.
     */
    private String mFrameUrl;
    private Thread mReader;
    private ImageController.BitmapWithKey mBuffer;
    private Canvas mCanvas;
    /**
     * Replaced buffers that a view may still be drawing.
     */
    private final List<ImageController.BitmapWithKey> mPendingBuffers = new ArrayList<>();
    /**
     * Raised inside bufferToken; the views read it without the lock.
     */
    private volatile int mFramesCount = 0;
    /**
     * The size of the current buffer, 0 until the first frame.
     */
    private volatile int mWidth = 0;
    private volatile int mHeight = 0;
    private CursorData mCursorData;

    public boolean isRunning() {
        // True while either this controller or the image-based one is sharing.
        return mRunning || ANWOldAppShareController.getInstance().isRunning();
    }

    public synchronized void startAppShare(String instanceId, String shareId, String title, String serverIp, String serverPort) {
        ANWDebug.log(TAG, "App share " + shareId + " started: " + title);
        // Set before the reader starts, so its loop condition holds at once.
        mFrameUrl = String.format(URL_FRAME, serverIp, serverPort, shareId);
        mFramesCount = 0;
        mRunning = true;
        // The interrupt wakes a sleeping previous reader with InterruptedException, which ends its
        // loop.
        if (mReader != null) {
            mReader.interrupt();
        }
        // The reader takes its own copy, which read compares with the field to detect a newer
        // share.
        final String url = mFrameUrl;
        mReader = new Thread(new Runnable() {
            public void run() {
                read(url);
            }
        }, "ANWAppShareReader");
        mReader.start();
        raiseEvent(ANWMainServiceCallback.APPSHARE_STARTED, new Bundle(), null);
    }

    public synchronized void stopAppShare() {
        // Read before mRunning is cleared, so STOPPED is raised only when some share was running;
        // a second stop raises nothing.
        boolean wasRunning = isRunning();
        mRunning = false;
        if (mReader != null) {
            mReader.interrupt();
            mReader = null;
        }
        // Also ends an image-based share, so one stop ends either kind.
        if (ANWOldAppShareController.getInstance().isRunning()) {
            ANWOldAppShareController.getInstance().stopAppShare();
        }
        if (wasRunning) {
            raiseEvent(ANWMainServiceCallback.APPSHARE_STOPPED, new Bundle(), null);
        }
    }

    /**
     * The sharer changed its way of sharing: a whole new frame is asked for.
     */
    public void switchSharingMode() {
        ANWController.getInstance().sendAction_appShareAskKeyFrame();
    }

    private void read(String url) {
        byte[] last = null;
        try {
            // The loop ends when sharing stops or when startAppShare has set a different URL.
            while (mRunning && url.equals(mFrameUrl)) {
                byte[] frame = fetch(url);
                // A null, empty or byte-identical frame is not drawn again; last holds the most
                // recent drawn body.
                if (frame != null && frame.length > 0 && !Arrays.equals(frame, last)) {
                    last = frame;
                    draw(frame);
                }
                // The wait also follows a failed fetch, so failures retry at the same pace.
                Thread.sleep(FRAME_INTERVAL_MS);
            }
        } catch (InterruptedException e) {
            ANWDebug.log(TAG, "App share reader stopped");
        }
    }

    private static byte[] fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = CommonUrlRequests.getInstance().longPollingRequest(url);
            // No connection or any status but 200 gives null, which read treats as no new frame.
            if (connection == null || connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = in.read(chunk)) != -1) {
                out.write(chunk, 0, read);
            }
            in.close();
            // The whole body is held in memory, since draw decodes it in one piece.
            return out.toByteArray();
        } catch (Exception e) {
            ANWDebug.log(TAG, "No app share frame: " + e);
            return null;
        } finally {
            // The connection is closed on every path, including errors.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A picture of another size starts a new buffer; the old one is kept until no view shows it.
     */
    private void draw(byte[] picture) {
        ImageController.BitmapWithKey frame;
        try {
            // Running out of memory while decoding is reported to the memory controller, and the
            // frame is skipped.
            frame = ImageController.getInstance().createBitmap(picture, "appShareFrame");
        } catch (OutOfMemoryError e) {
            ANWMemoryController.getInstance().outOfMemoryError(e);
            return;
        }
        if (frame == null || frame.bitmap == null) {
            return;
        }
        boolean keyFrame;
        int count;
        synchronized (bufferToken) {
            // A frame is a key frame when there is no buffer yet or its size differs; a 1280x800
            // picture after a 1280x720 buffer makes a new buffer.
            keyFrame = mBuffer == null || mBuffer.bitmap.getWidth() != frame.bitmap.getWidth()
                    || mBuffer.bitmap.getHeight() != frame.bitmap.getHeight();
            if (keyFrame) {
                try {
                    ImageController.BitmapWithKey buffer = ImageController.getInstance().createBitmap(frame.bitmap.getWidth(),
                            frame.bitmap.getHeight(), Bitmap.Config.ARGB_8888, "appShareBuffer");
                    if (mBuffer != null) {
                        // The old buffer is not recycled yet, since a view may still show it.
                        mPendingBuffers.add(mBuffer);
                    }
                    mBuffer = buffer;
                    mCanvas = new Canvas(buffer.bitmap);
                    mWidth = frame.bitmap.getWidth();
                    mHeight = frame.bitmap.getHeight();
                } catch (OutOfMemoryError e) {
                    // If the new buffer cannot be made, the decoded frame is freed and the current
                    // buffer stays.
                    ImageController.getInstance().recycleBitmap(frame, "appShareFrame");
                    ANWMemoryController.getInstance().outOfMemoryError(e);
                    return;
                }
            }
            // The picture is drawn at the origin and has the buffer's size, so it covers the whole
            // buffer.
            mCanvas.drawBitmap(frame.bitmap, 0, 0, null);
            // The count is taken under the lock, so every drawn frame gets its own number.
            count = ++mFramesCount;
        }
        // The data names the frame by its count, and keyFrame tells the views that the size
        // changed.
        ANWAppShareData data = new ANWAppShareData("frame" + count, keyFrame, 0, 0);
        // The decoded frame is freed once its pixels are in the buffer.
        ImageController.getInstance().recycleBitmap(frame, "appShareFrame");
        Bundle bundle = new Bundle();
        bundle.putInt("FramesCount", count);
        // The event is raised outside the lock, so views can take bufferToken while handling it.
        raiseEvent(ANWMainServiceCallback.APPSHARE_UPDATE_VIEW, bundle, new AppShareData(data));
        // Once the views have had the event, buffers none of them shows any more are recycled.
        recyclePendingBufferedBitmaps();
    }

    public ImageController.BitmapWithKey getBufferedBitmapWithKey() {
        synchronized (bufferToken) {
            // Returns the live buffer, which the next key frame may replace.
            return mBuffer;
        }
    }

    public Canvas getCanvasBuffer() {
        synchronized (bufferToken) {
            return mCanvas;
        }
    }

    /** Null while no cursor position is known. */
    public CursorData getCursorDataInBuffer() {
        synchronized (bufferToken) {
            return mCursorData;
        }
    }

    public int getFramesCount() {
        return mFramesCount;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * Recycles the former buffers that no view shows any more.
     */
    public void recyclePendingBufferedBitmaps() {
        synchronized (bufferToken) {
            // The loop runs over a copy, so entries can be removed from mPendingBuffers inside it.
            for (ImageController.BitmapWithKey pending : new ArrayList<>(mPendingBuffers)) {
                boolean shown = false;
                for (AppShareView view : appShareViews) {
                    // A pending buffer counts as shown if any registered view still holds it.
                    shown |= view.isBufferedBitmap(pending.bitmap);
                }
                if (!shown) {
                    mPendingBuffers.remove(pending);
                    ImageController.getInstance().recycleBitmap(pending, "appSharePendingBuffer");
                }
            }
        }
    }

    private static void raiseEvent(ANWMainServiceCallback callback, Bundle bundle, Object object) {
        MainService service = MainServiceController.getInstance().getServiceInstance();
        // Without a running service the event is dropped.
        if (service != null) {
            service.raiseEvent(callback, bundle, object);
        }
    }
}
