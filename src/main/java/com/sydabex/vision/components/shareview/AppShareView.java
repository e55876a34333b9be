/*
 * A background thread polls the share's current frame over HTTPS every half second while the view
 * is started, not paused, and VisionAppShareController reports a share run by someone else. A
 * frame whose bytes match the last one is skipped. A new frame is decoded and handed to the UI
 * thread, which sizes the image and draws it. startAppShare and setOnPause(false) both start the
 * reader, and stopAppShare and dispose stop it. Only stopAppShare also clears the picture and the
 * zoom.
 */
package com.sydabex.vision.components.shareview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.controllers.VisionAppShareController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

/**
 * Shows the application share of another participant: while the share runs and the view is not
 * paused, it reads the current frame of the share (GET on /Push of the share's stream, as the
 * sharer's frames are posted there) and draws each new one.
 */
public class AppShareView extends TouchImageView {
    private static final String TAG = AppShareView.class.getSimpleName();
    /** The time between two reads of the current frame. */
    private static final long FRAME_INTERVAL_MS = 500;

    /**
     * Both flags are volatile because the reader thread tests them on each loop without a lock.
     */
    private volatile boolean mOnPause = false;
    private volatile boolean mStarted = false;
    private Thread mReader;
    /**
     * Holds the bytes of the frame last drawn. It is cleared on stop so that the first frame of a
     * later share is shown even if its bytes match.
     */
    private byte[] mLastFrame;

    public AppShareView(Context context) {
        super(context);
    }

    public AppShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppShareView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** A paused view reads no frames; it reads again from the current one when resumed. */
    public void setOnPause(boolean onPause) {
        mOnPause = onPause;
        // Pausing needs no call here, because the reader sees the flag at its next loop check and
        // ends.
        if (!onPause && mStarted) {
            startReader();
        }
    }

    public final void startAppShare() {
        mStarted = true;
        if (!mOnPause) {
            startReader();
        }
    }

    public final void stopAppShare() {
        mStarted = false;
        stopReader();
        mLastFrame = null;
        setImageBitmap(null);
        resetZoom();
    }

    public final void dispose() {
        mStarted = false;
        stopReader();
    }

    private synchronized void startReader() {
        // A reader that is still alive carries on, since the flags it checks hold again; for
        // instance, one still sleeping after a quick pause and resume. A finished thread is
        // replaced.
        if (mReader != null && mReader.isAlive()) {
            return;
        }
        mReader = new Thread(this::readFrames, "AppShareView");
        mReader.start();
    }

    private synchronized void stopReader() {
        if (mReader != null) {
            // The interrupt ends a sleeping reader at once. A reader in the middle of a request
            // finishes it, then stops at the mStarted check, which both callers clear first.
            mReader.interrupt();
            mReader = null;
        }
    }

    private void readFrames() {
        VisionAppShareController share = VisionAppShareController.getInstance();
        // The loop also ends by itself once the share stops or becomes mine, so a later start
        // needs a new thread.
        while (mStarted && !mOnPause && share.isRunningFromOther() && !Thread.currentThread().isInterrupted()) {
            try {
                byte[] frame = readFrame("https://" + share.getServerUrl() + "/Push?streamId=" + share.getStreamId());
                if (frame != null && !Arrays.equals(frame, mLastFrame)) {
                    mLastFrame = frame;
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(frame, 0, frame.length);
                    if (bitmap != null) {
                        // Drawing is posted to the UI thread. The mStarted check there keeps a
                        // frame decoded just before stopAppShare from reappearing after the image
                        // was cleared.
                        post(() -> {
                            if (mStarted) {
                                setImageSize(bitmap.getWidth(), bitmap.getHeight());
                                setImageBitmap(bitmap);
                            }
                        });
                    }
                }
                Thread.sleep(FRAME_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                ANWDebug.log(TAG, e);
                try {
                    Thread.sleep(FRAME_INTERVAL_MS);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }

    /** The current frame of the share, or null while it has none. */
    private static byte[] readFrame(String url) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        try {
            // Any status other than 200 gives null, which the loop treats as no new frame.
            if (connection.getResponseCode() != 200) {
                return null;
            }
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                frame.write(buffer, 0, n);
            }
            return frame.toByteArray();
        } finally {
            // The connection is closed whether the read succeeded or threw.
            connection.disconnect();
        }
    }
}
