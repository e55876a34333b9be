/*
 * Renders a shared screen image kept by the app-share controller singleton, and animates a
 * separate cursor ImageView that is added to this view's RelativeLayout parent. Service events
 * arrive as PreCall and plain callbacks: PreCall handlers queue frame data, swap in the
 * controller's canvas buffer, resize on key frames and set a flag, and the plain handlers poll
 * that queue or flag to move the cursor and refresh. mLastFrameNumber keeps frames that were
 * already loaded from being loaded again. Pausing recycles bitmaps and resuming forces a refresh,
 * and dispose undoes the registration made by the constructors.
 */
package com.sydabex.anywhere.shareview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sydabex.anywhere.controllers.ANWAppShareController;
import com.sydabex.anywhere.controllers.ANWMemoryController;
import com.sydabex.anywhere.controllers.ImageController;
import com.sydabex.anywhere.models.ANWAppShareData;
import com.sydabex.anywhere.models.AppShare.CacheCursor;
import com.sydabex.anywhere.service.MainService;
import com.sydabex.anywhere.service.MainServiceController;
import com.sydabex.anywhere.service.eventListeners.IAppShareListener;
import com.sydabex.common.util.ANWDebug;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Widget that manage rendering of AppShare buffer.
 */
public class AppShareView extends BufferedTouchImageView implements IAppShareListener {
    private static final String TAG = AppShareView.class.getSimpleName();

    /**
     * Filled by onAppShareNewFramePreCall and polled one item per onAppShareNewFrame call, and
     * cleared by stopAppShare; being a concurrent queue, add and poll need no extra locking.
     */
    private ConcurrentLinkedQueue<ANWAppShareData> mAppShareDataQueue = new ConcurrentLinkedQueue<ANWAppShareData>();
    private boolean mIsOnPause = false;

    public boolean isOnPause() {
        return mIsOnPause;
    }

    /**
     * While paused, the update-view and cursor-only handlers do nothing; resuming redraws only if
     * the controller has counted at least one frame.
     */
    public void setOnPause(boolean onPause) {
        this.mIsOnPause = onPause;
        if(mIsOnPause) {
            recycleBitmaps();
        } else {
            forceRefresh();
        }
    }

    private ImageView mCursorView;
    private ImageView getCursorView() {
        return mCursorView;
    }

    /**
     * Compares references, so it is true only for the exact Bitmap object held by the current
     * buffer, and false when there is no buffer.
     */
    public boolean isBufferedBitmap(Bitmap bitmap) {
        return bufferedBitmapWithKey != null &&
                bufferedBitmapWithKey.bitmap == bitmap;
    }

    public AppShareView(Context context) {
        super(context);
        // Each constructor creates the cursor view before init registers this view, so mCursorView
        // is set before any service callback can reach it.
        this.mCursorView = new ImageView(context);
        init();
    }

    public AppShareView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mCursorView = new ImageView(context, attrs, defStyle);
        init();
    }

    public AppShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mCursorView = new ImageView(context, attrs);
        init();
    }

    private void init() {
        // Both registrations keep a reference to this view until dispose removes them.
        ANWAppShareController.getInstance().appShareViews.add(this);
        MainServiceController.getInstance().addServiceListener(this);
    }
    public final void dispose()
    {
        MainServiceController.getInstance().removeServiceListener(this);

        recycleBitmaps();

        ANWAppShareController.getInstance().appShareViews.remove(this);
        ANWAppShareController.getInstance().recyclePendingBufferedBitmaps();
    }

    @Override
    public final void recycleBitmaps() {
        ANWDebug.log(TAG, "recycleBitmaps");
        super.recycleBitmaps();
    }

    //------------------------------------------------------------------------------------------
    //region draw buffer
    //------------------------------------------------------------------------------------------

    /**
     * Overrided to use current AppShare's buffered data (ANWAppShareController.getInstance()).
     * {@inheritDoc}
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {

        //reset buffer if has beean recycled
        if(bufferedBitmapWithKey != null && bufferedBitmapWithKey.isRecycled()) {
            // A recycled bitmap cannot be drawn, so the controller's current buffer is fetched
            // again before super.onDraw uses it.
            this.bufferedBitmapWithKey = ANWAppShareController.getInstance().getBufferedBitmapWithKey();
        }

        //set cursor after that view is drawn
        if(mFirstDraw) {
            // mFirstDraw stays true until the controller has cursor data, so every draw retries
            // placing the cursor until sharing has begun.
            if(appShareCursorUpdated()) {
                mFirstDraw = false;
            }
        }
        super.onDraw(canvas);
    }

    public final void startAppShare() {
        try {
            addCursorView();
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    private void addCursorView() {
        // Assumes the parent is a RelativeLayout; a wrong type or a missing parent throws, and
        // startAppShare catches and logs it. The search keeps a repeated start from adding the
        // cursor view twice.
        RelativeLayout viewParent = (RelativeLayout)getParent();
        boolean foundCursorView = false;
        for(int i = 0; i < viewParent.getChildCount(); i++) {
            if(viewParent.getChildAt(i) == getCursorView()) {
                foundCursorView = true;
                break;
            }
        }
        //Add cursor view to this view's ViewParent
        if(!foundCursorView) {
            viewParent.addView(getCursorView());
        }
    }

    public final void stopAppShare() {
        try {
            RelativeLayout viewParent = (RelativeLayout) getParent();
            viewParent.removeView(getCursorView());

            // Dropping queued frame data keeps frames received before the stop from being consumed
            // later.
            mAppShareDataQueue.clear();
            recycleBitmaps();
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * Force refresh canvas from lastest AppShare frame.
     */
    public final void forceRefresh() {
        // Recording the current count makes later update events with the same count skip
        // reloading: with a count of 5, an update event with FramesCount 5 is ignored and 6
        // reloads. With a count of 0, nothing is drawn.
        mLastFrameNumber = ANWAppShareController.getInstance().getFramesCount();
        if(mLastFrameNumber > 0) {
            ANWDebug.log(TAG, String.format("Force refresh of AppShare (framesCount = %1$d)", mLastFrameNumber));
            appShareCursorUpdated();
            updateCanvasBuffer();
            refreshView();
        }
    }

    /**
     * Update canvasBuffer from AppShare's buffered data (ANWAppShareController.getInstance())
     */
    public final void updateCanvasBuffer() {
        setCanvasBuffer(ANWAppShareController.getInstance().getCanvasBuffer(),
                ANWAppShareController.getInstance().getBufferedBitmapWithKey());
    }

    //-----------------------------------------------------------
    //region Cursor Part
    //-----------------------------------------------------------
    private ANWAppShareController.CursorData mOldCursorData;
    /**
     * Starts empty so the first non-empty cursor type triggers an image lookup.
     */
    private String mOldCursorType = "";
    /**
     * Highest controller frame count whose buffer this view has loaded.
     */
    private int mLastFrameNumber = 0;
    boolean mFirstDraw = true;

    public final boolean appShareCursorUpdated()
    {
        //AppShare not launched yet
        if(ANWAppShareController.getInstance().getCursorDataInBuffer() == null)
            return false;

        // The image matrix is applied to the object returned by copy(), not to the controller's
        // cursor data.
        ANWAppShareController.CursorData appShareCursorData = ANWAppShareController.getInstance().getCursorDataInBuffer().copy();
        appShareCursorData.applyMatrix(getImageMatrix());

        /* Cursor Type */
        if(!mOldCursorType.equals(appShareCursorData.getCursorType())) {
            ANWDebug.log(TAG, String.format("Set cursor image: %1$s", appShareCursorData.getCursorType()));
            // If the cache has no bitmap for this type, mOldCursorType is left unchanged, so the
            // lookup is retried on the next call; the method still returns true.
            ImageController.BitmapWithKey cursorBitmapWithKey = CacheCursor.CACHE.getCursor(appShareCursorData.getCursorType());
            if(cursorBitmapWithKey != null) {
                mCursorView.setImageBitmap(cursorBitmapWithKey.bitmap);
                mOldCursorType = appShareCursorData.getCursorType();
            }
        }

        /* Cursor Position*/
        if(mOldCursorData == null)
            mOldCursorData = appShareCursorData;
        // On the first call the old data is the new data, so the animation starts and ends at the
        // same point.
        ANWDebug.log(TAG, String.format("Anim cursor moving from (%1$d,%2$d) to (%3$d,%4$d)", mOldCursorData.getLeft(), mOldCursorData.getTop(), appShareCursorData.getLeft(), appShareCursorData.getTop()));
        // Moves between absolute positions: from (10,20) to (40,20) slides the cursor 30 px right
        // over 500 ms, and fillAfter leaves it at the end point.
        final TranslateAnimation translateAnimation = new TranslateAnimation(
                mOldCursorData.getLeft(),appShareCursorData.getLeft(),
                mOldCursorData.getTop(),appShareCursorData.getTop());
        // mOldCursorData changes only when the posted runnable runs, so a second call made before
        // then animates from the same previous start.
        mCursorView.post(() -> {
            translateAnimation.setDuration(500);
            translateAnimation.setFillAfter(true);
            mCursorView.startAnimation(translateAnimation);
            mOldCursorData = appShareCursorData;
        });
        //endregion
        return true;
    }

    //-----------------------------------------------------------
    //region Bitmap Display
    //-----------------------------------------------------------

    /**
     * Send canvasBuffer to ImageView, sizing it from the AppShare canvas on first draw
     */
    public void refreshView() {
        // Resizes only when the view has not been laid out yet (zero width or height) and the
        // controller reports a positive size. An OutOfMemoryError while resizing is passed to the
        // memory controller, and refresh still runs.
        try {
            int canvasWidth = ANWAppShareController.getInstance().getWidth();
            int canvasHeight = ANWAppShareController.getInstance().getHeight();

            if(canvasWidth > 0 && canvasHeight > 0
                    && (getWidth() == 0 || getHeight() == 0)) { //first draw
                setImageSize(canvasWidth, canvasHeight);
            }

        } catch (OutOfMemoryError outOfMemoryError) {
            ANWMemoryController.getInstance().outOfMemoryError(outOfMemoryError);

        }
        refresh();
    }

    //endregion

    //------------------------------------------
    //region MainServiceListener
    //------------------------------------------
    @Override
    public void onAppShareStarted(Bundle arg) {

    }

    @Override
    public void onAppShareStartedPreCall(MainService source, Bundle args) {
    }

    @Override
    public void onAppShareStoppedPreCall(MainService source, Bundle args) {
        resetZoom();
    }

    @Override
    public void onAppShareStopped(Bundle arg) {

    }

    @Override
    public void onAppShareNewFramePreCall(MainService source, Bundle args, Object param) {
        // The cast assumes param is an ANWAppShareData; each item added here is taken off by one
        // onAppShareNewFrame call.
        ANWAppShareData appShareData = (ANWAppShareData) param;
        mAppShareDataQueue.add(appShareData);
    }

    @Override
    public void onAppShareNewFrame(Bundle arg) {
        // poll returns null on an empty queue, and then nothing happens.
        ANWAppShareData appShareData = mAppShareDataQueue.poll();
        if(appShareData != null) {
            ANWDebug.log(TAG, "UPDATE VIEW WITH " + appShareData.getImgFileName(), ANWDebug.eSeverityType.DEBUG);
            updateAppShareData();
        }
    }

    @Override
    public void onAppShareUpdateViewPreCall(MainService source, Bundle args, Object param) {
        if(!isOnPause()) {

            // If "FramesCount" is missing, the cast unboxes null and throws NullPointerException.
            int framesCount = (int) args.get("FramesCount");

            //changing size
            if (param != null) {
                ANWAppShareController.AppShareData appShareData = (ANWAppShareController.AppShareData) param;

                // Only key frames resize the image to the controller's canvas size.
                if (appShareData.getImageData() != null && appShareData.getImageData().isKeyFrame()) {
                    int canvasWidth = ANWAppShareController.getInstance().getWidth();
                    int canvasHeight = ANWAppShareController.getInstance().getHeight();

                    if (canvasWidth > 0 && canvasHeight > 0) {
                        setImageSize(canvasWidth, canvasHeight);
                    }
                }
            }

            //load buffered bitmap
            if (mLastFrameNumber < framesCount) {

                // Takes the controller's count, which can be ahead of the event's: with an event
                // at 7 and a controller at 9, events 8 and 9 are skipped afterwards.
                mLastFrameNumber = ANWAppShareController.getInstance().getFramesCount(); //Take the lastest one with the counter

                ANWDebug.log(TAG, String.format("onAppShareUpdateView (framesCount = %1$d)", framesCount));

                updateCanvasBuffer();
                // onAppShareUpdateView reads this flag to update the cursor and refresh once.
                mNeedToRefreshAppShareView = true;
            }
        }
    }

    /**
     * Set only by onAppShareUpdateViewPreCall and cleared when read, so repeated update events
     * with no new frame do nothing.
     */
    boolean  mNeedToRefreshAppShareView = false;
    @Override
    public void onAppShareUpdateView(Bundle arg) {
        if(!isOnPause()) {

            if(mNeedToRefreshAppShareView) {
                mNeedToRefreshAppShareView = false;
                appShareCursorUpdated();
                refreshView();
            }
        }
    }

    @Override
    public void onAppShareUpdateCursorOnlyPreCall(MainService source, Bundle args) {
    }

    @Override
    public void onAppShareUpdateCursorOnly(Bundle arg) {
        if(!isOnPause()) {

            int framesCount = (int) arg.get("FramesCount");
            // Uses <= rather than <, so a cursor-only update for the frame already shown still
            // moves the cursor: with a last frame of 9, count 9 moves it and count 8 is ignored.
            if (mLastFrameNumber <= framesCount) {
                ANWDebug.log(TAG, String.format("onAppShareUpdateCursorOnly (framesCount = %1$d)", framesCount));
                appShareCursorUpdated();
            }
        }
    }

    @Override
    public void onAppShareNewCursorPositionPreCall(MainService source, Bundle args) {

    }

    @Override
    public void onAppShareNewCursorPosition(Bundle arg) {

    }
    public final void updateAppShareData()
    {

    }

}
