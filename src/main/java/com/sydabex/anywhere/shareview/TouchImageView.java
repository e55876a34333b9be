/*
 * Shows an image through a matrix so the user can pinch-zoom, drag, double-tap and swipe it, and
 * refits the image to the view whenever sizes change. Two touch listeners are added to
 * OnTouchMultipleListeners, which is installed as the view's touch listener: one feeds the gesture
 * detector and turns finger lifts into click or swipe callbacks, the other tracks one-finger drags
 * and two-finger pinches. They share matrix, savedMatrix (the snapshot taken when a gesture
 * starts), start, mid and oldDist, and drag and pinch steps rebuild matrix from the snapshot
 * rather than adding to it. fitToScreen resets to a centred whole-image fit and sets the
 * full-screen flag, which allows swipes and blocks dragging; a double-tap zoom or a pinch above
 * the fit limit clears it. Subclasses learn of changes through the empty hooks onClick, onSwipe,
 * onZoom, onMove and onMatrixChange.
 */
package com.sydabex.anywhere.shareview;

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
import android.widget.ImageView;
import android.widget.ZoomButtonsController;

import com.sydabex.anywhere.R;
import com.sydabex.common.activities.extensions.ANWWrapMotionEvent;

import java.util.Arrays;

/**
 * Extended class ImageView</br>
 * Adds zoom and move possibility
 */
public class TouchImageView extends AppCompatImageView
{
	private static final String TAG = "TouchImageView";
	private static final boolean isDebugMode = false;

	/**
	 * Used three ways: as the smallest finger spacing in pixels that calculateScale accepts, as
	 * the zoom factor a double tap applies, and, times ratioLimit, as the largest relative pinch
	 * factor isZoomOk allows.
	 */
	private final int mMaxZoomMultiplier = 16;

	private final class OnTouchListener implements View.OnTouchListener
	{

		/**
		 * Where the finger went down and whether any MOVE arrived since; DOWN resets them.
		 */
		private float downX = 0;
		private float downY = 0;
		private boolean hasMoved = false;

		public OnTouchListener(View view)
		{
			super();
		}


		@Override
		public boolean onTouch ( View view, MotionEvent event )
		{
			// Of GestureListener's callbacks only onDoubleTap returns true, so a double tap stops
			// here and never reaches the click or swipe logic.
			if ( gestureDetector.onTouchEvent( event ) ) {
				return true;
			}
			switch ( event.getAction() ) {
				case MotionEvent.ACTION_DOWN:
					hasMoved = false;
					downX = event.getX();
					downY = event.getY();
					break;
				case MotionEvent.ACTION_MOVE:
					hasMoved = true;
					break;
				case MotionEvent.ACTION_UP:
					// When the image is zoomed or swiping is disabled, the lift reports neither a
					// swipe nor a click.
					if ( !isSwipeEnable() || !isFullScreen() ) {
						break;
					}
					boolean eventOverflow = false;
					if ( hasMoved ) {
						// A swipe needs horizontal travel beyond a tenth of the view width.
						int deltaX = getWidth() / 10; // 10% part of screen width
						int deltaY;
						if ( downX + deltaX < event.getX() ) {
							// Vertical tolerance is a third of the horizontal travel, so steeper
							// strokes fall back to a click. Example: width 1000, down at
							// (200,500), up at (500,550): 550 > 300, deltaY is 100, and 550 lies
							// inside 400..600, so LEFT is reported.
							deltaY = (int) ( event.getX() - downX ) / 3; // Scale down tolerance

							if ( downY - deltaY < event.getY() && event.getY() < downY + deltaY ) {
								Log.v( TAG, "SWIPE TO LEFT" );
								onSwipe( DIRECTION.LEFT );
								eventOverflow = true;
							}
						} else if ( downX - deltaX > event.getX() ) {
							deltaY = (int) ( downX - event.getX() ) / 3;
							if ( downY - deltaY < event.getY() && event.getY() < downY + deltaY ) {
								Log.v( TAG, "SWIPE TO RIGHT" );
								onSwipe( DIRECTION.RIGHT );
								eventOverflow = true;
							}
						}
					}
					// Any lift that was not a swipe counts as a click, including a stroke that
					// moved but was too short or too steep.
					if ( !eventOverflow ) {
						Log.v( TAG, "CLICK" );
						onClick();
					}
					downX = 0;
					downY = 0;
					break;
				default:
					break;
			}
			return true;
		}

	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDown ( MotionEvent e )
		{
			//Need by class but do nothing
			return false;
		}

		@Override
		public boolean onDoubleTap ( MotionEvent e )
		{
			float curX = e.getX();
			float curY = e.getY();
			Log.d( "Double Tap", "Tapped at: (" + curX + "," + curY + ")" );
			// On a zoomed image a double tap restores the fitted view; on a fitted image it zooms
			// in by the maximum factor around the tap point.
			if ( !isFullScreen() ) {
				fitToScreen();
			} else {
				// calculateScale divides by oldDist, so setting it to 1 and passing the multiplier
				// yields a factor of exactly 16; imagePositions must be refreshed first because
				// calculateScale maps it to work out the recentring shift.
				oldDist = 1f;
				mid.x = curX;
				mid.y = curY;
				mZoomListener.imagePositions = mZoomListener.getImagePosition();
				float vect[] = mZoomListener.calculateScale( mMaxZoomMultiplier );
				if ( vect != null ) {
					// Applied onto the current matrix, not savedMatrix, so the factor multiplies
					// the fitted scale.
					matrix.postScale( vect[0], vect[0], curX, curY );
					//Center image
					if ( vect[1] != 0 || vect[2] != 0 ) {
						matrix.postTranslate( vect[1], vect[2] );
					}
					// Clearing the flag stops swipes and lets dragging work.
					mFullScreen = false;
				}
				onZoom();
			}
			return true;
		}
	}

	/**
	 * Controller zoom view
	 */
	private final class OnTouchZoomListener extends ZoomButtonsController
	{
		//Limitation by ratio 1:1 for default
		private float	 ratioLimit = 1.0f;

		//Picture limits
		private RectF screenPositions = null;
		/**
		 * screenPositions is the view rectangle in image coordinates, captured on first-finger
		 * down; imagePositions is the image rectangle in view coordinates, captured when a second
		 * finger lands or on a double tap. Any finger lift clears both.
		 */
		private RectF imagePositions = null;

		public OnTouchZoomListener ( View view )
		{
			super( view );
		}

		//Visible screen area mapped into picture coordinates
		private RectF getScreenPosition()
		{
			// Maps the view bounds through the inverse matrix, giving the visible part of the
			// image; scale 2 with no offset on a 1000-wide view yields left 0, right 500.
			RectF r = new RectF( 0, 0, getWidth(), getHeight() );
			Matrix m1 = new Matrix();
			matrix.invert( m1 );
			m1.mapRect( r );
			return r;
		}

		//Borders of picture
		private RectF getImagePosition()
		{
			// Forward mapping gives where the image edges lie on screen; while imageWidth or
			// imageHeight is 0 the rectangle has no area.
			RectF r = new RectF( 0, 0, imageWidth, imageHeight );
			matrix.mapRect( r );
			return r;
		}

		/**
		 * For scaled image calculate x,y translate.
		 * Clip in visible zone
		 * @param rX x offset
		 * @param rY y offset
		 * @return clipped x,y translation
		 */
		private float[] calculateTranslation( float rX, float rY )
		{
			// A fitted image cannot be dragged.
			if ( isFullScreen() ) {
				return new float[] { 0, 0 };
			}

			float[] result = new float[] { rX, rY };

			if ( screenPositions != null ) {
				float[] values = new float[9];
				savedMatrix.getValues( values );
				// screenPositions is in image units, so multiplying by the snapshot's x scale
				// turns the hidden margins into screen pixels; the y limits reuse the same factor.
				float s = values[Matrix.MSCALE_X];
				// Clamps so an image edge never moves inside the view edge. Example: scale 2,
				// imageWidth 500, visible image x from 100 to 350: dragging +300 clamps to 100*2 =
				// 200, and dragging -400 clamps to (350-500)*2 = -300.
				if ( 0 < rX && result[0] > screenPositions.left * s ) {
					result[0] = screenPositions.left * s;
				}
				if ( 0 < rY && result[1] > screenPositions.top * s ) {
					result[1] = screenPositions.top * s;
				}

				if ( rX < 0 && result[0] < ( screenPositions.right - imageWidth ) * s ) {
					result[0] = ( screenPositions.right - imageWidth ) * s;
				}
				if ( rY < 0 && result[1] < ( screenPositions.bottom - imageHeight ) * s ) {
					result[1] = ( screenPositions.bottom - imageHeight ) * s;
				}
			}
			return result;
		}

		/**
		 * Calculate scale for picture on screen
		 * @param newDist current distance between the fingers
		 * @return scale and x,y translation, or null if the distance is too small
		 */
		private float[] calculateScale(final float newDist)
		{
			// Spacings under 16 pixels give null and leave the matrix unchanged; callers must
			// check for it.
			if ( newDist < mMaxZoomMultiplier ) {
				return null;
			}
			// The factor is relative to savedMatrix: spacing now over spacing when the second
			// finger landed.
			Log.d( TAG, "newDist=" + newDist );
			//Default scale
			float[] result = new float[] { newDist / oldDist, 0, 0 };
			//Limit scale by ratio
			if ( result[0] < ratioLimit ) {
				// Below ratioLimit the image would be smaller than the view on both axes, so the
				// factor is held there and the state counts as fitted again.
				result[0] = ratioLimit;
				mFullScreen = true;
			} else {
				mFullScreen = false;
			}

			//Calculate new translation
			Matrix m1 = new Matrix();
			// Scales the pinch-start image bounds around the pinch midpoint to predict where the
			// edges land, then picks a shift that closes gaps; later checks override earlier ones
			// on the same axis.
			m1.postScale( result[0], result[0], mid.x, mid.y );
			RectF r = new RectF( imagePositions );
			m1.mapRect( r );

			if ( r.left > 0 ) {
				result[1] = -r.left;
			}
			if ( r.top > 0 ) {
				result[2] = -r.top;
			}
			if ( r.right < getWidth() ) {
				result[1] = getWidth() - r.right;
			}
			if ( r.bottom < getHeight() ) {
				result[2] = getHeight() - r.bottom;
			}
			//Center image if it less than screen
			if ( r.width() < getWidth() ) {
				// Example: view width 1000, scaled bounds 100..800 give -100, then +200 for the
				// right gap, then centring (1000-700)/2-100 = 50, which moves the image to
				// 150..850.
				result[1] = (getWidth() - r.width()) / 2 - r.left;
			}
			if ( r.height() < getHeight() ) {
				result[2] = (getHeight() - r.height()) / 2 - r.top;
			}
			return result;
		}

		/**
		 * Determine the space between the first two fingers
		 */
		private float spacing ( ANWWrapMotionEvent event )
		{
			// Reads pointer indices 0 and 1, so the event must carry at least two pointers.
			float x = event.getX( 0 ) - event.getX( 1 );
			float y = event.getY( 0 ) - event.getY( 1 );
			return (float) Math.sqrt( x * x + y * y );
		}

		/**
		 * Calculate the mid point of the first two fingers
		 */
		private void midPoint ( PointF point, ANWWrapMotionEvent event )
		{
			float x = event.getX( 0 ) + event.getX( 1 );
			float y = event.getY( 0 ) + event.getY( 1 );
			point.set( x / 2, y / 2 );
		}

		/**
		 * Primary event
		 */
		@Override
		public boolean onTouch ( View view, MotionEvent event )
		{
			ANWWrapMotionEvent wrapEv = ANWWrapMotionEvent.wrap( event );

			// Masking strips the pointer index from multi-touch action codes.
			switch ( wrapEv.getAction() & MotionEvent.ACTION_MASK ) {
				case MotionEvent.ACTION_DOWN: //When single finger down
				{
					// Snapshot the matrix and touch point so each MOVE computes the total offset
					// from here.
					savedMatrix.set( matrix );
					start.set( wrapEv.getX(), wrapEv.getY() );
					Log.d( TAG, "mode=DRAG" );
					screenPositions = getScreenPosition();
					mode = MODE.DRAG;
					break;
				}
				//When releasing
				case MotionEvent.ACTION_UP:
				{
					// A lift within 8 pixels of the down point on both axes is a tap and calls
					// performClick; either way it falls through to end the gesture.
					int xDiff = (int) Math.abs( wrapEv.getX() - start.x );
					int yDiff = (int) Math.abs( wrapEv.getY() - start.y );
					//Click for single tap
					if ( xDiff < 8 && yDiff < 8 ) {
						performClick();
					}
				}
				// falls through
				case MotionEvent.ACTION_POINTER_UP:
				{
					// Lifting any finger ends the gesture, so a pinch does not turn into a drag
					// when one of two fingers leaves; a new first-finger down is needed.
					mode = MODE.NONE;
					screenPositions = null;
					imagePositions = null;
					Log.d( TAG, "mode=NONE" );
					break;
				}
				case MotionEvent.ACTION_POINTER_DOWN:
				{
					oldDist = spacing( wrapEv );
					Log.d( TAG, "oldDist=" + oldDist );
					// Fingers closer than 10 pixels do not start a pinch, and mode stays as it
					// was.
					if ( oldDist > 10f ) {
						savedMatrix.set( matrix );
						midPoint( mid, wrapEv );

						//Calculate ratio for limit scale
						imagePositions = getImagePosition();

						// screenPositions.width() is the view width in image units, so dividing by
						// imageWidth gives the factor at which the image width equals the view
						// width; the smaller axis factor lets the whole image fit. Example: view
						// 1000x2000 at scale 4 sees 250x500 image units; a 500x500 image gives 0.5
						// and 1.0, so ratioLimit is 0.5.
						ratioLimit = 1f;
						if ( screenPositions != null ) {
							if ( imageWidth != 0 )
								ratioLimit = screenPositions.width() / imageWidth;

							if ( imageHeight != 0 ) {
								if ( ratioLimit > screenPositions.height() / imageHeight ) {
									ratioLimit = screenPositions.height() / imageHeight;
								}
							}
						}
						mode = MODE.ZOOM;
						Log.d( TAG, "mode=ZOOM" );
					}
					break;
				}
				case MotionEvent.ACTION_MOVE:
				{
					float vect[];
					//Single touch
					if ( mode == MODE.DRAG ) {
						// The move is total displacement since the down, applied to the snapshot,
						// so offsets are not compounded across MOVE events.
						vect = calculateTranslation(
								wrapEv.getX() - start.x,
								wrapEv.getY() - start.y
						);

						//Move
						matrix.set( savedMatrix );
						matrix.postTranslate( vect[0], vect[1] );

						onMove();
					} else if ( mode == MODE.ZOOM ) {
						//Zoom operation
						float newDist = spacing( wrapEv );
						vect = calculateScale( newDist );
						// Pinches past ratioLimit times 16 are dropped and the last accepted
						// matrix stays; onZoom fires regardless.
						if ( vect != null && isZoomOk( newDist ) ) {
							matrix.set( savedMatrix );
							matrix.postScale( vect[0], vect[0], mid.x, mid.y );
							if ( vect[1] != 0 || vect[2] != 0 ) {
								matrix.postTranslate( vect[1], vect[2] );
							}
						}
						onZoom();
					}
					break;
				}
			}
			// Every event, even one that changes nothing, pushes matrix to the view and so reaches
			// onMatrixChange.
			setImageMatrix( matrix );
			return true;
		}

		private boolean isZoomOk ( float newDist )
		{
			// Example: ratioLimit 0.5 caps the relative factor at 8, which is 16 times the
			// fit-to-view scale.
			if ( newDist / oldDist > ratioLimit * mMaxZoomMultiplier ) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Created in init only when touch events are listened to; the double-tap handler reuses its
	 * helpers.
	 */
	private OnTouchZoomListener	 mZoomListener;

	/**
	 * Notify on touch
	 */
	public void onClick()
	{
	}

	/**
	 * Swipe direction
	 */
	public enum DIRECTION
	{
		/**
		 * LEFT is reported when the finger travels toward larger x, RIGHT toward smaller x.
		 */
		LEFT,
		RIGHT
	}

	/**
	 * Empty hook, called on a qualifying lift while the image is fitted and swipes are enabled.
	 */
	public void onSwipe ( DIRECTION side )
	{
	}

	/**
	 * Notify on any zoom changes
	 */
	public void onZoom()
	{
	}

	/**
	 * Notify on any move changes
	 */
	public void onMove()
	{
	}


	//Basic zoom mode
	private enum MODE
	{
		/**
		 * NONE between gestures, DRAG after the first finger lands, ZOOM once a second finger
		 * lands at least 10 pixels away.
		 */
		NONE,
		DRAG,
		ZOOM
	}

	/**
	 * Empty hook called from setImageMatrix with every matrix pushed to the view, fitToScreen's
	 * included.
	 */
	protected void onMatrixChange ( Matrix matrix )
	{

	}

	//Main variable
	private MODE mode = MODE.NONE;
	/**
	 * matrix is what the view shows; savedMatrix is the gesture-start snapshot that drag and pinch
	 * steps rebuild from. fitToScreen replaces matrix with a new object.
	 */
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();

	//Do you just want to view the picture without moving it?
	private boolean mListenTouchEvents = true;

	//Image size
	private int imageWidth = 0;
	/**
	 * Set only through setImageSize, not from the drawable; while either is 0 fitToScreen does
	 * nothing.
	 */
	private int imageHeight = 0;

	//Default layout size
	private int layoutWidth = 0;
	/**
	 * Draw and fit only ever grow these, but setLayoutSize can lower them.
	 */
	private int layoutHeight = 0;

	//Images have remembered valus for fing coordinates
	private PointF	start = new PointF();
	/**
	 * start is the first-finger down point, mid the pinch centre, oldDist the finger spacing at
	 * pinch start that factors are measured against.
	 */
	private PointF	mid = new PointF();
	private float	oldDist = 1f;

	//Force picture and layout for fitting to each other
	private boolean bForceResize = true;

	protected final Boolean getForceResizeValue()
	{
		return bForceResize;
	}

	/**
	 * True makes the next onDraw refit the image; false cancels a pending refit.
	 */
	public void setForceResize ( boolean isForce )
	{
		this.bForceResize = isForce;
	}

	//Swipe detection enabled
	private boolean mSwipeEnable = true;

	public final boolean isSwipeEnable()
	{
		return mSwipeEnable;
	}

	public final void setSwipeEnable ( boolean value )
	{
		mSwipeEnable = value;
	}

	//Double tap switches between fullscreen and zoomed modes
	private boolean mFullScreen = true;

	/**
	 * True after every fitToScreen and after a pinch held at ratioLimit; false after a double-tap
	 * zoom or a larger pinch.
	 */
	public final boolean isFullScreen()
	{
		return mFullScreen;
	}

	public TouchImageView ( final Context context )
	{
		super( context );
		// No attributes here, so touch handling stays on by default.
		init( context );
	}

	public TouchImageView ( final Context context, final AttributeSet attrs )
	{
		super( context, attrs );
		// Attributes must be read before init, which decides from mListenTouchEvents whether any
		// touch listener is installed.
		initAttr( context, attrs, 0 );
		init( context );
	}

	public TouchImageView ( final Context context, final AttributeSet attrs, final int defStyle )
	{
		super( context, attrs, defStyle );
		initAttr( context, attrs, defStyle );
		init( context );
	}

	/**
	 * Stays null when touch events are off.
	 */
	GestureDetector gestureDetector;

	/**
	 * Init touch listeners
	 */
	private void init ( Context context )
	{
		this.setImageMatrix( matrix );
		setScaleType( ImageView.ScaleType.MATRIX );
		// With touch disabled the image is still matrix-scaled, but no listeners exist.
		if ( mListenTouchEvents ) {
			super.setClickable( true );
			mZoomListener = new OnTouchZoomListener( this );
			OnTouchMultipleListeners multipleListeners = new OnTouchMultipleListeners();
			// The swipe and click listener is added before the zoom listener.
			multipleListeners.addListener( new OnTouchListener( this ) );
			multipleListeners.addListener( mZoomListener );
			this.setOnTouchListener( multipleListeners );
			gestureDetector = new GestureDetector( context, new GestureListener() );
		}
	}

	private void initAttr ( Context context, final AttributeSet attrs, final int defStyle )
	{
		if ( context != null ) {
			TypedArray attributes = context.obtainStyledAttributes(
					attrs,
					R.styleable.TouchImageView,
					defStyle,
					0
			);
			mListenTouchEvents =
					attributes.getBoolean(
							R.styleable.TouchImageView_listenTouchEvents,
							true
					);
			attributes.recycle();
		}
	}

	//Layout size follows view size
	@Override
	protected void onSizeChanged ( int w, int h, int oldw, int oldh )
	{
		super.onSizeChanged( w, h, oldw, oldh );
		// Each size change refits immediately.
		setLayoutSize( w, h );
	}

	//Trace touch event
	private void dumpEvent ( ANWWrapMotionEvent event )
	{
		String names[] = { "DOWN", "UP", "MOVE", "CANCEL", "OUTSIDE", "POINTER_DOWN", "POINTER_UP", "7?", "8?", "9?" };
		StringBuilder sb = new StringBuilder();
		int action = event.getAction();
		int actionCode = action & MotionEvent.ACTION_MASK;
		// names is indexed by the masked action code.
		sb.append( "event ACTION_" ).append( names[actionCode] );
		if ( actionCode == MotionEvent.ACTION_POINTER_DOWN
				|| actionCode == MotionEvent.ACTION_POINTER_UP ) {
			// Shifting by the pointer id shift extracts the pointer index from the action.
			sb.append( "(pid " ).append( action >> MotionEvent.ACTION_POINTER_ID_SHIFT );
			sb.append( ")" );
		}
		sb.append( "[" );
		for ( int i = 0; i < event.getPointerCount(); i++ ) {
			sb.append( "#" ).append( i );
			sb.append( "(pid " ).append( event.getPointerId( i ) );
			sb.append( ")=" ).append( (int) event.getX( i ) );
			sb.append( "," ).append( (int) event.getY( i ) );
			if ( i + 1 < event.getPointerCount() )
				sb.append( ";" );
		}
		sb.append( "]" );
		Log.d( TAG, sb.toString() );
	}

	/**
	 * This listener check on every draw, if image size
	 * smaller or greater then current layout size
	 * and automaticly resize picture size to best fit
	 */
	@Override
	protected void onDraw ( Canvas canvas )
	{
		try {
			// A view larger than the known layout marks a refit.
			if ( getWidth() > layoutWidth ) {
				layoutWidth = getWidth();
				bForceResize = true;
			}

			if ( getHeight() > layoutHeight ) {
				layoutHeight = getHeight();
				bForceResize = true;
			}

			super.onDraw( canvas );

			// The refit runs after this frame has drawn with the old matrix.
			if ( bForceResize ) {
				bForceResize = false;
				fitToScreen();
			}

		} catch ( RuntimeException ex ) {
			// Exceptions during draw and refit are logged rather than propagated.
			Log.w( TAG, ex );
		} catch ( Exception e ) {
			Log.e( TAG, "" + e );
		}
	}

	/**
	 * Set sizes of the picture
	 * @param _picWidth picture width
	 * @param _picHeight picture height
	 */
	public void setImageSize ( int _picWidth, int _picHeight )
	{
		Log.v( TAG, "Set picture size: " + _picWidth + "x" + _picHeight );
		int old_width = imageWidth, old_height = imageHeight;
		imageWidth = _picWidth;
		imageHeight = _picHeight;
		// A pending refit is kept; otherwise one is requested only when the size differs.
		if ( !bForceResize ) {
			bForceResize = old_width != imageWidth || old_height != imageHeight;
		}
	}

	/**
	 * Forces the picture to be fitted again on next draw
	 */
	protected void resetZoom()
	{
		bForceResize = true;
	}

	/**
	 * Set new size of parent layout
	 */
	public void setLayoutSize ( int layoutWidth, int layoutHeight )
	{
		this.layoutWidth = layoutWidth;
		this.layoutHeight = layoutHeight;
		fitToScreen();
	}

	//Bitmap of the current drawable, or null
	public Bitmap getImageBitmap()
	{
		// Null when there is no drawable or it is not a BitmapDrawable.
		if ( this.getDrawable() != null && this.getDrawable() instanceof BitmapDrawable ) {
			BitmapDrawable drawable = (BitmapDrawable) this.getDrawable();
			return drawable.getBitmap();
		}
		return null;
	}

	@Override
	public void setImageBitmap ( Bitmap bm )
	{
		try {
			// Failures from the base class are logged, not thrown.
			super.setImageBitmap( bm );
		} catch ( Exception e ) {
			Log.e( TAG, Arrays.toString( e.getStackTrace() ) );
		}
	}

	@Override
	public void setImageMatrix ( Matrix matrix )
	{
		super.setImageMatrix( matrix );
		onMatrixChange( matrix );
	}

	//Main method for scale/fit image in current layout
	protected final void fitToScreen()
	{
		//Skip if size not set
		if ( imageWidth <= 0 || imageHeight <= 0 ) {
			return;
		}

		// Uses the current view size when no layout size is known or when the view has grown.
		if ( layoutWidth == 0 || getWidth() > layoutWidth ) {
			layoutWidth = getWidth();
		}
		if ( layoutHeight == 0 || getHeight() > layoutHeight ) {
			layoutHeight = getHeight();
		}
		int vWidth = layoutWidth;
		int vHeight = layoutHeight;

		float scale = getScale( imageWidth, imageHeight );

		Log.v( TAG, "---FIT TO SCREEN----" );
		Log.v( TAG, "Picture size: " + imageWidth + "x" + imageHeight );
		Log.v( TAG, "Layout size:  " + vWidth + "x" + vHeight );

		// A zero scale leaves matrix and layout untouched, yet the image still counts as fitted.
		if ( scale != 0 ) {
			if ( scale < 1 ) {
				// When the image is scaled down, the view wraps content on one axis and matches
				// its parent on the other, chosen by isSlidePortrait; otherwise it matches its
				// parent on both.
				setLayoutParams( getShareLayoutParams( isSlidePortrait( imageWidth, imageHeight ) ) );
			} else {
				ViewGroup.LayoutParams dp = this.getLayoutParams();
				dp.width = ViewGroup.LayoutParams.MATCH_PARENT;
				dp.height = ViewGroup.LayoutParams.MATCH_PARENT;
				setLayoutParams( dp );
			}
			Log.v( TAG, "Scale:        " + scale + "x" + scale );
			// A fresh matrix drops any zoom or drag, and the offsets centre the scaled image.
			// Example: layout 1000x2000 and image 500x500 give scale 2, x 0 and y (2000-1000)/2 =
			// 500.
			matrix = new Matrix();
			matrix.postScale( scale, scale );
			float x = (vWidth - imageWidth * scale);
			float y = (vHeight - imageHeight * scale);
			x /= 2;
			y /= 2;
			if ( x != 0 || y != 0 ) {
				Log.d( TAG, "Translate:    " + x + "x" + y );
				matrix.postTranslate( x, y );
			}
			setImageMatrix( matrix );
		}
		mFullScreen = true;
	}

	/**
	 * Returns scale of picture
	 * @param sWidth  source width
	 * @param sHeight source height
	 */
	private float getScale ( float sWidth, float sHeight )
	{
		float scale = 0;
		try {
			// Fits the limiting axis: when the height ratio is the larger, width decides, so the
			// whole image fits inside the layout.
			if ( isSlidePortrait( sWidth, sHeight ) ) {
				scale = layoutWidth / sWidth;
			} else {
				scale = layoutHeight / sHeight;
			}

		} catch ( Exception e ) {
			Log.e( TAG, Arrays.toString( e.getStackTrace() ) );
		}
		return scale;
	}

	/**
	 * Receive layout param fior attached view width|height
	 * @param isPortrait true for portrait picture
	 */
	private ViewGroup.LayoutParams getShareLayoutParams ( boolean isPortrait )
	{
		ViewGroup.LayoutParams result = null;
		try {
			ViewGroup.LayoutParams dp = this.getLayoutParams();
			// Changes the view's existing params object in place; when the view has no params the
			// NullPointerException is logged and null returned.
			if ( isPortrait ) {
				dp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				dp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			} else {
				dp.width = ViewGroup.LayoutParams.MATCH_PARENT;
				dp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
			result = dp;
		} catch ( Exception e ) {
			Log.e( TAG, Arrays.toString( e.getStackTrace() ) );
		}
		return result;
	}

	/**
	 * return true if image slide is vertical (portrait mode)
	 * @param sWidth  souirce width
	 * @param sHeight source height
	 */
	private boolean isSlidePortrait ( float sWidth, float sHeight )
	{
		try {
			// True when the layout is relatively taller than the image; layout 1000x2000 with
			// image 500x500 compares 4 >= 2.
			return (((float) layoutHeight) / sHeight >= ((float) layoutWidth) / sWidth);
		} catch ( Exception e ) {
			Log.e( TAG, Arrays.toString( e.getStackTrace() ) );
		}
		return false;
	}

}
