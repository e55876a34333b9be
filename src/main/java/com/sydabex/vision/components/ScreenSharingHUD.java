/*
 * Runs as a service that, during screen sharing, puts three overlay windows on screen: a
 * full-screen border that can turn finger strokes into a shared cursor trail, a control HUD docked
 * to one side, and a floating list of toast messages. onCreate adds the windows and wires every
 * listener; drags on the move tabs slide the HUD vertically or flip it to the other edge, and
 * clicks toggle cursor mode, stop sharing, or slide the HUD in and out. Sensor rotation,
 * configuration changes and the first layout all feed getNavigationBarGravity, and when the
 * navigation bar shares the HUD's edge, swapSide moves the HUD across. VisionToastController
 * callbacks and event-bus background events drive the toast window's content, touchability and
 * visibility.
 */
package com.sydabex.vision.components;

import android.animation.ValueAnimator;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.sydabex.common.components.fonts.FontManager;
import com.sydabex.common.tools.CompatUtils;
import com.sydabex.common.tools.ViewObserverHelper;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.R;
import com.sydabex.vision.activities.fragments.chat.WrapContentLinearLayoutManager;
import com.sydabex.vision.activities.fragments.toast.ToastAdapter;
import com.sydabex.vision.controllers.ScreenSharingController;
import com.sydabex.vision.controllers.VisionBackgroundController;
import com.sydabex.vision.controllers.VisionToastController;
import com.sydabex.vision.models.toast.VisionToastMessage;
import com.sydabex.vision.service.MainServiceController;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as its own touch, click and toast listener, so each callback tells its sources apart by
 * comparing the view against the stored fields.
 */
public class ScreenSharingHUD extends Service implements View.OnTouchListener, View.OnClickListener, VisionToastController.VisionToastControllerListener {
	private static final String TAG = "ScreenSharingHUD";
	private View mOverlayedFrame;
	/**
	 * Every control exists in a left and a right copy inside the HUD layout; setHUDVisibility
	 * shows only one copy, so each handler checks both.
	 */
	private View mCursorButtonLeft, mCursorIconLeft, mQuitButtonLeft, mQuitIconLeft, mCursorButtonRight, mCursorIconRight, mQuitButtonRight, mQuitIconRight;
	private View mMoveButtonLeft, mMoveButtonRight;
	private CursorLayout mBorder;
	private WindowManager wm;
	private ToastAdapterHUD mRecyclerListToastAdapter;
	/**
	 * Screen height in pixels, read in onCreate and again on an orientation change; it bounds the
	 * vertical drag in onTouch.
	 */
	private int mScreenHeight;
	private float mInitY;
	/**
	 * How far the HUD is pushed off its edge when hidden: the frame width minus both move tabs and
	 * 8 dp, set after the first layout.
	 */
	private int mHUDTranslationX;
	/**
	 * Last result of getNavigationBarGravity; drag-to-swap is allowed only while it is
	 * Gravity.NO_GRAVITY.
	 */
	private int mNavigationBarGravity;
	private OrientationEventListener mOrientationListener;

	/**
	 * Built in onCreate; the move-tab click posts it with a 5000 ms delay to slide the HUD back
	 * out.
	 */
	private Runnable mAutoHideRunnable;

	/**
	 * Tolerance in degrees around each reference angle; sensor readings inside a gap between bands
	 * change nothing.
	 */
	private static final int THRESHOLD = 40; //degrees
	/**
	 * Degree values that the sensor bands are centred on; the same constants are also used as the
	 * rotateTo value handed to getNavigationBarGravity.
	 */
	private static final int LANDSCAPE = 270;
	private static final int REVERSE_LANDSCAPE = 90;
	private static final int PORTRAIT = 0;
	private static final int REVERSE_PORTRAIT = 180;

	/**
	 * True while the HUD has been revealed by a click and a hide is scheduled.
	 */
	private boolean mAutoHide = false;
	/**
	 * Holds a Configuration orientation constant; -1 until onCreate reads the current
	 * configuration.
	 */
	private int mScreenOrientation = -1;
	private int mHUDside = Gravity.LEFT;
	/**
	 * Cleared on each ACTION_DOWN and set after a horizontal swap, so one drag gesture flips the
	 * side at most once.
	 */
	private boolean mIsSwapping = false;
	/**
	 * Last rotateTo value acted on; onOrientationChangedEvent reacts only when a new band differs
	 * from it.
	 */
	private int mLastRotatedTo = 0;

	private View mToastFrame;

	/**
	 * Returning null means the service can only be started, not bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		// The whole setup runs in one try block, so any failure is only logged and leaves the
		// service with whatever windows were already added.
		try {
			super.onCreate();
			this.wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

			// From Android O onward, overlays must use TYPE_APPLICATION_OVERLAY; older releases
			// use TYPE_PHONE for the border and toast and TYPE_SYSTEM_ALERT for the HUD.
			int overlayLayoutType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
					WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
			int hudLayoutType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
					WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			Point screenSize = new Point();
			wm.getDefaultDisplay().getSize(screenSize);
			this.mScreenHeight = screenSize.y;
			// Stored so later configuration changes and sensor bands can be compared against the
			// current orientation.
			this.mScreenOrientation = getResources().getConfiguration().orientation;

			LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
			this.mOverlayedFrame = inflater.inflate(R.layout.vision_screen_sharing_hud, null);

			// The border view draws the cursor trail; it is added first, so the HUD and toast
			// windows are stacked above it.
			this.mBorder = new CursorLayout(this);
			this.mBorder.setBackgroundResource(R.drawable.screensharing_border);

			// Starts FLAG_NOT_TOUCHABLE, so touches pass through to the apps below until cursor
			// mode clears the flag in onClick.
			WindowManager.LayoutParams mBorderParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT, overlayLayoutType,
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
							| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
							| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
			mBorderParams.x = 0;
			mBorderParams.y = 0;
			wm.addView(mBorder, mBorderParams);

			// FLAG_LAYOUT_NO_LIMITS lets a negative x push the HUD partly off screen when hidden;
			// FLAG_KEEP_SCREEN_ON holds the display awake while the HUD exists.
			int hudFlags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
					| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

			WindowManager.LayoutParams mLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT, hudLayoutType, hudFlags, PixelFormat.TRANSLUCENT);
			// Because of CENTER_VERTICAL, params.y is an offset from the vertical centre, which is
			// what the drag limit in onTouch assumes.
			mLayoutParams.gravity = this.mHUDside | Gravity.CENTER_VERTICAL;

			wm.addView(this.mOverlayedFrame, mLayoutParams);

			// CREATE THE FLOATING TOAST
			this.mToastFrame = createToastView(inflater);
			// The toast window also starts untouchable; onPostNewMessage makes it touchable only
			// when a message arrives while the app is in the background.
			WindowManager.LayoutParams mLayoutParamsToast = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT, overlayLayoutType,
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
							| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
			// Pinned to the top-left corner, with offsets of 5 dp and 10 dp converted through
			// CompatUtils.dp2px.
			mLayoutParamsToast.gravity = Gravity.TOP | Gravity.LEFT;
			mLayoutParamsToast.x = CompatUtils.dp2px(this, 5);
			mLayoutParamsToast.y = CompatUtils.dp2px(this, 10);
			wm.addView(this.mToastFrame, mLayoutParamsToast);
			// END OF CREATE TOAST

			setHUDVisibility();

			// These lookups must follow inflation; setHUDVisibility, called just before, already
			// depends on the same inflated frame.
			mCursorButtonLeft = this.mOverlayedFrame.findViewById(R.id.vision_screensharing_cursor_button_left);
			mCursorIconLeft = this.mOverlayedFrame.findViewById(R.id.vision_screensharing_cursor_icon_left);
			mMoveButtonLeft = this.mOverlayedFrame.findViewById(R.id.vision_screensharing_move_left);
			mQuitButtonLeft = this.mOverlayedFrame.findViewById(R.id.vision_screensharing_quit_left);
			mQuitIconLeft = this.mOverlayedFrame.findViewById(R.id.vision_screensharing_quit_icon_left);

			mCursorButtonRight = this.mOverlayedFrame.findViewById(R.id.vision_screensharing_cursor_button_right);
			mCursorIconRight = this.mOverlayedFrame.findViewById(R.id.vision_screensharing_cursor_icon_right);
			mMoveButtonRight = this.mOverlayedFrame.findViewById(R.id.vision_screensharing_move_right);
			mQuitButtonRight = this.mOverlayedFrame.findViewById(R.id.vision_screensharing_quit_right);
			mQuitIconRight = this.mOverlayedFrame.findViewById(R.id.vision_screensharing_quit_icon_right);

			// Move tabs get both a touch and a click listener: onTouch consumes ACTION_UP after a
			// drag, so the click only fires on a tap.
			mMoveButtonLeft.setOnTouchListener(this);
			mMoveButtonLeft.setOnClickListener(this);
			mCursorButtonLeft.setOnClickListener(this);
			mQuitButtonLeft.setOnClickListener(this);
			mCursorIconLeft.setOnClickListener(this);
			mQuitIconLeft.setOnClickListener(this);

			mMoveButtonRight.setOnTouchListener(this);
			mMoveButtonRight.setOnClickListener(this);
			mCursorButtonRight.setOnClickListener(this);
			mQuitButtonRight.setOnClickListener(this);
			mCursorIconRight.setOnClickListener(this);
			mQuitIconRight.setOnClickListener(this);
			// Touches reach the border only after cursor mode removes FLAG_NOT_TOUCHABLE from its
			// window.
			mBorder.setOnTouchListener(this);

			VisionToastController.getInstance().addListener(this);

			// Readings arrive at SENSOR_DELAY_UI rate in degrees, or as
			// OrientationEventListener.ORIENTATION_UNKNOWN (-1), which matches no band.
			mOrientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
				@Override
				public void onOrientationChanged(int orientation) {
					onOrientationChangedEvent(orientation);
				}
			};
			mOrientationListener.enable();

			// Clears mAutoHide after hiding, so the next move-tab click reveals the HUD again
			// instead of hiding it.
			mAutoHideRunnable = () -> {
				showHUD(false);
				this.mAutoHide = false;
			};

			// The callback reads measured widths, which are zero before the HUD has been laid out.
			ViewObserverHelper.execute(this.mOverlayedFrame, new ViewObserverHelper.ViewObserverCallback() {
				@Override
				public void execute() {
					// For example, a 300 px frame with two 40 px tabs and 8 dp at 16 px gives 204,
					// so x = -204 leaves only the tabs and 16 px showing.
					mHUDTranslationX = mOverlayedFrame.getWidth() - mMoveButtonLeft.getWidth() - mMoveButtonRight.getWidth() - CompatUtils.dp2px(getApplicationContext(), 8);

					WindowManager.LayoutParams params = (WindowManager.LayoutParams) mOverlayedFrame.getLayoutParams();
					params.x = -mHUDTranslationX;
					wm.updateViewLayout(mOverlayedFrame, params);
					// A negative x pushes the frame off its gravity edge for both LEFT and RIGHT
					// gravity, so the same value hides the HUD on either side.
					mIsSwapping = false;
					// The HUD starts on the left; if a side navigation bar is found on that edge,
					// the HUD is swapped to the right.
					mNavigationBarGravity = getNavigationBarGravity();

					if (mNavigationBarGravity == mHUDside) {
						swapSide();
					}
				}
			});

			// Registers for onEventReceived, which shows or hides the toast window as the app
			// moves to the background or foreground.
			MainServiceController.getInstance().registerToEventBus(this);
			FontManager.getInstance().applyFont(this.mOverlayedFrame, "DefaultFont");
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}

	/**
	 * Manages rotation
	 */
	private void onOrientationChangedEvent(int orientation) {
		// Starts from the last rotation, so a reading in a gap between bands, or -1, leaves
		// rotateTo unchanged and requestedScreenOrientation at -1.
		int rotateTo = this.mLastRotatedTo;
		int requestedScreenOrientation = -1;

		// Bands: 320 to 40 is PORTRAIT, 230 to 310 gives rotateTo 90, 140 to 220 gives 180, and 50
		// to 130 gives -90. For example, 250 maps to 90 with landscape requested.
		if ((orientation >= 360 - THRESHOLD && orientation < 360) || (orientation >= 0 && orientation <= THRESHOLD)) {
			rotateTo = PORTRAIT;
			requestedScreenOrientation = Configuration.ORIENTATION_PORTRAIT;
		} else if (orientation >= LANDSCAPE - THRESHOLD && orientation <= LANDSCAPE + THRESHOLD) {
			rotateTo = REVERSE_LANDSCAPE;
			requestedScreenOrientation = Configuration.ORIENTATION_LANDSCAPE;
		} else if (orientation >= REVERSE_PORTRAIT - THRESHOLD && orientation <= REVERSE_PORTRAIT + THRESHOLD) {
			rotateTo = REVERSE_PORTRAIT;
			requestedScreenOrientation = Configuration.ORIENTATION_PORTRAIT;
		} else if (orientation >= REVERSE_LANDSCAPE - THRESHOLD && orientation <= REVERSE_LANDSCAPE + THRESHOLD) {
			rotateTo = -REVERSE_LANDSCAPE;
			requestedScreenOrientation = Configuration.ORIENTATION_LANDSCAPE;
		}

		// Acts only once the configuration orientation agrees with the sensor band, so a tilt the
		// display has not followed yet is ignored.
		if (rotateTo != this.mLastRotatedTo && requestedScreenOrientation == this.mScreenOrientation) {
			VisionToastController.getInstance().addListener(this);
			this.mLastRotatedTo = rotateTo;
			int finalRotateTo = rotateTo;
			// Posted to the HUD's thread, and the new rotation is passed explicitly because
			// getResources and getRotation may not reflect it yet.
			this.mOverlayedFrame.post(() -> {
				mNavigationBarGravity = getNavigationBarGravity(finalRotateTo);
				if (mNavigationBarGravity == mHUDside) {
					swapSide();
				}
			});
		}
	}

	/**
	 * Creates the floating toast list
	 */
	private View createToastView(LayoutInflater inflater) {
		// Inflated with a null root, because the view becomes the root of its own overlay window.
		View view = inflater.inflate(R.layout.vision_toast_desktop, null, false);
		RecyclerView recycler_toast = view.findViewById(R.id.vision_toast_window__recycler_list_toast);
		recycler_toast.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		// The adapter is built on the controller's visible-message list, so the notify calls below
		// refresh views after the controller has changed that list.
		this.mRecyclerListToastAdapter = new ToastAdapterHUD(this, VisionToastController.getInstance().getListVisibleMessage());
		recycler_toast.setAdapter(this.mRecyclerListToastAdapter);
		recycler_toast.setHasFixedSize(false);
		// Swiping either way destructs the message; removing it from the list is left to
		// VisionToastController's onRemoveMessage callback.
		new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT) {

			@Override
			public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
				// Returning false turns off drag-to-reorder; only swipes act.
				return false;
			}

			@Override
			public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
				// Only holders of the ToastAdapter type carry a message to destruct; any other
				// holder is ignored.
				if (viewHolder instanceof ToastAdapter.ToastViewHolder) {
					((ToastAdapter.ToastViewHolder) viewHolder).getMessage().destruct();
				}
			}
		}).attachToRecyclerView(recycler_toast);
		return view;
	}

	@Override
	public boolean stopService(Intent name) {
		// Removes this service from VisionToastController before handing the request to the base
		// implementation.
		ANWDebug.log(TAG, "Stop Sharing service");
		VisionToastController.getInstance().removeListener(this);
		return super.stopService(name);
	}

	/**
	 * Hide/Show the HUD
	 */
	private void showHUD(boolean show) {
		// Does nothing after onDestroy has cleared the frame.
		if (this.mOverlayedFrame == null)
			return;
		if (show)
			translateLayout(this.mOverlayedFrame, 0);
		else
			translateLayout(this.mOverlayedFrame, -mHUDTranslationX);
	}

	/**
	 * Moves the given layout to that x pos
	 */
	private void translateLayout(View layout, int xPos) {
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) layout.getLayoutParams();
		// Animates from the current x to xPos over 500 ms, pushing every intermediate value into
		// the window layout.
		ValueAnimator animator = ValueAnimator.ofInt(params.x, xPos);
		animator.addUpdateListener(valueAnimator -> {
			params.x = (Integer) valueAnimator.getAnimatedValue();
			// The window may be removed by onDestroy while an animation runs, so each frame checks
			// the fields first.
			if (this.wm != null && this.mOverlayedFrame != null)
				wm.updateViewLayout(this.mOverlayedFrame, params);
		});
		animator.setDuration(500);
		animator.start();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
			// Every configuration change recentres the HUD vertically and resets mInitY, because
			// old offsets may fall outside the new screen height.
			mInitY = 0f;
			WindowManager.LayoutParams params = (WindowManager.LayoutParams) mOverlayedFrame.getLayoutParams();
			params.y = 0;
			wm.updateViewLayout(mOverlayedFrame, params);
			// The orientation fields are refreshed only on Lollipop or later, and only when the
			// orientation actually changed.
			if (newConfig.orientation != this.mScreenOrientation && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// Asks the sharing controller for a fresh key frame after the screen geometry
				// changes.
				ScreenSharingController.getInstance().requestKeyFrame();
				Point point = new Point();
				wm.getDefaultDisplay().getSize(point);
				// The new height feeds the drag limit in onTouch.
				this.mScreenHeight = point.y;
				this.mScreenOrientation = newConfig.orientation;
				VisionToastController.getInstance().addListener(this);
				// Posted so the navigation bar check runs after the rotation has reached the
				// display and resources.
				this.mOverlayedFrame.post(() -> {
					mNavigationBarGravity = getNavigationBarGravity();
					ANWDebug.log(TAG, "Navigation bar is " + mNavigationBarGravity + " - mHUDSide is " + mHUDside + " Orientation is " + mScreenOrientation);

					if (mNavigationBarGravity == mHUDside) {
						ANWDebug.log(TAG, "Swap HUD Side");
						swapSide();
					}
				});
			}

		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}

	@Override
	public void onDestroy() {
		try {
			super.onDestroy();
			// Windows are removed before the fields are cleared, so showHUD and translateLayout
			// callbacks that arrive later see null and return.
			VisionToastController.getInstance().removeListener(this);
			if (this.mOrientationListener != null) {
				this.mOrientationListener.disable();
				this.mOrientationListener = null;
			}
			// Each window is removed only if it was added, since a failed onCreate may have left
			// some of them null.
			if (this.mOverlayedFrame != null) {
				wm.removeView(this.mOverlayedFrame);
				this.mOverlayedFrame = null;
			}
			if (this.mBorder != null) {
				wm.removeView(this.mBorder);
				this.mBorder = null;
			}
			if (this.mToastFrame != null) {
				wm.removeView(this.mToastFrame);
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}

	private float mGetRawX, mGetRawY;
	private boolean moving;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try {
			// Move tabs and the border are the only views registered for touch; a touch on any
			// other view falls through and returns false.
			if (v == mMoveButtonLeft || v == mMoveButtonRight) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// mInitY is zero after a configuration reset, so the frame's screen y is
					// captured only on the first press afterwards.
					if (mInitY == 0) {
						int location[] = new int[2];
						this.mOverlayedFrame.getLocationOnScreen(location);
						mInitY = location[1];
					}
					mGetRawX = event.getRawX();
					mGetRawY = event.getRawY();
					mIsSwapping = false;
					moving = false;
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					WindowManager.LayoutParams params = (WindowManager.LayoutParams) mOverlayedFrame.getLayoutParams();
					int deltaX = (int) (event.getRawX() - mGetRawX);
					int deltaY = (int) (event.getRawY() - mGetRawY);
					// Returns before updating the reference point, so small vertical moves add up
					// until the total reaches 10 px; this also means a purely horizontal drag
					// never reaches the swap check.
					if (Math.abs(deltaY) < 10)
						return false;
					// A horizontal move of more than 100 px flips the HUD, but only without a side
					// navigation bar and only once per gesture.
					if (Math.abs(deltaX) > 100 && !mIsSwapping && mNavigationBarGravity == Gravity.NO_GRAVITY) {
						mIsSwapping = true;
						swapSide();
						return false;
					}
					// For example, a 1920 px screen and a 400 px frame give a limit of 760, so y
					// stays strictly between -760 and 760 and the frame stays fully on screen.
					int limit = (mScreenHeight / 2) - (this.mOverlayedFrame.getHeight() / 2);
					if (params.y + deltaY > -limit && params.y + deltaY < limit) {
						params.y += deltaY;
						wm.updateViewLayout(mOverlayedFrame, params);
					}
					// The reference moves even when the limit rejected the step, so dragging past
					// an edge does not build up a jump for later.
					mGetRawX = event.getRawX();
					mGetRawY = event.getRawY();
					this.moving = true;
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					// Consuming ACTION_UP after a drag stops the click listener from also toggling
					// the HUD; a plain tap returns false and becomes a click.
					if (this.moving)
						return true;
				}
			} else if (v == this.mBorder && this.mCursorVisible) {
				// Raw screen coordinates are used because the border window fills the screen from
				// 0,0.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					this.mBorder.showCursor(event.getRawX(), event.getRawY(), true);
				else if (event.getAction() == MotionEvent.ACTION_MOVE)
					this.mBorder.showCursor(event.getRawX(), event.getRawY(), false);
				else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
					this.mBorder.hideCursor();
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
		return false;
	}

	/**
	 * Switches side
	 */
	private void swapSide() {
		try {
			// Flips the side, swaps which half of the layout is shown, then reapplies gravity;
			// params.x is left as it was, so a hidden HUD stays hidden.
			this.mHUDside = (this.mHUDside == Gravity.LEFT) ? Gravity.RIGHT : Gravity.LEFT;
			setHUDVisibility();
			WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) this.mOverlayedFrame.getLayoutParams();
			layoutParams.gravity = this.mHUDside | Gravity.CENTER_VERTICAL;
			wm.updateViewLayout(this.mOverlayedFrame, layoutParams);
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}

	/**
	 * Switches layout as side
	 */
	private void setHUDVisibility() {
		// A HUD on the right shows the left-hand layout, and a HUD on the left shows the
		// right-hand one.
		View left = this.mOverlayedFrame.findViewById(R.id.vision_screen_sharing_hud_layout_left);
		View right = this.mOverlayedFrame.findViewById(R.id.vision_screen_sharing_hud_layout_right);

		if (this.mHUDside == Gravity.RIGHT) {
			left.setVisibility(View.VISIBLE);
			right.setVisibility(View.GONE);
		} else {
			left.setVisibility(View.GONE);
			right.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Toggled by the cursor buttons; while true, the border window is touchable and onTouch draws
	 * and forwards the cursor.
	 */
	boolean mCursorVisible = false;

	@Override
	public void onClick(View v) {
		// Both cursor buttons are cast to TextView, so those layout views must be TextViews.
		if (v == mCursorButtonLeft || v == mCursorIconLeft || v == mCursorButtonRight || v == mCursorIconRight) {
			WindowManager.LayoutParams params = (WindowManager.LayoutParams) this.mBorder.getLayoutParams();
			this.mCursorVisible = !this.mCursorVisible;
			if (this.mCursorVisible) {
				((TextView) mCursorButtonLeft).setText(getResources().getText(R.string.vision_screensharing_hud_hidecursor));
				((TextView) mCursorButtonRight).setText(getResources().getText(R.string.vision_screensharing_hud_hidecursor));
				// Clearing FLAG_NOT_TOUCHABLE makes the full-screen border take every touch not
				// caught by the HUD, so apps below get none while the cursor is shown.
				params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					ScreenSharingController.getInstance().hideCursor();
				((TextView) mCursorButtonLeft).setText(getResources().getText(R.string.vision_screensharing_hud_showcursor));
				((TextView) mCursorButtonRight).setText(getResources().getText(R.string.vision_screensharing_hud_showcursor));
				// Turning the cursor off also asks the sharing controller to hide it on Lollipop
				// or later, then lets touches pass through again.
				params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
			}
			wm.updateViewLayout(this.mBorder, params);
		} else if (v == mQuitButtonLeft || v == mQuitIconLeft || v == mQuitButtonRight || v == mQuitIconRight) {
			// On releases before Lollipop, the quit controls do nothing.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				ScreenSharingController.getInstance().stopSharing(true);
		} else if (v == mMoveButtonLeft || v == mMoveButtonRight) {
			// The first click reveals the HUD and schedules the auto-hide; a second click before
			// it fires hides the HUD at once and cancels the pending runnable.
			if (!mAutoHide) {
				showHUD(true);
				mAutoHide = true;
				this.mOverlayedFrame.postDelayed(mAutoHideRunnable, 5000);
			} else {
				showHUD(false);
				mAutoHide = false;
				this.mOverlayedFrame.removeCallbacks(mAutoHideRunnable);
			}
		}
	}

	private int getNavigationBarGravity() {
		return getNavigationBarGravity(null);
	}

	/**
	 * Get navigation bar position
	 *
	 * @return int- Gravity.NO_GRAVITY | Gravity.LEFT | Gravity.RIGHT
	 */
	private int getNavigationBarGravity(Integer currentScreenRotation) {
		// Results: NO_GRAVITY without a navigation bar or in portrait; RIGHT up to API 25;
		// otherwise RIGHT for rotation 90 and LEFT for every other landscape rotation.
		if (!hasNavBar()) {
			return Gravity.NO_GRAVITY;
		}

		// With a null argument the current configuration decides; with a rotation, PORTRAIT (0)
		// and REVERSE_PORTRAIT (180) both mean a bottom bar.
		if ((currentScreenRotation == null && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				|| (currentScreenRotation != null && (currentScreenRotation == PORTRAIT || currentScreenRotation == REVERSE_PORTRAIT))) {
			return Gravity.NO_GRAVITY;
		}

		// Up to API 25, every landscape rotation is reported as RIGHT.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1)
			return Gravity.RIGHT;

		// With an explicit rotation, only the value 90 gives RIGHT, so the -90 from the sensor
		// band 50 to 130 gives LEFT.
		return (currentScreenRotation == null && wm.getDefaultDisplay().getRotation() == Surface.ROTATION_90)
				|| (currentScreenRotation != null && currentScreenRotation == REVERSE_LANDSCAPE) ?
				Gravity.RIGHT : Gravity.LEFT;
	}

	public boolean hasNavBar() {
		// Reads the framework's config_showNavigationBar boolean resource; an id of 0 means it was
		// not found, and the method then returns false.
		int id = getResources().getIdentifier("config_showNavigationBar", "bool", "android");
		return (id > 0 && getResources().getBoolean(id));
	}

	@Override
	public void onPostNewMessage() {
		try {
			// New messages are shown only while the app is in the background; in the foreground
			// the toast window stays hidden and untouchable.
			if (this.mToastFrame == null || !VisionBackgroundController.getInstance().isInBackground())
				return;
			this.mToastFrame.post(() -> {
				try {
					WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) this.mToastFrame.getLayoutParams();
					// Makes the toast window touchable so its items can be tapped or swiped.
					layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
					wm.updateViewLayout(this.mToastFrame, layoutParams);
					this.mRecyclerListToastAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					ANWDebug.log(TAG, e);
				}
			});
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}

	@Override
	public void onRemoveMessage(boolean isTop, int index) {
		if (this.mToastFrame == null)
			return;
		this.mToastFrame.post(() -> {
			try {
				// Once the list is empty, the toast window becomes untouchable again so touches
				// reach the apps below.
				if (this.mRecyclerListToastAdapter.getItemCount() == 0) {
					WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) this.mToastFrame.getLayoutParams();
					layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
					wm.updateViewLayout(this.mToastFrame, layoutParams);
				}
				// For a top message, position 0 is reported removed and the given index inserted;
				// any other removal rebinds the whole list.
				if (isTop) {
					this.mRecyclerListToastAdapter.notifyItemRemoved(0);
					this.mRecyclerListToastAdapter.notifyItemInserted(index);
				} else {
					this.mRecyclerListToastAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				ANWDebug.log(TAG, e);
			}
		});
	}

	@Subscribe
	public void onEventReceived(final MainServiceController.CustomEvent event) {
		event.getBundle();
		// Any event type other than these two is ignored.
		switch (event.getType()) {
			case BACKGROUND_MANAGER_ON_FOREGROUND:
				this.mToastFrame.post(() -> mToastFrame.setVisibility(View.GONE));
				break;
			case BACKGROUND_MANAGER_ON_BACKGROUND:
				this.mToastFrame.post(() -> mToastFrame.setVisibility(View.VISIBLE));
				break;
		}
	}

	private class CursorLayout extends View {
		/**
		 * Full-screen view that draws a smoothed finger trail plus a fading circle at the stroke's
		 * start, and sends each point to the sharing controller.
		 */
		boolean mShowCursor = false;
		private float mPreviousX, mPreviousY;
		private final Paint mCursorPaint = new Paint();
		private final Paint mPathPaint;
		private final int mInitAlpha;
		private Path mPath;
		private Circle mFirstCircle = null;

		public CursorLayout(Context context) {
			super(context);
			this.mCursorPaint.setAntiAlias(true);
			this.mCursorPaint.setColor(getResources().getColor(R.color.lightRedLanrotor));
			this.mCursorPaint.setShadowLayer(25, 5, 5, Color.RED);

			// Saved so hideCursor can restore the circle's full alpha before the next stroke.
			this.mInitAlpha = this.mCursorPaint.getAlpha();

			this.mPathPaint = new Paint(Paint.DITHER_FLAG);
			this.mPathPaint.setColor(getResources().getColor(R.color.lightRedLanrotor));
			this.mPathPaint.setStyle(Paint.Style.STROKE);
			this.mPathPaint.setStrokeJoin(Paint.Join.ROUND);
			this.mPathPaint.setStrokeCap(Paint.Cap.ROUND);
			this.mPathPaint.setStrokeWidth(12);
			this.mPathPaint.setAntiAlias(true);
			this.mPathPaint.setDither(true);
			this.mPathPaint.setShadowLayer(10, 5, 5, Color.RED);

			this.mPath = new Path();
		}

		public void showCursor(float x, float y, boolean isFirst) {
			if (isFirst) {
				// A first point starts a new circle of radius 20 dp and a new subpath; later
				// points add a quadratic curve using the previous point as control and the
				// midpoint as end, which smooths the trail.
				this.mFirstCircle = new Circle(x, y, CompatUtils.dp2px(getContext(), 20));
				this.mPath.moveTo(x, y);
			} else
				this.mPath.quadTo(this.mPreviousX, this.mPreviousY, (x + this.mPreviousX) / 2, (y + this.mPreviousY) / 2);
			// Each point lowers the circle's alpha by 10 while it is positive; once it reads 0 or
			// less, the circle is dropped and only the trail is drawn.
			if (this.mFirstCircle != null) {
				if (this.mCursorPaint.getAlpha() > 0)
					this.mCursorPaint.setAlpha(this.mCursorPaint.getAlpha() - 10);
				else
					this.mFirstCircle = null;
			}
			this.mPreviousX = x;
			this.mPreviousY = y;
			this.mShowCursor = true;
			invalidate();
			// Points are truncated to ints before being passed on as the shared cursor position.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				ScreenSharingController.getInstance().setCursor((int) x, (int) y);
		}

		public void hideCursor() {
			// Clears the circle and the path and restores the alpha, so the next ACTION_DOWN
			// starts a new stroke.
			this.mShowCursor = false;
			this.mFirstCircle = null;
			this.mCursorPaint.setAlpha(this.mInitAlpha);
			this.mPath.reset();
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Draws only between a stroke's first point and hideCursor.
			if (this.mShowCursor) {
				canvas.drawPath(this.mPath, this.mPathPaint);
				if (this.mFirstCircle != null)
					canvas.drawCircle(this.mFirstCircle.X, this.mFirstCircle.Y, this.mFirstCircle.Radius, this.mCursorPaint);
			}
		}

		private class Circle {
			/**
			 * Centre and radius, in pixels, of the circle drawn at the start of a stroke.
			 */
			public float Radius;
			public float X;
			public float Y;

			public Circle(float X, float Y, float radius) {
				this.X = X;
				this.Y = Y;
				this.Radius = radius;
			}
		}
	}

	private class ToastAdapterHUD extends ToastAdapter {

		public ToastAdapterHUD(Context context, ArrayList<VisionToastMessage> list) {
			super(context, list);
		}

		@NonNull
		@Override
		public ToastViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			// Inflated with a null parent, so the item's root layout parameters from the XML are
			// not applied.
			View view = LayoutInflater.from(mContext).inflate(R.layout.vision_toast_message, null);

			return new ToastViewHolderHUD(view);
		}

		public class ToastViewHolderHUD extends ToastViewHolder {

			ToastViewHolderHUD(View itemView) {
				super(itemView);
			}

			@Override
			public void onClick(View v) {
				try {
					// A tap destructs the message and brings the app to the front, so the toast
					// window is made untouchable before the base click handling runs.
					this.getMessage().destruct();
					VisionBackgroundController.getInstance().bringAppToFront();
					// Restores FLAG_NOT_TOUCHABLE here because onRemoveMessage does so only once
					// the list is empty.
					WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) mToastFrame.getLayoutParams();
					layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
					wm.updateViewLayout(mToastFrame, layoutParams);
					super.onClick(v);
				} catch (Exception e) {
					ANWDebug.log(TAG, e);
				}
			}
		}
	}
}
