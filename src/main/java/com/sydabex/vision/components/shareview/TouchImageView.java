/*
 * Shows an image through a view matrix that is fitted and centred in the view, then lets the user
 * drag it, pinch-zoom it, double-tap to zoom in or reset, tap it and swipe it. Sizing comes from
 * setImageSize, from size changes and from onDraw, which either run or request fitToScreen; that
 * method builds a fresh matrix and sets full-screen mode. Touches go to two listeners that share
 * the view's matrix, savedMatrix, start, mid and oldDist. The zoom listener rebuilds the matrix
 * from the copy saved at gesture start, while the swipe listener and the gesture detector report
 * swipes, clicks and double taps. Subclasses react through the empty onZoom, onMove, onSwipe,
 * onClick and onMatrixChange hooks.
 */
package com.sydabex.vision.components.shareview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ZoomButtonsController;

import com.sydabex.common.activities.extensions.ANWWrapMotionEvent;
import com.sydabex.vision.R;

import java.util.Arrays;

@SuppressLint("AppCompatCustomView")
public class TouchImageView extends AppCompatImageView {

    /**
     * DRAG follows one finger from start, ZOOM follows two fingers around mid, and NONE ignores
     * moves until the next first-finger down.
     */
    private enum MODE {NONE, DRAG, ZOOM}

    public enum DIRECTION {LEFT, RIGHT}

    private static final String TAG = "TouchImageView";
    private static final boolean isDebugMode = false;

    // PRIVATE ATTR
    private boolean mListenTouchEvents = true;

    // PRIVATE OBJ
    private final int mMaxZoomMultiplier = 16;
    /**
     * Kept so the double-tap handler can reuse its image rectangle and its scale clamping.
     */
    private OnTouchZoomListener mZoomListener;
    private MODE mode = MODE.NONE;
    /**
     * Pixel size of the image, set only through setImageSize; while either value is zero or
     * negative, fitToScreen does nothing.
     */
    private int imageWidth = 0;
    private int imageHeight = 0;
    /**
     * Last known layout size; onDraw and fitToScreen only raise these to the current view size,
     * while setLayoutSize may set them to any value.
     */
    private int layoutWidth = 0;
    private int layoutHeight = 0;
    /**
     * Screen position of the first finger at ACTION_DOWN, the base for drag offsets and for click
     * detection.
     */
    private PointF start = new PointF();
    private PointF mid = new PointF();
    /**
     * Finger spacing at pinch start; each move divides the new spacing by it to get the zoom
     * factor, so it must not be zero, and the double tap sets it to 1 so the distance passed
     * becomes the factor itself.
     */
    private float oldDist = 1f;
    private Matrix matrix = new Matrix();
    /**
     * Matrix at gesture start; drag and pinch moves rebuild matrix from this copy, so offsets are
     * measured from the start rather than added up event by event.
     */
    private Matrix savedMatrix = new Matrix();
    /**
     * When true, the next onDraw refits the image after drawing and clears this flag.
     */
    private boolean bForceResize = true;
    private boolean mSwipeEnable = true;

    // GETTER/SETTER
    protected final Boolean getForceResizeValue() {
        return bForceResize;
    }
    public void setForceResize(boolean b) {
        this.bForceResize = b;
    }
    public final boolean isSwipeEnable() { return mSwipeEnable; }
    public final void setSwipeEnable(boolean enable) {
        this.mSwipeEnable = enable;
    }

    /**
     * True while the image sits at its fitted scale: drags are then frozen, swipes and clicks are
     * reported, and a double tap zooms in instead of resetting.
     */
    private boolean mFullScreen = true;

    public final boolean isFullScreen() {
        return mFullScreen;
    }

    // INITIALIZATION

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttr(context, attrs, defStyle);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttr(context, attrs, 0);
        init(context);
    }

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    GestureDetector gestureDetector;

    /**
     * The MATRIX scale type makes the image matrix control drawing; listeners are attached only
     * when listenTouchEvents allows it, otherwise gestureDetector and mZoomListener stay null.
     */
    private void init(Context context) {
        setImageMatrix(matrix);
        setScaleType(ScaleType.MATRIX);

        if (mListenTouchEvents) {
            super.setClickable(true);
            mZoomListener = new OnTouchZoomListener(this);

            // A view keeps only one OnTouchListener, so the swipe/click listener and the zoom
            // listener are registered together through one combining listener.
            OnTouchMultipleListeners listeners = new OnTouchMultipleListeners();
            listeners.addListener(new OnTouchListener(this));
            listeners.addListener(mZoomListener);

            setOnTouchListener(listeners);
            gestureDetector = new GestureDetector(context, new GestureListener());
        }
    }

    /**
     * Reads listenTouchEvents from XML, keeping the true default when the attribute is absent; it
     * runs before init so the value decides whether listeners are attached, and the one-argument
     * constructor skips it.
     */
    private void initAttr(Context context, AttributeSet attrs, int defStyle) {
        if(context != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TouchImageView, defStyle, 0);
            mListenTouchEvents = a.getBoolean(R.styleable.TouchImageView_listenTouchEvents, mListenTouchEvents);
            a.recycle();
        }
    }

    /**
     * Every size change records the new size and refits at once.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setLayoutSize(w, h);
    }

    // logs the action and the pointers of a touch event
    private void dumpEvent(ANWWrapMotionEvent event) {
        // Indexed by the masked action code, so the names cover codes 0 to 9.
        final String names[] = {"DOWN", "UP", "MOVE", "CANCEL", "OUTSIDE", "POINTER_DOWN", "POINTER_UP", "7?", "8?", "9?"};
        final StringBuilder sb = new StringBuilder();
        final int action = event.getAction();
        final int actionCode = action & MotionEvent.ACTION_MASK;
        sb.append("event ACTION_").append(names[actionCode]);
        if (actionCode == MotionEvent.ACTION_POINTER_DOWN || actionCode == MotionEvent.ACTION_POINTER_UP) {
            // Shifting by 8 extracts the pointer index bits packed above the action code.
            sb.append("(pid ").append(action >> 8);
            sb.append(")");
        }
        sb.append("[");
        for (int i = 0; i < event.getPointerCount(); i++) {
            sb.append("#").append(i);
            sb.append("(pid ").append(event.getPointerId(i));
            sb.append(")=").append((int) event.getX(i));
            sb.append(",").append((int) event.getY(i));
            if (i + 1 < event.getPointerCount())
                sb.append(";");
        }
        sb.append("]");
        Log.d(TAG, sb.toString());
    }

    // TOUCH ZOOM

    private final class OnTouchZoomListener extends ZoomButtonsController {
        // PRIVATE

        private float ratioLimit = 1f;
        /**
         * Visible part of the view in image coordinates, taken at ACTION_DOWN and cleared on lift;
         * while null, drags are not clamped and ratioLimit stays 1.
         */
        private RectF screenPositions = null;
        /**
         * Image bounds in view coordinates at pinch start, the rectangle that calculateScale
         * scales around mid.
         */
        private RectF imagePositions = null;

        // CONSTRUCTOR

        public OnTouchZoomListener(View ownerView) {
            super(ownerView);
        }

        // PRIVATE METHOD

        private RectF getScreenPosition() {
            // XXX always use full view
            final RectF rect = new RectF(0, 0, getWidth(), getHeight());
            // Inverting the current matrix maps the view rectangle back into image pixels; at a
            // scale of 2 with no translation, a 1000x800 view becomes 0,0 to 500,400.
            final Matrix m = new Matrix();
            matrix.invert(m);
            m.mapRect(rect);

            return rect;
        }

        private RectF getImagePosition() {
            // XXX always use full view
            final RectF rect = new RectF(0, 0, imageWidth, imageHeight);
            matrix.mapRect(rect);

            return rect;
        }

        // return the clamped X/Y translation
        private float[] calculateTranslation(float x, float y) {
            // While the image is fitted, dragging is frozen by returning a zero offset.
            if (isFullScreen()) {
                return new float[] {0 , 0};
            } else {
                float move[] = new float[] {x, y};

                if (screenPositions != null) {
                    // A rightward or downward move is capped at the left or top of
                    // screenPositions. A leftward or upward move is capped at the right or bottom
                    // edge minus the image size. Limits are converted to screen pixels.
                    final float[] values = new float[9];
                    savedMatrix.getValues(values);
                    final float s = values[Matrix.MSCALE_X];
                    // With s = 2 and screenPositions.left = 50, 50 image pixels are hidden on the
                    // left, so a rightward drag of 150 is cut to 100, which brings the image's
                    // left edge to the view's left edge.
                    if (0 < x && move[0] > screenPositions.left * s) move[0] = screenPositions.left * s;
                    if (0 < y && move[1] > screenPositions.top * s) move[1] = screenPositions.top * s;

                    // With s = 2, imageWidth 800 and screenPositions.right 600, 200 image pixels
                    // lie off the right, so a leftward drag is limited to -400.
                    if (x < 0 && move[0] < (screenPositions.right - imageWidth) * s) move[0] = (screenPositions.right - imageWidth) * s;
                    if (y < 0 && move[1] < (screenPositions.bottom - imageHeight) * s) move[1] = (screenPositions.bottom - imageHeight) * s;
                }

                return move;
            }
        }

        /**
         * Returns null for finger spacing below 16 pixels, reusing mMaxZoomMultiplier as that
         * threshold; otherwise returns the factor followed by a correcting x and y translation. It
         * also sets mFullScreen, which is true only when the factor had to be raised to
         * ratioLimit.
         */
        private float[] calculateScale(float newDistance) {
            // ignore too small pinch distances
            if (newDistance < mMaxZoomMultiplier) {
                return null;
            }

            Log.d(TAG, "newDist=" + newDistance);
            // The factor is relative to the pinch start: fingers going from 200 to 300 pixels
            // apart give 1.5.
            float scale[] = new float[]{newDistance / oldDist, 0f, 0f};
            // Shrinking below ratioLimit is blocked; at that floor the image just fits the view,
            // so it counts as full screen.
            if (scale[0] < ratioLimit) {
                scale[0] = ratioLimit;
                mFullScreen = true;
            } else
                mFullScreen = false;

            // check screen boundaries
            final Matrix matrix = new Matrix();
            // This local matrix shadows the view's field, so the trial scale only tests bounds and
            // changes nothing that is drawn.
            matrix.postScale(scale[0], scale[0], mid.x, mid.y);
            final RectF imagePositions = new RectF(this.imagePositions);
            matrix.mapRect(imagePositions);

            // Edge gaps are closed by shifting the image back; when both opposite checks match,
            // the right or bottom correction wins because it runs second.
            if (imagePositions.left > 0)
                scale[1] = -imagePositions.left;
            if (imagePositions.top > 0)
                scale[2] = -imagePositions.top;
            if (imagePositions.right < getWidth())
                scale[1] = getWidth() - imagePositions.right;
            if (imagePositions.bottom < getHeight())
                scale[2] = getHeight() - imagePositions.bottom;

            // if screen is bigger than image
            if (imagePositions.width() < getWidth())
                scale[1] = (getWidth() - imagePositions.width()) / 2 - imagePositions.left;
            // An axis on which the scaled image is smaller than the view is centred instead: view
            // width 1000, scaled left 100 and width 600 give 200 - 100 = 100, which places the
            // image at 200 to 800.
            if (imagePositions.height() < getHeight())
                scale[2] = (getHeight() - imagePositions.height()) / 2 - imagePositions.top;

            return scale;
        }

        /**
         * Pixel distance between the first two pointers; callers must have at least two pointers
         * down.
         */
        private float spacing(ANWWrapMotionEvent event) {
            final float x = event.getX(0) - event.getX(1);
            final float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        }

        /**
         * Writes the centre between the first two pointers into point, which is the shared mid
         * object.
         */
        private void midPoint(PointF point, ANWWrapMotionEvent event) {
            final float x = event.getX(0) + event.getX(1);
            final float y = event.getY(0) + event.getY(1);
            point.set(x / 2, y / 2);
        }

        // PUBLIC METHOD

        @Override
        public boolean onTouch(View v, MotionEvent rawEvent) {
            final ANWWrapMotionEvent event = ANWWrapMotionEvent.wrap(rawEvent);
            final int action = event.getAction();

            float[] value;

            // The masked action code matches pointer down and up events whatever finger index they
            // carry.
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:

                    // Snapshot taken before any move so that drags rebuild from it.
                    savedMatrix.set(matrix);
                    start.set(event.getX(), event.getY());
                    Log.d(TAG, "mode=DRAG");
                    screenPositions = getScreenPosition();
                    mode = MODE.DRAG;
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger starts a pinch only if it lands more than 10 pixels from the
                    // first; otherwise the mode is left as it was.
                    oldDist = spacing(event);

                    Log.d(TAG, "oldDist=" + oldDist);
                    if (oldDist > 10f) {
                        savedMatrix.set(matrix);
                        midPoint(mid, event);
                        imagePositions = getImagePosition();

                        // calculate ratioLimit to fit image in screen
                        ratioLimit = 1f;
                        // ratioLimit becomes the smaller view-to-image ratio in image coordinates,
                        // which is the relative factor that shrinks the current image just to fit:
                        // a 2000x1000 image at scale 1 in a 1000x800 view gives min(0.5, 0.8) =
                        // 0.5. Zero image sizes are skipped to avoid dividing by zero.
                        if (screenPositions != null) {
                            if (imageWidth != 0) ratioLimit = screenPositions.width() / imageWidth;
                            if (imageHeight != 0 && ratioLimit > screenPositions.height() / imageHeight)
                                ratioLimit = screenPositions.height() / imageHeight;
                        }

                        mode = MODE.ZOOM;
                        Log.d(TAG, "mode=ZOOM");
                    }

                    break;

                case MotionEvent.ACTION_UP:
                    // click detection
                    int xDiff = (int) Math.abs(event.getX() - start.x);
                    int yDiff = (int) Math.abs(event.getY() - start.y);
                    // A lift within 8 pixels of the down point on both axes counts as a click;
                    // there is no break, so this case falls through to reset the gesture state.
                    if (xDiff < 8 && yDiff < 8) performClick();

                case MotionEvent.ACTION_POINTER_UP:

                    // After any lift the mode is NONE, so a finger still down moves nothing until
                    // a new first-finger down.
                    mode = MODE.NONE;
                    screenPositions = null;
                    imagePositions = null;
                    Log.d(TAG, "mode=NONE");

                    break;

                case MotionEvent.ACTION_MOVE:
                    if (mode == MODE.DRAG) {
                        // The offset from the start point is clamped and then applied to the saved
                        // matrix.
                        value = calculateTranslation(event.getX() - start.x, event.getY() - start.y);
                        matrix.set(savedMatrix);
                        matrix.postTranslate(value[0], value[1]);
                        onMove();
                    } else if (mode == MODE.ZOOM) {
                        float newDistance = spacing(event);
                        value = calculateScale(newDistance);
                        // A rejected step leaves matrix at its last accepted value instead of
                        // clamping it to the limit; onZoom still runs either way.
                        if (value != null && isZoomOk(newDistance)) {
                            matrix.set(savedMatrix);
                            matrix.postScale(value[0], value[0], mid.x, mid.y);
                            if (value[1] != 0 || value[2] != 0)
                                matrix.postTranslate(value[1], value[2]);
                        }
                        onZoom();
                    }

                    break;
            }

            // Applied after every event, even one that changed nothing, so onMatrixChange fires
            // each time; returning true consumes the event.
            setImageMatrix(matrix);
            return true;
        }

        /**
         * Caps zoom-in at 16 times the fit factor: with ratioLimit 0.5, the largest factor from
         * pinch start is 8.
         */
        private boolean isZoomOk(float newDistance) {
            float factor = (newDistance / oldDist);
            return (factor <= (ratioLimit * mMaxZoomMultiplier));
        }

    }

    /**
     * Empty hooks for subclasses: onZoom runs after each pinch move or double tap that zooms in,
     * and onMove after each drag step.
     */
    public void onZoom() {
    }

    public void onMove() {
    }

    /**
     * onSwipe receives the reported direction; onClick runs on a full-screen lift that was not a
     * swipe.
     */
    public void onSwipe(DIRECTION direction) {
    }

    public void onClick() {
    }

    /**
     * Passes events to gestureDetector for double taps and, while the image is fitted, turns a
     * finished one-finger touch into a swipe or a click.
     */
    private final class OnTouchListener implements View.OnTouchListener {
        float downX = 0;
        float downY = 0;
        boolean moved = false;
        /**
         * A swipe must cover more than a tenth of the view width, and SLOPE_DIVIDER limits
         * vertical drift to a third of the horizontal distance.
         */
        final static int THRESHOLD_DIVIDER = 10;
        final static int SLOPE_DIVIDER = 3;

        public OnTouchListener(View view) {

        }

        @SuppressLint("SwitchIntDef")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Events the detector reports as handled, such as a double tap, skip swipe and click
            // handling.
            if(gestureDetector.onTouchEvent(event)) {
                return true;
            }

            // The action is not masked, so events that carry a pointer index match no case.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    moved = false;
                    downX = event.getX();
                    downY = event.getY();
                    break;

                case MotionEvent.ACTION_MOVE:
                    moved = true;
                    break;

                case MotionEvent.ACTION_UP:
                    // Swipes and clicks are reported only when swiping is enabled and the image is
                    // fitted; a zoomed image ignores the lift here.
                    if (isSwipeEnable() && isFullScreen()) {
                        boolean swiped = false;

                        // Any MOVE event sets moved, however small it is, so jitter still goes
                        // through the distance checks and ends as a click if they fail.
                        if (moved) {
                            int threshold = getWidth() / THRESHOLD_DIVIDER;
                            if (downX + threshold < event.getX()) {
                                // A width of 1080 gives a threshold of 108; a finger going from x
                                // 100 to 300 passes, the slope is 200 / 3 = 66, and the lift y
                                // must lie strictly within 66 of downY.
                                int slope = (int) (event.getX() - downX) / SLOPE_DIVIDER;
                                if (downY - slope < event.getY() && event.getY() < (downY + slope)) {
                                    Log.v(TAG, "SWIPE TO LEFT");
                                    // A finger moving right is reported as LEFT, and one moving
                                    // left as RIGHT.
                                    onSwipe(DIRECTION.LEFT);
                                    swiped = true;
                                }
                            } else if (downX - threshold > event.getX()) {
                                int slope = (int) (downX - event.getX()) / SLOPE_DIVIDER;
                                if (downY - slope < event.getY() && event.getY() < (downY + slope)) {
                                    Log.v(TAG, "SWIPE TO RIGHT");
                                    onSwipe(DIRECTION.RIGHT);
                                    swiped = true;
                                }
                            }
                        }

                        // Any lift that was not a swipe, including a short or too slanted move,
                        // reports a click.
                        if (!swiped) {
                            Log.v(TAG, "CLICK");
                            onClick();
                        }

                        downX = 0;
                        downY = 0;
                    }
                    break;
            }
            return true;
        }
    }

    /**
     * onDown returns false, so a plain first down is not reported as handled and still reaches the
     * swipe code.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            float x = e.getX();
            float y = e.getY();

            Log.d("Double Tap", "Tapped at: (" + x + "," + y + ")");

            // A double tap on a zoomed image refits it.
            if(!isFullScreen()) {
                fitToScreen();
            } else {
                // With oldDist 1 and a distance of 16, calculateScale yields a factor of 16 around
                // the tap point; the factor is floored at ratioLimit but not checked by isZoomOk.
                oldDist = 1f;
                mid.x = x;
                mid.y = y;

                // Refreshed here because imagePositions is null outside a pinch.
                mZoomListener.imagePositions = mZoomListener.getImagePosition();

                float[] value = mZoomListener.calculateScale(mMaxZoomMultiplier);

                if (value != null) {
                    // Scales the current matrix rather than savedMatrix, around the same point
                    // used for the bounds check, so the correction matches.
                    matrix.postScale(value[0], value[0], x, y);
                    if (value[1] != 0 || value[2] != 0)
                        matrix.postTranslate(value[1], value[2]);

                    mFullScreen = false;
                }

                onZoom();
            }
            return true;
        }
    }

    // PRIVATE METHOD
    @Override
    protected void onDraw(Canvas canvas) {
        // The view growing beyond the recorded layout size triggers a refit, but shrinking does
        // not; errors are logged rather than thrown.
        try {
            if (this.getWidth() > layoutWidth) {
                layoutWidth = this.getWidth();
                bForceResize = true;
            }

            if (this.getHeight() > layoutHeight) {
                layoutHeight = this.getHeight();
                bForceResize = true;
            }

            // The refit runs after drawing, so this frame still shows the old matrix.
            super.onDraw(canvas);

            if (bForceResize) {
                bForceResize = false;
                fitToScreen();
            }
        } catch (RuntimeException e) {
            Log.w(TAG, e);
        } catch(Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    /**
     * The only place imageWidth and imageHeight are set; a size change requests a refit on the
     * next draw, and a request already pending is never cleared here.
     */
    public void setImageSize(int w, int h) {
        Log.v(TAG, "Set picture size: " + w + "x" + h);
        final int oldW = imageWidth;
        final int oldH = imageHeight;
        imageWidth = w;
        imageHeight = h;

        if (!bForceResize)
            bForceResize = (oldW != imageWidth || oldH != imageHeight);
    }

    /**
     * Defers the reset to the next onDraw rather than refitting now.
     */
    protected void resetZoom() {
        bForceResize = true;
    }

    /**
     * Sets the layout size outright and refits at once; fitToScreen raises it again if it is below
     * the view size.
     */
    public void setLayoutSize(int w, int h) {
        layoutWidth = w;
        layoutHeight = h;
        fitToScreen();
    }

    /**
     * Returns null when there is no drawable or the drawable is not a BitmapDrawable.
     */
    public Bitmap getImageBitmap() {
        if (this.getDrawable() != null && this.getDrawable() instanceof BitmapDrawable)
            return ((BitmapDrawable) this.getDrawable()).getBitmap();

        return null;
    }

    /**
     * Exceptions from the base call are logged with their stack trace, not thrown.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap)
    {
        try {
            super.setImageBitmap(bitmap);
        }catch(Exception e) {
            Log.e(TAG, Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Every matrix change in this class passes through here, so onMatrixChange sees each one.
     */
    @Override
    public void setImageMatrix(Matrix matrix) {
        super.setImageMatrix(matrix);
        onMatrixChange(matrix);
    }

    protected void onMatrixChange(Matrix matrix) {
    }

    /**
     * Rebuilds matrix from scratch and marks the image full screen, even when the scale comes out
     * 0 and no matrix is set; with an unknown image size it returns before changing anything.
     */
    protected final void fitToScreen() {
        if (imageWidth <= 0 || imageHeight <= 0) {
            return;
        }

        // Layout sizes that are unset or below the view size are raised to it.
        if (layoutWidth == 0 || (layoutWidth  < getWidth()))
            layoutWidth = getWidth();

        if (layoutHeight == 0 || (layoutHeight  < getHeight()))
            layoutHeight = getHeight();

        final int width = layoutWidth;
        final int height = layoutHeight;
        final float scale = getScale(imageWidth, imageHeight);
        Log.v(TAG, "---FIT TO SCREEN----");
        Log.v(TAG, "Picture size: " + imageWidth + "x" + imageHeight);
        Log.v(TAG, "Layout size:  " + width + "x" + height);

        // A scale below 1 means the image is larger than the layout on its limiting axis; the
        // layout params then wrap one axis and match the parent on the other, otherwise both match
        // the parent.
        if (scale != 0) {
            ViewGroup.LayoutParams params;

            //--Wrap content to activity and center image
            if (scale < 1)
                setLayoutParams(getShareLayoutParams(isSlidePortrait(imageWidth, imageHeight)));
            //--fit to container and enable zoom with matrix only
            else {
                params = getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                setLayoutParams(params);
            }

            Log.v(TAG, "Scale:        " + scale + "x" + scale);

            // A new Matrix replaces the field; the listeners read the field through the view, so
            // they use it from the next event.
            matrix = new Matrix();
            matrix.postScale(scale, scale);

            final float translateX;
            final float translateY;
            // Centring: a 2000x1000 image in a 1080x1920 layout gets scale 0.54 and is drawn
            // 1080x540, so moveX is 0 and moveY is (1920 - 540) / 2 = 690.
            translateX = width  - scale * imageWidth ;
            translateY = height - scale * imageHeight;

            final float moveX = translateX / 2;
            final float moveY = translateY / 2;
            if (moveX != 0 || moveY != 0) {
                Log.d(TAG, "Translate:    " + moveX + "x" + moveY);
                matrix.postTranslate(moveX, moveY);
            }
            setImageMatrix(matrix);
        }

        mFullScreen = true;
    }

    /**
     * Yields the smaller of layoutWidth / width and layoutHeight / height, the scale that fits the
     * whole image inside the layout; on an exception it returns 0, which fitToScreen treats as no
     * fit.
     */
    private float getScale(float imagWidth, float imgHeight) {
        try {
            // portrait slides fit the layout width, landscape slides the layout height
            return (isSlidePortrait(imagWidth, imgHeight)) ?
                    layoutWidth / imagWidth :
                    layoutHeight / imgHeight;

        } catch(Exception e) {
            Log.e(TAG, Arrays.toString(e.getStackTrace()));
            return 0;
        }
    }

    /**
     * Portrait wraps the width and matches the height, and landscape does the reverse; returns
     * null on an exception.
     */
    private ViewGroup.LayoutParams getShareLayoutParams(boolean isSlidePortrait) {
        try {
            final ViewGroup.LayoutParams params = getLayoutParams();
            if (isSlidePortrait) {
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            return params;
        } catch(Exception e) {
            Log.e(TAG, Arrays.toString(e.getStackTrace()));
            return null;
        }
    }

    // true when the image width is the limiting dimension inside the layout
    private boolean isSlidePortrait(float imgWidth, float imgHeight) {
        // Float division: with a 1080x1920 layout and a 2000x1000 image, 1.92 >= 0.54 gives true.
        try {
            return ((layoutHeight / imgHeight) >= (layoutWidth / imgWidth));
        } catch(Exception e) {
            Log.e(TAG, Arrays.toString(e.getStackTrace()));
        }
        return false;
    }

}
