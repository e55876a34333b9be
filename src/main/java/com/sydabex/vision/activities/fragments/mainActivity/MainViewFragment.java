/*
 * Shows a conference's main screen as a two-page carousel: page 0 plays the remote WebRTC video
 * or, in low consumption mode, a panel with the last active speaker, and page 1 shows a shared
 * application. onCreateViewExtended builds both pages, binds a proxy video sink to the texture
 * renderer and registers the fragment as a service listener. onDestroyViewExtended undoes those
 * steps in reverse. Service callbacks switch pages when a share starts or stops, swap video and
 * panel when the mode changes, and pause the share view while dialogs are open. One touch listener
 * turns swipes and taps into dragging a slide-in confirm layout or toggling low consumption mode.
 */
package com.sydabex.vision.activities.fragments.mainActivity;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydabex.common.components.carouselview.CarouselView;
import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.service.MainService;
import com.sydabex.common.tools.ViewObserverHelper;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.R;
import com.sydabex.vision.activities.FragmentBase;
import com.sydabex.vision.components.TextureViewRenderer;
import com.sydabex.vision.components.shareview.AppShareView;
import com.sydabex.vision.components.visualizer.VisualizerView;
import com.sydabex.vision.components.visualizer.renderer.CircleRenderer;
import com.sydabex.vision.controllers.MainActivityController;
import com.sydabex.vision.controllers.VisionAppShareController;
import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.controllers.VisionPopupController;
import com.sydabex.vision.controllers.WebRTCController;
import com.sydabex.vision.main.MainContract;
import com.sydabex.vision.main.MainPresenter;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.eventListeners.IAppShareListener;
import com.sydabex.vision.service.eventListeners.IMainActivityListener;
import com.sydabex.vision.service.eventListeners.IWebRtcListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;

/**
 * Most of the listener callbacks below are empty. Only those that change the carousel, the app
 * share view's pause state, the renderer or the low consumption views do anything.
 */
public class MainViewFragment extends FragmentBase implements IAppShareListener, IMainActivityListener, IWebRtcListener, MainContract.View {
    private static final String TAG = "MainViewFragment";
    /**
     * The sink lives as long as the fragment. Only its target changes: it is cleared before the
     * texture renderer is released and set again when the renderer is reattached, so frames never
     * reach a released view.
     */
    private final WebRTCController.ProxyVideoSink mRemoteProxyRenderer = new WebRTCController.ProxyVideoSink();
    private CarouselView mCarousel;
    private VisualizerView mVisualizerView;
    private View mLowConsumptionPanel;
    private View mWebRtcView;
    private AppShareView mAppShareView;
    /**
     * Set only by initCarousel. When true, touches on the main view are also passed to the
     * carousel so the user can swipe between pages.
     */
    private boolean mIsSwipeViewEnabled = false;
    /**
     * Armed on ACTION_DOWN inside the low consumption panel. It is disarmed once the finger moves
     * more than 50 px horizontally, or when the release is handled.
     */
    boolean mCancelButtonClicked = false;
    /**
     * X of the last ACTION_DOWN. Every later MOVE or UP measures its horizontal distance from this
     * value.
     */
    private float mStartDragX;
    /**
     * Confirm layout that belongs to the activity. It is looked up on each resume, so it is null
     * before the first onResumeExtended.
     */
    private View mLowConsumptionLayout;
    /**
     * True from the first MOVE that starts sliding the confirm layout until the matching release.
     * While set, touches are not forwarded to the carousel.
     */
    private boolean mDragLowConsumptionLayout = false;
    /**
     * Set in the finally blocks of open and close. It therefore records the last request even if
     * the animation call threw.
     */
    private boolean mLowConsumptionLayoutOpened = false;
    private ImageView mLastActiveSpeakerAnimatedCircle;
    private ImageView mLastActiveSpeakerCircle;

    private TextView mLastActiveSpeakerTextView;
    private TextView mWaitForModeratorTextView;
    private ImageView mEcoButton;

    private MainContract.Presenter mPresenter;

    @Override
    public View onCreateViewExtended(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vision_fragment_mainview, container, false);
        // The presenter is a shared singleton, and it is given this fragment as its view before
        // any active-speaker query is made.
        mPresenter = MainPresenter.getInstance();
        mPresenter.setView(this);
        mCarousel = view.findViewById(R.id.vision_fragment_mainview_carousel);
        // Two pages, matching the two views added to carouselViews below: index 0 is the video,
        // index 1 is the shared app.
        mCarousel.setPageCount(2);
        // Runs before the pages exist; it starts on the video page with a hidden indicator and
        // swiping disabled.
        initCarousel(1);
        final List<View> carouselViews = new ArrayList<>();
        View view1 = inflater.inflate(R.layout.vision_fragment_mainview_remoteview_with_texture_view_renderer, null);
        carouselViews.add(view1);
        view1.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        RelativeLayout appShare = (RelativeLayout) inflater.inflate(R.layout.vision_fragment_mainview_appshare, null);
        carouselViews.add(appShare);
        appShare.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Pages are served by index from the list. An index outside it throws, is logged, and
        // yields null.
        mCarousel.setViewListener((position) -> {
            try {
                return carouselViews.get(position);
            } catch (Exception e) {
                ANWDebug.log(TAG, e);
                return null;
            }
        });
        mCarousel.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // A value from 0 to 100 for how much of the video page is showing. At rest, page 0
                // gives (1-0)*100 = 100 and page 1 gives 0. Mid-scroll the left page is always 0
                // with two pages, so an offset of 0.25 gives (1-0.25)*100 = 75.
                int mode = (positionOffset == 0.0f) ? ((1 - position) * 100) : ((int) ((1.0f - positionOffset) * 100));
                MainActivityController.getInstance().changeModeScroll(getContext(), mode);
            }

            @Override
            public void onPageSelected(final int position) {
                // Passes the selected page index (0 video, 1 app share) on as the new mode.
                MainActivityController.getInstance().changeMode(getContext(), position);
            }

            @Override
            public void onPageScrollStateChanged(final int state) {

            }
        });
        mWebRtcView = view1.findViewById(R.id.vision_fragment_mainview_remoteview);
        mLowConsumptionPanel = view1.findViewById(R.id.vision_low_consumption_confirm_panel_layout);
        mLastActiveSpeakerCircle = mLowConsumptionPanel.findViewById(R.id.vision_last_active_speaker_circle);
        mLastActiveSpeakerTextView = mLowConsumptionPanel.findViewById(R.id.vision_last_active_speaker_name);
        mLastActiveSpeakerAnimatedCircle = mLowConsumptionPanel.findViewById(R.id.vision_last_active_speaker_animatedcircle);

        mEcoButton = mLowConsumptionPanel.findViewById(R.id.vision_low_consumption_panel_eco_mode);
        // With global video tweak mode on, the panel shows the video switch and hides its bottom
        // bar. The eco button's image is cleared to transparent.
        if (SettingsController.getInstance().settings.globalVideoTweakMode) {
            mLowConsumptionPanel.findViewById(R.id.vision_low_consumption_panel_video_switch).setVisibility(View.VISIBLE);
            View bar = mLowConsumptionPanel.findViewById(R.id.vison_low_consumption_panel_bottom_bar);
            if (bar != null) {
                bar.setVisibility(View.GONE);
            }
            if (VisionConferenceController.getInstance().isWaitingForModerator()) {
                // This is the only place the wait-for-moderator text is assigned. When the
                // conference is not waiting at creation, hideWaitingForModeratorIndicator does
                // nothing.
                mWaitForModeratorTextView = mLowConsumptionPanel.findViewById(R.id.vision_global_video_switch_wait_for_moderator);
                if (mWaitForModeratorTextView != null) {
                    mWaitForModeratorTextView.setVisibility(View.VISIBLE);
                }
            }
            mEcoButton.setImageResource(android.R.color.transparent);
        }
        View mainScrollView = view.findViewById(R.id.vision_fragment_mainview_scrollview);
        // The scroll view and the activity's confirm layout share one listener instance. A drag
        // that starts on one and continues on the other therefore sees the same drag state.
        MainViewTouchListener listener = new MainViewTouchListener();
        mainScrollView.setOnTouchListener(listener);
        // The confirm layout lives in the activity, not in this view. It is looked up inside the
        // helper callback rather than immediately and is skipped when absent.
        ViewObserverHelper.execute(mainScrollView, new ViewObserverHelper.ViewObserverCallback() {
            @Override
            public void execute() {
                View activity = getActivity().findViewById(R.id.vision_low_consumption_confirm_layout);
                if (activity != null) {
                    activity.setOnTouchListener(listener);
                }

            }
        });
        mAppShareView = appShare.findViewById(R.id.vision_fragment_mainview_appshare);
        // The target must be set before the sink is registered, so the first remote frames already
        // have a renderer.
        mRemoteProxyRenderer.setTarget((TextureViewRenderer) mWebRtcView);
        WebRTCController.getInstance().addRemoteRenderer(mWebRtcView, mRemoteProxyRenderer);
        MainServiceController.getInstance().addServiceListener(this, true);
        // A share another participant began before this view existed is shown at once, the same
        // way onAppShareStarted would show it.
        if (VisionAppShareController.getInstance().isRunningFromOther()) {
            startAppShare();
        }
        return view;
    }

    @Override
    public void onPauseExtended() {
        // The shared app view stops updating while the fragment is paused. onResumeExtended or the
        // dialog callbacks resume it.
        mAppShareView.setOnPause(true);
    }

    @Override
    public void onResumeExtended() {
        Log.d(TAG, "onResume called");
        // While a dialog fragment is still on top the share view stays paused.
        // onMainActivityDialogClosed unpauses it later.
        if (!getFragmentActivityBase().haveDialogFragment()) {
            if (mAppShareView != null)
                mAppShareView.setOnPause(false);
        }
        // Restores the speaker name and pulse, which may have changed while the fragment was
        // paused.
        if (mPresenter.activeSpeakerNow()) {
            updateActiveSpeaker(mPresenter.getActiveSpeakerName());
        }
        // The video view and the low consumption panel always take opposite visibility from the
        // same mode flag, so exactly one of them shows.
        mWebRtcView.setVisibility(WebRTCController.getInstance().isLowConsumptionMode() ? View.GONE : View.VISIBLE);
        if (mLowConsumptionPanel != null) {
            mLowConsumptionPanel.setVisibility(WebRTCController.getInstance().isLowConsumptionMode() ? View.VISIBLE : View.GONE);
            View bar = mLowConsumptionPanel.findViewById(R.id.vison_low_consumption_panel_bottom_bar);
            // INVISIBLE, unlike GONE, keeps the bar's space in the layout on tablets.
            if (MainService.isTablet) {
                bar.setVisibility(View.INVISIBLE);
            }
            updateRecordingIcon();
        }
        mLowConsumptionLayout = getActivity().findViewById(R.id.vision_low_consumption_confirm_layout);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the visualizer only if one is set.
        if (mVisualizerView != null)
            mVisualizerView.release();
    }

    @Override
    public void onDestroyViewExtended() {
        // Teardown mirrors creation in reverse. The listener goes first so no callback reaches
        // views being torn down, and the proxy target is cleared before the texture renderer is
        // released.
        MainServiceController.getInstance().removeServiceListener(this);
        WebRTCController.getInstance().removeRemoteRenderer(mWebRtcView);
        mRemoteProxyRenderer.setTarget(null);
        ((TextureViewRenderer) mWebRtcView).release();
        mAppShareView.dispose();
    }


    // 1 shows only the video page, any other value shows the app share page
    private void initCarousel(int position) {
        // The video page uses transparent indicator colours so the dots are hidden, and swiping is
        // turned off.
        if (position == 1) {
            mCarousel.setPageColor(Color.TRANSPARENT);
            mCarousel.setFillColor(Color.TRANSPARENT);
            mCarousel.setCurrentItem(0);
            mIsSwipeViewEnabled = false;
        } else {
            mCarousel.setPageColor(getResources().getColor(R.color.circlePageIndidator));
            mCarousel.setFillColor(getResources().getColor(R.color.circleFillIndidator));
            mCarousel.setCurrentItem(1);
            // Swiping back to the video is allowed only from the app share page, and never in
            // global video tweak mode.
            mIsSwipeViewEnabled = !SettingsController.getInstance().settings.globalVideoTweakMode;
        }
    }

    /**
     * Does nothing when no visualizer exists. In low consumption mode it unlinks any source and
     * adds the circle renderer from the helper callback. In the other mode it releases the
     * visualizer.
     */
    public void initSoundVisualizer() {
        final WebRTCController webRtc = WebRTCController.getInstance();
        if (mVisualizerView == null) {
            return;
        }
        if (webRtc.isLowConsumptionMode()) {
            mVisualizerView.link(null);

            // The renderer's radius comes from the eco button's width. Adding it inside the helper
            // callback rather than right away lets it read that width.
            ViewObserverHelper.execute(mVisualizerView, new ViewObserverHelper.ViewObserverCallback() {
                @Override
                public void execute() {
                    addCircleRenderer();
                }
            });
        } else {
            mVisualizerView.release();
        }
    }

    private void addCircleRenderer() {
        Paint paint = new Paint();
        paint.setStrokeWidth(3f);
        paint.setAntiAlias(true);
        // A 3 px anti-aliased white stroke at alpha 60 of 255, roughly a quarter opaque.
        paint.setColor(Color.argb(60, 255, 255, 255));
        // Radius is half the eco button's width in pixels, so a 120 px button gives a 60 px
        // circle.
        CircleRenderer circleRenderer = new CircleRenderer(paint, mEcoButton.getWidth() / 2);
        mVisualizerView.addRenderer(circleRenderer);
    }

    @Override
    public void onWebRtcReconnected(Bundle bundle) {
        // A reconnect rebinds the video the same way creation does. The target is detached before
        // the renderer is released and reattached after, then the sink is registered again.
        mRemoteProxyRenderer.setTarget(null);
        ((TextureViewRenderer) mWebRtcView).release();
        mRemoteProxyRenderer.setTarget((TextureViewRenderer) mWebRtcView);
        WebRTCController.getInstance().addRemoteRenderer(mWebRtcView, mRemoteProxyRenderer);
    }

    private boolean isNavigationDrawerVisible() {
        // Reports whether the left (start) drawer is at least partly on screen. While it is, taps
        // must not act on the video.
        DrawerLayout drawer = getActivity().findViewById(R.id.vision_main_activity_drawer);
        return drawer.isDrawerVisible(Gravity.START);
    }

    /**
     * A rapid close slides the layout left by its own width over 300 ms. A slow close first fades
     * it out over 500 ms, then slides it with the default duration. A null layout is skipped, yet
     * the opened flag is still cleared.
     */
    public void closeLowConsumptionConfirmLayout(boolean rapid) {
        try {
            if (mLowConsumptionLayout != null) {
                if (rapid) {
                    mLowConsumptionLayout.animate().translationX(-mLowConsumptionLayout.getWidth()).setDuration(300);
                } else {
                    mLowConsumptionLayout.animate().alpha(0f).setDuration(500).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            mLowConsumptionLayout.animate().translationX(-mLowConsumptionLayout.getWidth());
                        }
                    });
                }
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        } finally {
            mLowConsumptionLayoutOpened = false;
        }
    }


    public void openLowConsumptionConfirmLayout() {
        try {
            // Alpha is reset because a slow close leaves the layout fully transparent. Without
            // this, a reopened layout would slide in invisible.
            mLowConsumptionLayout.setAlpha(1f);
            mLowConsumptionLayout.animate().translationX(0).setDuration(300);
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        } finally {
            mLowConsumptionLayoutOpened = true;
        }
    }

    private void startAppShare() {
        // A share started by this device is not shown here. A share from another participant
        // switches to page 1, and in tweak mode the page dots stay hidden.
        if (!VisionAppShareController.getInstance().isMyAppShare()) {
            mAppShareView.startAppShare();
            initCarousel(2);
            if ( SettingsController.getInstance().settings.globalVideoTweakMode) {
                mCarousel.setIndicatorVisibility(false);
            }
        }
    }

    private void stopAppShare() {
        // Whoever started the share, stopping it always returns to the video page with swiping
        // off.
        mAppShareView.stopAppShare();
        initCarousel(1);
    }

    private class MainViewTouchListener implements View.OnTouchListener {
        /**
         * Rebuilt on each touch while in low consumption mode, in screen coordinates so it can be
         * compared with raw touch positions.
         */
        Rect mQuitLowConsumptionModeButton = null;
        /**
         * Time of the first tap on the quit panel in milliseconds. Zero means no first tap is
         * pending.
         */
        private long mQuitLowConsumptionModeTime = 0;
        /**
         * Created once and reused so that the second tap can cancel the same toast.
         */
        private Toast mToast;
        /**
         * Non-null only between a first tap and either its 300 ms expiry or a second tap.
         */
        Timer mOpenConfirmTimer = null;


        MainViewTouchListener() {
            mToast = Toast.makeText(getContext(), getString(R.string.vision_low_consumption_quit_toast), Toast.LENGTH_SHORT);
        }

        public boolean onTouch(View view, MotionEvent event) {
            try {
                // In tweak mode, or on the app share page when the share is not full screen, every
                // event goes straight to the share view and is consumed. The gesture logic below
                // is skipped.
                if (SettingsController.getInstance().settings.globalVideoTweakMode || (!mAppShareView.isFullScreen() && mCarousel.getCurrentItem() != 0)) {
                    mAppShareView.dispatchTouchEvent(event);
                    return true;
                }
                float x = event.getX();
                if (WebRTCController.getInstance().isLowConsumptionMode()) {
                    // The hit rect is in the parent's coordinates. offsetTo moves its corner to
                    // the panel's on-screen position so contains can take getRawX and getRawY.
                    mQuitLowConsumptionModeButton = new Rect();
                    mLowConsumptionPanel.getHitRect(mQuitLowConsumptionModeButton);
                    int[] location = new int[2];
                    mLowConsumptionPanel.getLocationOnScreen(location);

                    mQuitLowConsumptionModeButton.offsetTo(location[0], location[1]);
                }
                // contains is reached only after the low consumption check, which is the same
                // condition that created the rect above. On tablets the quit tap never counts.
                boolean quitButtonPositioned = (mLowConsumptionPanel.getVisibility() == View.VISIBLE && !MainService.isTablet) &&
                        mCarousel.getCurrentItem() == 0 &&
                        WebRTCController.getInstance().isLowConsumptionMode() &&
                        mQuitLowConsumptionModeButton.contains((int) event.getRawX(), (int) event.getRawY());


                // The carousel sees the event only while swiping is enabled and the confirm layout
                // is neither open nor being dragged.
                if (mIsSwipeViewEnabled && !mLowConsumptionLayoutOpened && !mDragLowConsumptionLayout) {
                    mCarousel.onTouchEvent(event);
                }
                switch (event.getAction()) {
                    // Returning true only on the video page keeps the later MOVE and UP events of
                    // this gesture coming to this listener there.
                    case MotionEvent.ACTION_DOWN: {
                        mStartDragX = x;
                        if (quitButtonPositioned) {
                            mCancelButtonClicked = true;
                        }
                        return mCarousel.getCurrentItem() == 0;
                    }
                    // This case has no break and falls through to ACTION_UP, so a cancelled
                    // gesture is handled like a release at its last position.
                    case MotionEvent.ACTION_CANCEL: {

                    }
                    case MotionEvent.ACTION_UP: {
                        // A release more than 50 px from the start counts as a swipe, not a tap on
                        // the quit panel.
                        float movedDistance = x - mStartDragX;
                        if (Math.abs(movedDistance) > 50f) {
                            if (mCancelButtonClicked) {
                                mCancelButtonClicked = false;
                            }
                        }
                        if (mCarousel.getCurrentItem() == 0) {
                            // A quit tap outside tweak mode needs a second tap within 1000 ms. For
                            // example, taps at 5000 and 5600 ms differ by 600 and toggle the mode.
                            // A second tap at 6200 ms differs by 1200, so it only restarts the
                            // wait and shows the toast again. Returning false here skips the
                            // return logic at the end.
                            if (mCancelButtonClicked && !isNavigationDrawerVisible()) {
                                mCancelButtonClicked = false;
                                if (!SettingsController.getInstance().settings.globalVideoTweakMode) {
                                    // a second tap within one second leaves low consumption mode
                                    if (mQuitLowConsumptionModeTime != 0 && Calendar.getInstance().getTimeInMillis() - mQuitLowConsumptionModeTime <= 1000) {
                                        mQuitLowConsumptionModeTime = 0;
                                        mToast.cancel();
                                        VisionPopupController.getInstance().displayGlobalPopup(VisionPopupController.MessageType.MESSAGETYPE_WAIT_LOW_CONSUMPTION);
                                        WebRTCController.getInstance().lowConsumptionModeToggle();
                                    } else {
                                        mQuitLowConsumptionModeTime = Calendar.getInstance().getTimeInMillis();
                                        mToast.show();
                                    }
                                }
                                return false;
                            } else if (mDragLowConsumptionLayout) {
                                if (mLowConsumptionLayout != null) {
                                    if (movedDistance > 0f) {
                                        if (x > mLowConsumptionLayout.getWidth() / 2)
                                            openLowConsumptionConfirmLayout();
                                        else
                                            closeLowConsumptionConfirmLayout(true);
                                    } else {
                                        closeLowConsumptionConfirmLayout(true);
                                    }
                                    mDragLowConsumptionLayout = false;
                                }
                            } else if (Math.abs(movedDistance) < 50f &&
                                    !mLowConsumptionLayoutOpened &&
                                    !WebRTCController.getInstance().isLowConsumptionMode() &&
                                    !MainService.isTablet &&
                                    ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ||
                                            !getActivity().findViewById(R.id.vision_participants_view).isShown()) &&
                                    !isNavigationDrawerVisible()) {
                                // single tap opens the confirm layout, a double tap switches the mode directly
                                if (mOpenConfirmTimer == null) {
                                    // The first tap starts a 300 ms timer whose task posts to the
                                    // view's UI thread. The identity check drops a post from a
                                    // timer that a second tap has already replaced or cleared, so
                                    // the layout cannot open after a double tap.
                                    final Timer timer = new Timer("mOpenConfirmTimer");
                                    mOpenConfirmTimer = timer;
                                    timer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            // The timer runs one task. Cancelling it inside that
                                            // task stops its thread once the task ends.
                                            timer.cancel();
                                            view.post(() -> {
                                                if (mOpenConfirmTimer == timer) {
                                                    mOpenConfirmTimer = null;
                                                    openLowConsumptionConfirmLayout();
                                                }
                                            });
                                        }
                                    }, 300);
                                } else {
                                    // A second tap within 300 ms cancels the pending open, shows
                                    // the wait popup and toggles the mode directly.
                                    mOpenConfirmTimer.cancel();
                                    mOpenConfirmTimer = null;
                                    VisionPopupController.getInstance().displayGlobalPopup(VisionPopupController.MessageType.MESSAGETYPE_WAIT_LOW_CONSUMPTION);
                                    WebRTCController.getInstance().lowConsumptionModeToggle();
                                }
                            }
                            else if (Math.abs(movedDistance) < 50f && mLowConsumptionLayoutOpened) {
                                // A short tap while the confirm layout is open closes it.
                                closeLowConsumptionConfirmLayout(true);
                            }
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE:
                        // Tablets never drag the confirm layout.
                        if (MainService.isTablet) {
                            break;
                        }
                        float movedDistance = x - mStartDragX;
                        if (Math.abs(movedDistance) > 50f) {
                            if (mCancelButtonClicked) {
                                mCancelButtonClicked = false;
                            }
                        }
                        // Dragging starts after 50 px and then keeps following the finger, but
                        // only in the normal mode and on the video page. A closed layout follows
                        // rightward drags and an open one leftward drags. translationX = x -
                        // width, so a 600 px layout with x=200 sits at -400, leaving 200 px
                        // visible.
                        if ((Math.abs(movedDistance) > 50f || mDragLowConsumptionLayout) && !WebRTCController.getInstance().isLowConsumptionMode()) {
                            if (!mLowConsumptionLayoutOpened) {
                                if (mStartDragX < x && mCarousel.getCurrentItem() == 0) {
                                    if (mLowConsumptionLayout != null) {
                                        mLowConsumptionLayout.animate().translationX(x - mLowConsumptionLayout.getWidth()).setDuration(100);
                                    }
                                    mDragLowConsumptionLayout = true;
                                }
                            } else {
                                if (mStartDragX > x && mCarousel.getCurrentItem() == 0) {
                                    if (mLowConsumptionLayout != null) {
                                        mLowConsumptionLayout.animate().translationX(x - mLowConsumptionLayout.getWidth()).setDuration(100);
                                    }
                                    mDragLowConsumptionLayout = true;
                                }
                            }
                        }
                        break;
                }
                // While touches are forwarded to the carousel, only MOVE events are reported as
                // consumed. Otherwise every event is consumed. Any exception is logged and
                // reported as not consumed.
                if (mIsSwipeViewEnabled && !mLowConsumptionLayoutOpened && !mDragLowConsumptionLayout) {
                    return (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE;
                }
                return true;
            } catch (Exception e) {
                ANWDebug.log(TAG, e);
            }
            return false;

        }
    }

    @Override
    public void onAppShareStarted(Bundle bundle) {
        // Fires whoever started the share; startAppShare ignores this device's own share.
        startAppShare();
    }

    /**
     * This and the other empty overrides are required by the listener interfaces but take no
     * action here.
     */
    @Override
    public void onAppShareStoppedPreCall(com.sydabex.vision.service.MainService mainService, Bundle bundle) {

    }

    @Override
    public void onAppShareStopped(Bundle bundle) {
        stopAppShare();
    }

    @Override
    public void onAppShareUpdateView(Bundle bundle) {

    }

    @Override
    public void onAppShareUpdateViewPreCall(com.sydabex.vision.service.MainService mainService, Bundle bundle, Object object) {

    }

    @Override
    public void onAppShareNewFrame(Bundle bundle) {

    }

    @Override
    public void onAppShareNewFramePreCall(com.sydabex.vision.service.MainService mainService, Bundle bundle, Object object) {

    }

    @Override
    public void onAppShareUpdateCursorOnly(Bundle bundle) {

    }

    @Override
    public void onAppShareUpdateCursorOnlyPreCall(com.sydabex.vision.service.MainService mainService, Bundle bundle) {

    }

    @Override
    public void onAppShareNewCursorPosition(Bundle bundle) {

    }

    @Override
    public void onAppShareNewCursorPositionPreCall(com.sydabex.vision.service.MainService mainService, Bundle bundle) {

    }

    @Override
    public void onAppShareStartedPreCall(com.sydabex.vision.service.MainService mainService, Bundle bundle) {

    }

    @Override
    public void onMainActivityDialogClosed(Bundle bundle) {
        // Closing one dialog resumes the share view only when no other dialog fragment remains.
        if (getFragmentActivityBase().haveDialogFragment()) {
            mAppShareView.setOnPause(true);
        } else {
            mAppShareView.setOnPause(false);
        }
    }

    @Override
    public void onMainActivityDialogOpened(Bundle bundle) {

    }

    @Override
    public void onMainActivityDialogOpenedPreCall(com.sydabex.vision.service.MainService mainService, Bundle bundle) {
        // Paused before the dialog opens, in the pre-call, so the share view stops updating before
        // the dialog appears.
        mAppShareView.setOnPause(true);
    }

    @Override
    public void onMainActivityDialogClosedPreCall(com.sydabex.vision.service.MainService mainService, Bundle bundle) {

    }

    @Override
    public void onAskCloseChatCallback(Bundle bundle) {

    }

    @Override
    public void onAskCloseChatCallbackPreCall(com.sydabex.vision.service.MainService mainService, Bundle bundle) {

    }

    @Override
    public void onAskOpenCloseLowConsumptionConfirmCallback(Bundle bundle) {
        // A missing "OPEN" key reads as false, so such a request closes the layout quickly.
        if (bundle.getBoolean("OPEN")) {
            openLowConsumptionConfirmLayout();
        } else {
            closeLowConsumptionConfirmLayout(true);
        }
    }

    @Override
    public void onAskOpenCloseLowConsumptionConfirmCallbackPreCall(com.sydabex.vision.service.MainService mainService, Bundle bundle) {

    }

    @Override
    public void onAskOpenChatCallback(Bundle bundle) {

    }

    @Override
    public void onAskOpenChatCallbackPreCall(com.sydabex.vision.service.MainService mainService, Bundle bundle) {

    }

    @Override
    public void onToggleParticipantsViewCallback(Bundle bundle) {

    }

    @Override
    public void onToggleParticipantsViewCallbackPreCall(com.sydabex.vision.service.MainService mainService, Bundle bundle) {

    }

    @Override
    public void onAskDisconnectionCallback(Bundle bundle) {

    }

    @Override
    public void onAskDisconnectionCallbackPreCall(com.sydabex.vision.service.MainService mainService, Bundle bundle) {

    }

    @Override
    public void onLowConsumptionModeChanged(Bundle bundle) {
        // Swaps the video and panel, refreshes the recording icon and fades out the confirm
        // layout, then sets up or releases the visualizer. Any failure is logged rather than
        // thrown.
        try {
            updateRecordingIcon();
            mWebRtcView.setVisibility(WebRTCController.getInstance().isLowConsumptionMode() ? View.GONE : View.VISIBLE);
            mWebRtcView.requestLayout();
            if (mLowConsumptionPanel != null) {
                mLowConsumptionPanel.setVisibility(WebRTCController.getInstance().isLowConsumptionMode() ? View.VISIBLE : View.GONE);
            }
            closeLowConsumptionConfirmLayout(false);
            initSoundVisualizer();
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    @Override
    public void onLowConsumptionModeChangedPreCall(com.sydabex.vision.service.MainService mainService, Bundle bundle) {

    }

    @Override
    public void onChangeModeCallback(Bundle bundle) {
        // Mode 0, the video page, pauses the share view. Any other value resumes it, and a missing
        // key reads as 0.
        int mode = bundle.getInt("mode");
        if (mode == 0) {
            mAppShareView.setOnPause(true);
        } else {
            mAppShareView.setOnPause(false);
        }
    }

    @Override
    public void onChangeModeCallbackPreCall(com.sydabex.vision.service.MainService mainService, Bundle bundle) {

    }

    @Override
    public void onChangeModeScrollCallback(Bundle bundle) {

    }

    @Override
    public void onChangeModeScrollCallbackPreCall(com.sydabex.vision.service.MainService mainService, Bundle bundle) {

    }

    @Override
    public void onWebRtcConnected(Bundle bundle) {

    }

    @Override
    public void onWebRtcConnectedPreCall(com.sydabex.vision.service.MainService mainService, Bundle bundle) {

    }

    @Override
    public void onWebRtcDisconnected(Bundle bundle) {

    }

    @Override
    public void onWebRtcDisconnectedPreCall(com.sydabex.vision.service.MainService mainService, Bundle bundle) {

    }

    @Override
    public void onWebRtcDisposed(Bundle bundle) {

    }

    @Override
    public void onWebRtcDisposedPreCall(com.sydabex.vision.service.MainService mainService, Bundle bundle) {

    }

    @Override
    public void onWebRtcConnectionFailed(Bundle bundle) {

    }

    @Override
    public void onWebRtcConnectionFailedPreCall(com.sydabex.vision.service.MainService mainService, Bundle bundle) {

    }

    @Override
    public void onWebRtcReconnectionFailed(Bundle bundle) {

    }

    @Override
    public void onWebRtcReconnectionFailedPreCall(com.sydabex.vision.service.MainService mainService, Bundle bundle) {

    }

    @Override
    public void onWebRtcVideoStateChanged(Bundle bundle) {

    }

    @Override
    public void onWebRtcVideoStateChangedPreCall(com.sydabex.vision.service.MainService mainService, Bundle bundle) {

    }

    @Override
    public void onWebRtcIceGatheringComplete(Bundle bundle) {

    }

    @Override
    public void onWebRtcIceGatheringCompletePreCall(com.sydabex.vision.service.MainService mainService, Bundle bundle) {

    }

    @Override
    public void onInitCameraErrorCallback(Bundle bundle) {

    }

    @Override
    public void onInitCameraErrorCallbackPreCall(com.sydabex.vision.service.MainService mainService, Bundle bundle) {

    }

    @Override
    public void onWebRtcReconnectedPreCall(com.sydabex.vision.service.MainService mainService, Bundle bundle) {

    }

    private void updateRecordingIcon() {
        // Acts only in low consumption mode. While recording, the icon is made visible at the
        // start of sliding back to 0. Otherwise it slides right by its own width and is hidden at
        // the end.
        if (WebRTCController.getInstance().isLowConsumptionMode()) {
            View view = mLowConsumptionPanel.findViewById(R.id.vision_low_consumption_panel_rec_icon);
            if (view != null) {
                if (VisionConferenceController.getInstance().getConference().isRecordingState()) {
                    view.animate().translationX(0).withStartAction(() -> view.setVisibility(View.VISIBLE));
                } else {
                    view.animate().translationXBy(view.getWidth()).withEndAction(() -> view.setVisibility(View.GONE));
                }
            }
        }
    }

    @Override
    public void setPresenter(MainContract.Presenter presenter) {
        // Replaces the presenter set during view creation and starts the new one at once.
        mPresenter = presenter;
        mPresenter.start();
    }

    @Override
    public Context getContext() {
        // Returns the application context, not the activity. It is used for controller calls and
        // the toast.
        return getActivity().getApplicationContext();
    }

    @Override
    public void updateActiveSpeaker(final String activeSpeakerName) {
        // May be called from any thread; the work is posted to the UI thread. A null or empty name
        // hides the name and circle and stops the pulse. Nothing happens once the fragment is
        // detached.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (TextUtils.isEmpty(activeSpeakerName)) {
                    stopSpeakingAnimation();
                    mLastActiveSpeakerTextView.setText("");
                    mLastActiveSpeakerTextView.setVisibility(View.GONE);
                    mLastActiveSpeakerCircle.setVisibility(View.GONE);

                } else {
                    mLastActiveSpeakerTextView.setText(activeSpeakerName);
                    mLastActiveSpeakerTextView.setVisibility(View.VISIBLE);
                    mLastActiveSpeakerCircle.setVisibility(View.VISIBLE);
                    startSpeakingAnimation();
                }
            });

        }
    }

    @Override
    public void hideWaitingForModeratorIndicator() {
        if (getActivity() != null) {
            // Runs on the UI thread. It only has an effect when the indicator was shown during
            // view creation.
            getActivity().runOnUiThread(() -> {
                if (mWaitForModeratorTextView != null) {
                    mWaitForModeratorTextView.setVisibility(View.GONE);
                }
            });
        }

    }

    /**
     * Each pulse grows the circle to 1.27 times its size over 800 ms and shrinks it back over 700
     * ms, so one cycle lasts 1500 ms. A new cycle starts only if the presenter still reports a
     * speaker.
     */
    private void startSpeakingAnimation() {
        mLastActiveSpeakerAnimatedCircle.setVisibility(View.VISIBLE);
        float scale = 1.27f;
        // pulse the circle and repeat while someone is still speaking
        mLastActiveSpeakerAnimatedCircle.animate().scaleX(scale).scaleY(scale).setDuration(800).withEndAction(() -> {
            mLastActiveSpeakerAnimatedCircle.animate().setDuration(700).scaleX(1f).scaleY(1f).withEndAction(() -> {
                if (mPresenter.activeSpeakerNow()) {
                    startSpeakingAnimation();
                }
            });
        });
    }

    private void stopSpeakingAnimation() {
        // Also hides the animated circle, so a pulse that is still running is not visible.
        mLastActiveSpeakerAnimatedCircle.clearAnimation();
        mLastActiveSpeakerAnimatedCircle.setVisibility(View.GONE);
    }

    @Subscribe
    public void onEventReceived(MainServiceController.CustomEvent customEvent) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(() -> {
            customEvent.getBundle();
            switch (customEvent.getType()) {
                case CONFERENCE_RECORDING_UPDATED:
                    updateRecordingIcon();
                    break;
                case NETWORK_LOW_BANDWIDTH_DETECTED:
                    if (!WebRTCController.getInstance().isWaitingLowConsumptionMode()) {
                        VisionPopupController.getInstance().displayGlobalPopup(VisionPopupController.MessageType.MESSAGETYPE_WAIT_LOW_CONSUMPTION);
                        WebRTCController.getInstance().lowConsumptionModeToggle();
                    }
                    break;
            }
        });
    }

}
