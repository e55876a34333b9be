/*
 * Shows the local camera preview in a mirrored renderer inside a container that can be expanded or
 * collapsed, with a pause overlay that shows a captured frame or a default image while video is
 * off. onCreateViewExtended inflates the layout. onActivityCreatedExtended then starts a
 * background thread, initSurface, that waits for the camera and binds the proxy sink to the
 * renderer. On a fresh start it also waits for layout and runs prepareSelfview, which places the
 * container and wires the buttons. It then registers the fragment for service callbacks, which
 * move the overlay, the container height and the header icons as state changes. The visibility
 * flag in MainActivityController and the low consumption mode in WebRTCController are shared with
 * the rest of the app. onDestroyViewExtended stops the init thread, detaches the sink, unregisters
 * the fragment and releases the renderer.
 */
package com.sydabex.vision.activities.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.content.res.AppCompatResources;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.sydabex.common.service.MainService;
import com.sydabex.common.tools.CompatUtils;
import com.sydabex.common.tools.ListenerHelper;
import com.sydabex.common.tools.ViewObserverHelper;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.R;
import com.sydabex.vision.components.TextureViewRenderer;
import com.sydabex.vision.controllers.MainActivityController;
import com.sydabex.vision.controllers.UserController;
import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.controllers.VisionPopupController;
import com.sydabex.vision.controllers.VisionServerCommandsHelper;
import com.sydabex.vision.controllers.WebRTCController;
import com.sydabex.vision.models.VisionUser;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.VisionMainServiceCallback;
import com.sydabex.vision.service.eventListeners.IMainActivityListener;
import com.sydabex.vision.service.eventListeners.IUserListener;
import com.sydabex.vision.service.eventListeners.IWebRtcListener;
import com.sydabex.vision.tools.IconsUpdateHelper;

import java.io.ByteArrayOutputStream;

import org.greenrobot.eventbus.Subscribe;
import org.webrtc.SurfaceViewRenderer;

/**
 * Selfview Fragment of Vision Mainview
 */
public class SelfViewFragment extends FragmentWithOnClickListenerBase implements IWebRtcListener, IMainActivityListener, IUserListener {
    /**
     * Fallback pause image, set through setDefaultImage. It is used when no captured frame is
     * available, and it is shown without the grey filter.
     */
    private Bitmap mDefaultBitmap;
    /**
     * mLastBitmap is the last captured frame that is not a single colour, or the frame restored
     * from saved state. When video resumes it is moved to mLastBitmap2, which stays as the last
     * fallback in saveBitmapIfNotEmpty.
     */
    private Bitmap mLastBitmap, mLastBitmap2;
    /**
     * Full height of the container in pixels, recorded the first time prepareSelfview sizes it.
     * expand animates toward this height and takes its duration from it.
     */
    private int mSavedSelfViewHeight = 0;
    /**
     * Lets the body of prepareSelfview run once per fragment instance.
     */
    private boolean mInitialized = false;
    /**
     * Icons for the hide button, loaded lazily. collapse sets the minimize icon and expand sets
     * the maximize icon.
     */
    private Drawable mMinimizeTbBitmapWithKey = null;
    private Drawable mMaximizeTbBitmapWithKey = null;
    /**
     * Volatile because the UI thread writes it in onCreateViewExtended and onDestroyViewExtended
     * while the initSurface thread reads it in its polling loop.
     */
    private volatile boolean mInitSurfaceCancelled = false;

    /**
     * Sink handed to WebRTCController. Its target becomes the renderer view once the camera is
     * ready, and it is set back to null when the view is destroyed.
     */
    private final WebRTCController.ProxyVideoSink mLocalProxyRenderer = new WebRTCController.ProxyVideoSink();

    private static final String TAG = "SelfViewFragment";

    public SelfViewFragment() {
        super();
    }

    /**
     * Takes effect only for overlays drawn after this call; an image that is already displayed is
     * not replaced.
     */
    public void setDefaultImage(Bitmap defaultImage) {
        mDefaultBitmap = defaultImage;
    }

    // region Lifecycle Management
    @Override
    public View onCreateViewExtended(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // Clears a cancellation left by an earlier onDestroyViewExtended or by a camera failure in
        // initSurface. Without it, a recreated view would never bind its renderer.
        mInitSurfaceCancelled = false;
        return inflater.inflate(
                R.layout.vision_fragment_selfview_with_texture_view_renderer,
                container,
                false
        );
    }

    /**
     * Polls for the camera on a new thread so the UI thread is not blocked. Checks 1 and 2 each
     * sleep 500 ms. If the camera is still not ready at check 3, the method reports a camera
     * error, marks itself cancelled and ends, so the wait lasts about one second at most. When the
     * camera is ready, the controller gets the renderer and the proxy sink, and the renderer is
     * set to mirror its image.
     */
    private void initSurface(View selfView) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // The root passed in is the fragment view, from onActivityCreatedExtended or
                    // onLowConsumptionModeChanged. The renderer is looked up once, before any
                    // waiting.
                    final View localRenderer = selfView.findViewById(R.id.webrtc_selfview);
                    int attemptNumber = 0;
                    // The loop also ends as soon as onDestroyViewExtended sets the cancellation
                    // flag.
                    while(!mInitSurfaceCancelled && !WebRTCController.getInstance().isCameraInitialized()) {
                        attemptNumber++;
                        try {
                            // The counter is incremented before this test, so exactly two 500 ms
                            // sleeps happen before the failure branch is taken.
                            if(attemptNumber <= 2) {
                                ANWDebug.log(TAG, "Camera is not initialized, wait 500 ms (" + attemptNumber + ")");
                                sleep(500);
                            } else {
                                ANWDebug.log(TAG, "Camera cannot be initialized, quitting", ANWDebug.eSeverityType.ERROR);
                                // The error is raised from the background thread, passing whatever
                                // getActivity() returns at that moment.
                                MainActivityController.getInstance().initCameraError(getActivity());
                                // Setting the flag also makes any later initSurface call, such as
                                // the one from onLowConsumptionModeChanged, finish without
                                // binding. This lasts until onCreateViewExtended clears the flag.
                                mInitSurfaceCancelled = true;
                                return;
                            }

                        } catch(InterruptedException ie) {
                            // The loop continues after an interrupt. The attempt was already
                            // counted, so interrupts also move toward the three-check limit.
                            Log.d(TAG, "InterruptedException " +ie);
                        }
                    }

                    // Checked again because the view may have been destroyed during the last
                    // sleep. Binding a released renderer has to be avoided.
                    if(!mInitSurfaceCancelled) {
                        // Passes false as the last argument, while onWebRtcReconnected passes true
                        // when it binds the same view again.
                        WebRTCController.getInstance()
                                .setLocalRenderer(localRenderer, mLocalProxyRenderer, false);
                        // The layout can provide either the project's TextureViewRenderer or
                        // WebRTC's SurfaceViewRenderer. Both get the sink target and mirroring.
                        if (localRenderer instanceof TextureViewRenderer) {
                            mLocalProxyRenderer.setTarget((TextureViewRenderer) localRenderer);
                            ((TextureViewRenderer) localRenderer).setMirror(true);
                        } else {
                            ((SurfaceViewRenderer) localRenderer).setMirror(true);
                            mLocalProxyRenderer.setTarget((SurfaceViewRenderer) localRenderer);
                        }


                    }
                } catch (Exception e) {
                    // Any exception, including a failed cast when the view is neither renderer
                    // type, is logged and ends the thread without binding.
                    ANWDebug.log(TAG, e);
                }

            }
        }.start();
    }

    @Override
    public void onActivityCreatedExtended(@Nullable Bundle savedInstanceState) {
        final View view = getView();
        final View selfView = getView().findViewById(R.id.webrtc_selfview);

        // Camera setup is skipped after an earlier camera error or in low consumption mode.
        // onLowConsumptionModeChanged starts it again when that mode is turned off.
        boolean isInitCameraError = MainActivityController.getInstance().isInitCameraError();
        boolean isLowConsumptionMode = WebRTCController.getInstance().isLowConsumptionMode();

        if(!isInitCameraError && !isLowConsumptionMode) {
            initSurface(view);
        } else {
            ANWDebug.log(TAG, "Not calling initSurface"
                    + ", isInitCameraError=" + isInitCameraError
                    + ", lowConsumptionMode=" + isLowConsumptionMode);
        }

        // On recreation only the saved frame is restored. prepareSelfview is not scheduled on this
        // path and no loaded event is raised.
        if(savedInstanceState != null) {
            // The key matches the one written in onSaveInstanceState.
            byte[] lastImageArray = savedInstanceState.getByteArray("LastImage");

            if(lastImageArray != null) {
                mLastBitmap = BitmapFactory.decodeByteArray(lastImageArray, 0, lastImageArray.length);
            }
        } else {
            final LayoutInflater inflater = getActivity().getLayoutInflater();
            // prepareSelfview reads measured widths and heights of the empty zone and header, so
            // it runs through the observer helper once the self view has been laid out.
            ViewObserverHelper.execute(selfView, new ViewObserverHelper.ViewObserverCallback() {
                @Override
                public void execute() {
                    prepareSelfview(inflater);
                    // The icons are preloaded here only if the hide button exists. Otherwise
                    // showHideSelfView loads them on first use.
                    ImageView hideSelfImage = (ImageView) getActivity().findViewById(R.id.video_button_hideself);

                    if(hideSelfImage != null) {
                        mMinimizeTbBitmapWithKey =  AppCompatResources.getDrawable(getContext(), R.drawable.vision_mobile_44_minimize_tb);
                        mMaximizeTbBitmapWithKey =  AppCompatResources.getDrawable(getContext(), R.drawable.vision_mobile_44_maximize_tb);
                    }

                    // onEventReceived handles this event type by hiding the self view when the
                    // shared visibility flag is false.
                    MainServiceController.getInstance().raiseEvent(VisionMainServiceCallback.MAIN_ACTIVITY_SELFVIEW_LOADED_CALLBACK, null);
                }
            });
        }

        // Registers the fragment for the WebRTC, user and main activity callbacks.
        // onDestroyViewExtended removes the registration.
        MainServiceController.getInstance().addServiceListener(this, true);

    }

    @Override
    public void onResume() {
        super.onResume();

        // In low consumption mode the container collapses to height 0 each time the fragment
        // resumes.
        if(WebRTCController.getInstance().isLowConsumptionMode()) {
            Log.d(TAG, "Hiding self view");
            showHideSelfView(false);
        }
    }

    @Override
    public void onDestroyViewExtended() {
        Log.d(TAG, "onDestroyViewExtended called");
        // Set first, so an init thread that is still polling stops at its next check instead of
        // binding the renderer that is about to be released.
        mInitSurfaceCancelled = true;
        // Detaching the sink stops frames from being forwarded to a view that is being torn down.
        mLocalProxyRenderer.setTarget(null);

        View selfView = getView().findViewById(R.id.webrtc_selfview);

        MainServiceController.getInstance().removeServiceListener(this);

        // The renderer is released according to its concrete type, as in initSurface.
        if (selfView instanceof TextureViewRenderer) {
            ((TextureViewRenderer)selfView).release();
        } else {
            ((SurfaceViewRenderer)selfView).release();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Only the captured frame is kept across recreation. PNG is lossless, so the quality value
        // of 100 has no effect on the output.
        if(mLastBitmap != null) {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            mLastBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
            savedInstanceState.putByteArray("LastImage", byteStream.toByteArray());
        }
    }
    // endregion Lifecycle Management

    /**
     * Prepare Selfview
     */
    private void prepareSelfview(LayoutInflater inflater) {
        // Returns early when the fragment is detached or has already been prepared.
        if(getActivity() == null || mInitialized) {
            return;
        }

        mInitialized = true;

        // The empty zone is a placeholder in the activity layout. The header and the self view
        // container are placed over it.
        View emptyZone = getActivity().findViewById(R.id.vision_mainview_emptyzone);

        // Inflated without a parent; the layout parameters are supplied when the view is added to
        // the container below.
        View content = inflater.inflate(R.layout.vision_selfvideo_controls, null);
        ListenerHelper.setOnClickListener(this, content, R.id.video_button_hideself);
        ListenerHelper.setOnClickListener(this, content, R.id.vision_selfview_pause_control);

        ViewGroup selfviewContainer =  (ViewGroup)getActivity().findViewById(R.id.selfview_container);

        if(selfviewContainer != null) {
            selfviewContainer.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            if(emptyZone != null) {
                // Becomes the header height when a header exists, so the container starts below
                // the header and loses that much height.
                int nHeightOffset = 0;

                View headerControls = getActivity().findViewById((R.id.vision_meeting_header_controls));

                if(headerControls != null) {
                    headerControls.setY(emptyZone.getY());
                    // The width is the empty zone width minus 12 dp. For example, an empty zone
                    // 1080 px wide at density 3 gives 1080 - 36 = 1044 px.
                    headerControls.getLayoutParams().width = (emptyZone.getMeasuredWidth()-CompatUtils.dp2px(getActivity(), 12));
                    // Uses the measured height, which is only valid after a layout pass. This is
                    // why the method runs from the view observer.
                    nHeightOffset = headerControls.getMeasuredHeight();

                    setOnClickListener(headerControls, R.id.vision_dialog_options_video);
                    setOnClickListener(headerControls, R.id.header_button_mute);
                    setOnClickListener(headerControls, R.id.vision_low_consumption_mode_button);

                    // MANAGE VIDEO/MUTE
                    boolean isVideoEnabled = WebRTCController.getInstance().isVideoEnabled();
                    IconsUpdateHelper.updateVideoButton(headerControls, R.id.vision_dialog_options_video, isVideoEnabled);
                    VisionUser me = VisionConferenceController.getInstance().getMyWebUser();
                    // The first flag is the inverse of the user's pending mute state, and the
                    // second is the current mute state.
                    IconsUpdateHelper.updateMuteButton(headerControls, R.id.header_button_mute, !me.isWaitingForMuteState(), me.isMuted());

                    // The low consumption button gets the same pair: the inverse of the pending
                    // flag, then the current mode.
                    IconsUpdateHelper.updateLowConsumptionButton(headerControls, R.id.vision_low_consumption_mode_button, !WebRTCController.getInstance().isWaitingLowConsumptionMode(), WebRTCController.getInstance().isLowConsumptionMode());
                }
                // Example: an empty zone at y 200 with a 120 px header puts the container at y
                // 320. With an empty zone 900 px high, the container gets 900 - 120 = 780 px.
                selfviewContainer.setY(emptyZone.getY() + nHeightOffset);

                selfviewContainer.getLayoutParams().width = (emptyZone.getMeasuredWidth()-CompatUtils.dp2px(getActivity(), 12));
                selfviewContainer.getLayoutParams().height = (emptyZone.getMeasuredHeight()-nHeightOffset);

                // Only the first computed height is kept, and expand later animates back to it.
                if(mSavedSelfViewHeight == 0) {
                    mSavedSelfViewHeight = selfviewContainer.getLayoutParams().height; // saves the chosen selfview height
                }

                // The video button is removed in low consumption mode.
                if(headerControls != null && WebRTCController.getInstance().isLowConsumptionMode()) {
                    View btn = headerControls.findViewById(R.id.vision_dialog_options_video);
                    if (btn != null)
                    {
                        btn.setVisibility(View.GONE); // "Video" button
                    }
                }
            }
        }

        // The shared visibility flag decides between drawing the pause overlay now and collapsing
        // the container.
        if(MainActivityController.getInstance().isSelfviewVisible) {
            boolean isVideoEnabled = WebRTCController.getInstance().isVideoEnabled();

            if(!isVideoEnabled) {
                ImageView pauseImage = (ImageView)getActivity().findViewById(R.id.vision_selfview_pause_image);
                View filterGrey = getActivity().findViewById(R.id.vision_selfview_pause_filter);

                // Overlay choice: a captured frame gets the grey filter, the default image gets no
                // filter, and with neither image only the grey filter is shown. In all three cases
                // the pause image view is made visible.
                if(mLastBitmap != null) {
                    filterGrey.setVisibility(View.VISIBLE);
                    pauseImage.setImageBitmap(mLastBitmap);
                } else if(mDefaultBitmap != null) {
                    pauseImage.setImageBitmap(mDefaultBitmap);
                }
                else
                    filterGrey.setVisibility(View.VISIBLE);
                pauseImage.setVisibility(View.VISIBLE);
            }
        } else {
            // When the self view is marked hidden, the freshly placed container is collapsed right
            // away.
            collapse();
        }
    }

    @Override
    public void onClickById(int id) {
        // Dispatches clicks from the self view controls and the header buttons registered in
        // prepareSelfview.
        if(id == R.id.video_button_hideself) {
            toggleShowSelfView();
        } else if(id == R.id.vision_selfview_pause_control){
            // The pause area ignores taps in low consumption mode.
            if(WebRTCController.getInstance().isLowConsumptionMode()) {
                // No-op
            }
            else {
                // While the self view is shown, a tap toggles video and updates the video icon in
                // both the header and the right navigation view. While it is collapsed, a tap
                // expands it instead.
                if(MainActivityController.getInstance().isSelfviewVisible) {
                    boolean isVideoEnabled = WebRTCController.getInstance().toggleVideo();
                    IconsUpdateHelper.updateVideoButton(getActivity().findViewById((R.id.vision_meeting_header_controls)), R.id.vision_dialog_options_video, isVideoEnabled);
                    IconsUpdateHelper.updateVideoButton(getActivity().findViewById((R.id.vision_main_activity_navigation_view_right)), R.id.vision_dialog_options_video, isVideoEnabled);
                } else {
                    toggleShowSelfView();
                }
            }
        } else if(id == R.id.vision_dialog_options_video){
            // The header video button updates only the header icon.
            boolean isVideoEnabled = WebRTCController.getInstance().toggleVideo();
            IconsUpdateHelper.updateVideoButton(getActivity().findViewById((R.id.vision_meeting_header_controls)), R.id.vision_dialog_options_video, isVideoEnabled);
        } else if(id == R.id.header_button_mute){
            // The mute icon changes later, through onUserPropertyChange.
            VisionServerCommandsHelper.selfMuteToggle();
        } else if(id == R.id.vision_low_consumption_mode_button) {
            toggleLowConsumptionMode();
        }
    }


    private void toggleLowConsumptionMode() {
        // While a mode change is still pending, further taps are only logged, so a second toggle
        // is not sent.
        if (WebRTCController.getInstance().isWaitingLowConsumptionMode()) {
            ANWDebug.log(TAG, "Spam Click on LowConsumptionMode button");
        } else {
            // Display WAIT
            VisionPopupController.getInstance().displayGlobalPopup(VisionPopupController.MessageType.MESSAGETYPE_WAIT_LOW_CONSUMPTION);

            WebRTCController.getInstance().lowConsumptionModeToggle();

            // Passes false where the other calls pass the inverse of the pending flag, so the
            // button is drawn in its pending state until onLowConsumptionModeChanged redraws it.
            IconsUpdateHelper.updateLowConsumptionButton(getActivity().findViewById((R.id.vision_meeting_header_controls))
                    , R.id.vision_low_consumption_mode_button
                    , false
                    , WebRTCController.getInstance().isLowConsumptionMode());
        }
    }


    //region UserInterface

    /**
     * The picture-in-picture window shows the remote video alone, so the self view is hidden
     * (collapsed on tablets, faded out on phones).
     */
    public void startPiP() {
        // On tablets the container collapses by height animation. On phones it fades to alpha 0
        // through showSelfView, which does nothing while the left drawer is open.
        if (MainService.isTablet) {
            showHideSelfView(false);
        } else {
            showSelfView(0);
        }
    }

    private void showHideSelfView(boolean showSelfView) {
        // Loads the two icons if the preload in onActivityCreatedExtended did not run.
        ImageView hideSelfImage = (ImageView) getActivity().findViewById(R.id.video_button_hideself);

        if(hideSelfImage != null) {
            if(mMinimizeTbBitmapWithKey == null || mMaximizeTbBitmapWithKey == null){
                mMinimizeTbBitmapWithKey =  AppCompatResources.getDrawable(getContext(), R.drawable.vision_mobile_44_minimize_tb);
                mMaximizeTbBitmapWithKey =  AppCompatResources.getDrawable(getContext(), R.drawable.vision_mobile_44_maximize_tb);
            }
        }

        if(showSelfView) {
            expand();
        } else {
            collapse();
        }

        // Logs the participant list after each show or hide.
        ANWDebug.log(TAG, "" + VisionConferenceController.getInstance().getConference().getListParticipants());
    }

    /**
     * Grows the container from the 70 px floor to the saved height, keeping the empty zone equal
     * to the container height plus the controls bar height, and marks the self view as visible.
     */
    private void expand() {
        final View v = getActivity().findViewById(R.id.selfview_container);
        final View emptyZone = getActivity().findViewById(R.id.vision_mainview_emptyzone);
        final View participantList = getActivity().findViewById(R.id.vision_mainview_participants_fragment);
        ImageView hideSelfImage = (ImageView) getActivity().findViewById(R.id.video_button_hideself);
        ImageView pauseImage = (ImageView)getActivity().findViewById(R.id.vision_selfview_pause_image);
        final View showselfText = getActivity().findViewById(R.id.vision_showself_text);

        // Only these three views are checked. The pause image, the show-self text and the
        // participant list are used without null checks.
        if(hideSelfImage == null || v == null || emptyZone == null) {
            return;
        }

        hideSelfImage.setImageDrawable(mMaximizeTbBitmapWithKey);

        // Layout parameters are in pixels, so this floor is 70 px and not 70 dp.
        int height = 70; // 70 = minSelfviewHeight
        v.getLayoutParams().height = height;

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The heights are updated on every frame. On the final frame (1.0) the saved
                // height is applied exactly. The empty zone is always the self view
                // height plus the controls bar height.
                if(interpolatedTime != 1.0f) {
                    // Example with a saved height of 780: at 0.05 the height is 39, raised to the
                    // floor of 70; at 0.5 it is 390; the final frame applies 780.
                    int curHeight = (int) (mSavedSelfViewHeight * interpolatedTime);

                    if (curHeight < height) {
                        curHeight = height;
                    }

                    v.getLayoutParams().height = curHeight;
                    emptyZone.getLayoutParams().height = curHeight + getResources().getDimensionPixelSize(R.dimen.vision_selfview_controls_height);
                } else {
                    // The floor also covers a saved height that is still 0 or below 70.
                    int finalHeight = Math.max(mSavedSelfViewHeight, height);
                    v.getLayoutParams().height = finalHeight;
                    emptyZone.getLayoutParams().height = finalHeight + getResources().getDimensionPixelSize(R.dimen.vision_selfview_controls_height);
                }

                v.requestLayout();
                emptyZone.requestLayout();
                // Relayout is requested on the participant list too, since its space depends on
                // the empty zone height.
                participantList.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 4 ms per dp
        a.setDuration((int) (mSavedSelfViewHeight / v.getContext().getResources().getDisplayMetrics().density)*4);
        v.startAnimation(a);
        // The hint text is hidden as soon as the expansion starts; collapse shows it again on its
        // last frame.
        showselfText.setVisibility(View.INVISIBLE);

        boolean isVideoEnabled = WebRTCController.getInstance().isVideoEnabled();

        // collapse hides the pause image, so it is shown again here while video is off.
        if(!isVideoEnabled) {
            pauseImage.setVisibility(View.VISIBLE);
        }

        // The flag changes when the animation starts, not when it ends.
        MainActivityController.getInstance().isSelfviewVisible = true;
    }

    private void collapse() {
        Log.d(TAG, "collapse called");
        // In low consumption mode the container collapses to nothing; otherwise it keeps the 70 px
        // strip.
        final int targetHeight = WebRTCController.getInstance().isLowConsumptionMode() ? 0 : 70; // no selfview or 70 = minSelfviewHeight
        final View v = getActivity().findViewById(R.id.selfview_container);
        final View emptyZone = getActivity().findViewById(R.id.vision_mainview_emptyzone);

        if(v == null || emptyZone == null) {
            return;
        }

        // Captured before the container's layout height is changed below. The measured height
        // keeps its value until the next layout pass, so this is the size at the moment of the
        // call.
        final int initialHeight = v.getMeasuredHeight();
        final View participantList = getActivity().findViewById(R.id.vision_mainview_participants_fragment);
        ImageView hideSelfImage = (ImageView) getActivity().findViewById(R.id.video_button_hideself);
        ImageView pauseImage = (ImageView)getActivity().findViewById(R.id.vision_selfview_pause_image);
        final View showselfText = getActivity().findViewById(R.id.vision_showself_text);

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if(emptyZone == null) {
                    return;
                }

                // The last frame applies the exact target height and shows the hint text.
                if (interpolatedTime == 1.0f) {
                    v.getLayoutParams().height = targetHeight;
                    emptyZone.getLayoutParams().height = targetHeight + getResources().getDimensionPixelSize(R.dimen.vision_selfview_controls_height);
                    showselfText.setVisibility(View.VISIBLE);
                } else {
                    // Example with an initial height of 780: at 0.5 the height is 780 - 390 = 390;
                    // at 0.95 it is 780 - 741 = 39, raised to the 70 px target.
                    int curHeight = initialHeight - (int) (initialHeight * interpolatedTime);
                    if(curHeight < targetHeight)
                        curHeight = targetHeight;
                    v.getLayoutParams().height = curHeight;
                    emptyZone.getLayoutParams().height = curHeight + getResources().getDimensionPixelSize(R.dimen.vision_selfview_controls_height);
                }

                v.requestLayout();
                emptyZone.requestLayout();
                participantList.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        if(hideSelfImage != null){
            hideSelfImage.setImageDrawable(mMinimizeTbBitmapWithKey);

            // Before the animation starts, the container height is set to the hide button's
            // current height. The first animation frame then replaces it.
            v.getLayoutParams().height = hideSelfImage.getHeight();
        }

        MainActivityController.getInstance().isSelfviewVisible = false;

        if(pauseImage != null){
            pauseImage.setVisibility(View.INVISIBLE);
        }

        // 4 ms per dp
        a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density)*4);
        Log.d(TAG, "Starting animation...");
        v.startAnimation(a);
    }

    private void toggleShowSelfView() {
        // Reads the shared flag instead of local state, so a change made elsewhere in the app is
        // respected.
        boolean bSelfviewShown = MainActivityController.getInstance().isSelfviewVisible;
        showHideSelfView(!bSelfviewShown);
    }

    //endregion UserInterface

    //region WebRTC callbacks
    @Override
    public void onWebRtcConnectedPreCall(com.sydabex.vision.service.MainService sender, Bundle eventExtra) {
        // No-op
    }

    @Override
    public void onWebRtcConnected(Bundle eventExtra) {
        // No-op
    }

    @Override
    public void onWebRtcConnectionFailedPreCall(com.sydabex.vision.service.MainService sender, Bundle eventExtra) {
        // No-op
    }

    @Override
    public void onWebRtcConnectionFailed(Bundle eventExtra) {
        // No-op
    }

    @Override
    public void onWebRtcIceGatheringCompletePreCall(com.sydabex.vision.service.MainService sender, Bundle eventExtra) {
        // No-op
    }

    @Override
    public void onWebRtcIceGatheringComplete(Bundle eventExtra) {
        // No-op
    }

    @Override
    public void onWebRtcDisconnectedPreCall(com.sydabex.vision.service.MainService sender, Bundle eventExtra) {
        // No-op
    }

    @Override
    public void onWebRtcDisconnected(Bundle eventExtra) {
        // No-op
    }

    @Override
    public void onWebRtcDisposedPreCall(com.sydabex.vision.service.MainService sender, Bundle eventExtra) {
        // No-op
    }

    @Override
    public void onWebRtcDisposed(Bundle eventExtra) {
        // No-op
    }

    @Override
    public void onWebRtcReconnectionFailedPreCall(com.sydabex.vision.service.MainService sender, Bundle eventExtra) {
        // No-op
    }

    @Override
    public void onWebRtcReconnectionFailed(Bundle eventExtra) {
        // No-op
    }

    @Override
    public void onWebRtcReconnectedPreCall(com.sydabex.vision.service.MainService sender, Bundle eventExtra) {
        // No-op
    }

    @Override
    public void onWebRtcReconnected(Bundle eventExtra) {
        // After a reconnection the overlay matches the current video state, the renderer is bound
        // again with true as the last argument, and any camera error is cleared.
        View selfView = getView().findViewById(R.id.webrtc_selfview);

        // A forced pause turns the local video track off again after reconnecting.
        if(WebRTCController.getInstance().isVideoForceToPause()) {
            WebRTCController.getInstance().enableLocalVideoTrack(false);
        }

        View filterGrey = getActivity().findViewById(R.id.vision_selfview_pause_filter);
        ImageView pauseImage = (ImageView) getActivity().findViewById(R.id.vision_selfview_pause_image);

        if (!WebRTCController.getInstance().isVideoEnabled()) {
            // The saved frame is reused only if its size equals the renderer's current size.
            // Otherwise the default image is shown without the grey filter.
            if (mLastBitmap != null && mLastBitmap.getWidth() == selfView.getWidth() && mLastBitmap.getHeight() == selfView.getHeight()) {
                filterGrey.setVisibility(View.VISIBLE);
                pauseImage.setImageBitmap(mLastBitmap);
                pauseImage.setVisibility(View.VISIBLE);
            } else if(mDefaultBitmap != null) {
                pauseImage.setImageBitmap(mDefaultBitmap);
                pauseImage.setVisibility(View.VISIBLE);
            }
        } else {
            // With video on, both overlay views are removed from layout with GONE.
            filterGrey.setVisibility(View.GONE);
            pauseImage.setVisibility(View.GONE);
        }

        WebRTCController.getInstance().setLocalRenderer(selfView, mLocalProxyRenderer, true);

        if (WebRTCController.getInstance().isCameraError())
        {
            WebRTCController.getInstance().resetCameraError();
        }
    }

    @Override
    public void onWebRtcVideoStateChangedPreCall(com.sydabex.vision.service.MainService sender, Bundle eventExtra) {
        // No-op
    }

    @Override
    public void onWebRtcVideoStateChanged(Bundle eventExtra) {
        FragmentActivity activity = getActivity();

        if(activity != null) {
            // Reads the boolean under "value"; true means video is paused. The cast unboxes the
            // value, so the key has to be present.
            boolean isPaused = (boolean) eventExtra.get("value");
            View filterGrey = activity.findViewById(R.id.vision_selfview_pause_filter);

            // Only a TextureViewRenderer can supply a frame, so nothing changes when the layout
            // uses a SurfaceViewRenderer.
            if(getActivity().findViewById(R.id.webrtc_selfview) instanceof TextureViewRenderer) {
                TextureViewRenderer selfView = (TextureViewRenderer)getActivity().findViewById(R.id.webrtc_selfview);
                ImageView pauseImage = (ImageView) getActivity().findViewById(R.id.vision_selfview_pause_image);

                if (isPaused) {
                    // An existing saved frame is preferred. A new frame is read from the renderer
                    // only when none is saved.
                    Bitmap bitmap = mLastBitmap;

                    if(bitmap == null) {
                        bitmap = selfView.getBitmap();

                        // Check if bitmap is empty
                        if (bitmap != null) {
                            // The result is the new frame if it is not a single colour. Otherwise
                            // it falls back to mLastBitmap, then mLastBitmap2.
                            bitmap = saveBitmapIfNotEmpty(bitmap);
                        }
                    }

                    if(bitmap != null) {
                        pauseImage.setImageBitmap(bitmap);
                        pauseImage.setVisibility(View.VISIBLE);
                        filterGrey.setVisibility(View.VISIBLE);
                    } else if(mDefaultBitmap != null) {
                        pauseImage.setImageBitmap(mDefaultBitmap);
                        pauseImage.setVisibility(View.VISIBLE);
                    }
                } else {
                    // On resume the overlay is hidden. The saved frame moves to mLastBitmap2, so
                    // the next pause captures a fresh frame but can still fall back to this one.
                    filterGrey.setVisibility(View.INVISIBLE);
                    pauseImage.setVisibility(View.INVISIBLE);

                    if(mLastBitmap != null) {
                        mLastBitmap2 = mLastBitmap;
                        mLastBitmap = null;
                    }
                }
            }

        }
    }

    @Nullable
    private Bitmap saveBitmapIfNotEmpty(Bitmap bitmap) {
        if(bitmap != null) {
            Bitmap mTempLastBitmap = Bitmap.createBitmap(bitmap.getWidth(),
                    bitmap.getHeight(), bitmap.getConfig());
            mTempLastBitmap.eraseColor(bitmap.getPixel(0, 0));

            if(bitmap.sameAs(mTempLastBitmap)) {
                bitmap = null;
            } else {
                mLastBitmap = bitmap;
            }
        }

        // After an empty frame, the earlier saved frames are returned in order. The result is null
        // only when both are null.
        if(bitmap == null) {
            if(mLastBitmap != null) {
                bitmap = mLastBitmap;
            } else {
                bitmap = mLastBitmap2;
            }
        }

        return bitmap;
    }

    @Override
    public void onChangeModeScrollCallback(Bundle data) {
        // Phones only. The "alpha" value from the callback is used as a percentage, so 100 is
        // fully opaque.
        if (!MainService.isTablet) {
            int iAlpha = data.getInt("alpha");
            showSelfView(iAlpha);
        }
    }

    /**
     * Sets the container opacity from a percentage and shows the container only for a positive
     * value outside low consumption mode.
     */
    private void showSelfView(int iAlpha) {
        if(getActivity() == null) {
            return;
        }

        // Low consumption mode forces full transparency whatever value was passed.
        if(WebRTCController.getInstance().isLowConsumptionMode()) {
            iAlpha = 0;
        }

        DrawerLayout drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.vision_main_activity_drawer);
        View view = getActivity().findViewById(R.id.selfview_container);
        if (view == null) {
            return;
        }
        boolean canShowSelfview = false;
        // While the left drawer is open, the call is ignored unless low consumption mode is on.
        if (drawerLayout == null || !drawerLayout.isDrawerOpen(Gravity.START) || WebRTCController.getInstance().isLowConsumptionMode()) {
            canShowSelfview = true;
        }

        if (canShowSelfview == false) {
            return;
        }

        // Example: 50 becomes an alpha of 0.5.
        view.setAlpha(((float) iAlpha) / 100.f);

        // INVISIBLE keeps the container's space in the layout, unlike GONE.
        if ((iAlpha > 0) && (!WebRTCController.getInstance().isLowConsumptionMode())) {
            Log.d(TAG,"Setting visibility to VISIBLE");
            view.setVisibility(View.VISIBLE);
        } else {
            Log.d(TAG,"Setting visibility to INVISIBLE");
            view.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onInitCameraErrorCallback(Bundle eventExtra) {

    }

    @Override
    public void onInitCameraErrorCallbackPreCall(com.sydabex.vision.service.MainService sender, Bundle eventExtra) {
    }

    @Override
    public void onLowConsumptionModeChangedPreCall(com.sydabex.vision.service.MainService sender, Bundle eventExtra) {
        // No-op
    }

    @Override
    public void onLowConsumptionModeChanged(Bundle eventExtra) {
        // When the mode is turned off, the current renderer is released and initSurface starts
        // again on the fragment root to rebind the camera.
        if (WebRTCController.getInstance().isLowConsumptionMode() == false) {
            View selfView = getView().findViewById(R.id.webrtc_selfview);

            if (selfView instanceof TextureViewRenderer) {
                ((TextureViewRenderer)selfView).release();
            } else {
                ((SurfaceViewRenderer)selfView).release();
            }

            initSurface(getView());
        }

        // Tablets redraw the mode button and expand or collapse the container. Phones fade it
        // fully in or out.
        if (MainService.isTablet) {
            IconsUpdateHelper.updateLowConsumptionButton(getActivity().findViewById((R.id.vision_meeting_header_controls))
                    , R.id.vision_low_consumption_mode_button
                    , !WebRTCController.getInstance().isWaitingLowConsumptionMode()
                    , WebRTCController.getInstance().isLowConsumptionMode());

            showHideSelfView(!WebRTCController.getInstance().isLowConsumptionMode());
        } else {
            showSelfView(WebRTCController.getInstance().isLowConsumptionMode() ? 0 : 100);

        }
    }

    //endregion WebRTC callbacks

    //region VisionConference callbacks
    @Override
    public void onUserPropertyChangePreCall(com.sydabex.vision.service.MainService sender, Bundle eventExtra) {
        // No-op
    }

    @Override
    public void onUserPropertyChange(Bundle eventExtra) {
        // The "now" flag defaults to true when the event does not carry it.
        boolean isNow = false;
        UserController.UserProperty property = (UserController.UserProperty) eventExtra.get("property");
        String webUserId = (String) eventExtra.get("userId");

        // Only mute changes are handled, and only for the local user.
        switch (property) {
            case IS_MUTED:
                if(VisionConferenceController.getInstance().isMe(webUserId)) {

                    boolean isMuted = (boolean)eventExtra.get("value");
                    if(eventExtra.get("now") != null)
                        isNow = (boolean)eventExtra.get("now");
                    else
                        isNow = true;
                    IconsUpdateHelper.updateMuteButton(getActivity().findViewById(R.id.vision_meeting_header_controls), R.id.header_button_mute, isNow, isMuted);
                }
                break;
        }
    }

    @Override
    public void onUserUpdatedPreCall(com.sydabex.vision.service.MainService sender, Bundle eventExtra) {
        // No-op
    }

    @Override
    public void onUserUpdated(Bundle eventExtra) {
        // No-op
    }



    //endregion VisionConference callbacks


    //region MainActivity events
    @Subscribe
    public void onEventReceived(MainServiceController.CustomEvent event) {
        // @Subscribe handlers run on the posting thread by default, so UI work is moved to the UI
        // thread.
        if (getActivity() == null) {
            return;
        }

        final SelfViewFragment fragment = this;
        getActivity().runOnUiThread(() -> {
            switch (event.getType()) {
                case BACKGROUND_MANAGER_ON_FOREGROUND:
                    // Calls the base class onResume, not this class's override, so the low
                    // consumption collapse in onResume is not repeated here.
                    super.onResume();

                    FragmentActivity activity = fragment.getActivity();

                    if (activity != null) {

                        // Coming back to the foreground shows the grey filter when video is paused
                        // or forced to pause. The pause image is left as it was.
                        boolean isVideoPaused = !WebRTCController.getInstance().isVideoEnabled();
                        boolean isVideoForcedToPause = WebRTCController.getInstance().isVideoForceToPause();
                        View filterGrey = activity.findViewById(R.id.vision_selfview_pause_filter);

                        if (filterGrey != null) {
                            // Handle grey filter
                            if (isVideoPaused || isVideoForcedToPause)
                            {
                                filterGrey.setVisibility(View.VISIBLE);
                            }
                            else {
                                filterGrey.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                    break;

                case MAIN_ACTIVITY_SELFVIEW_LOADED_CALLBACK:
                    // hide selfview
                    if (MainActivityController.getInstance().isSelfviewVisible == false)
                    {
                        fragment.showHideSelfView(false);
                    }
                    break;
            }
        });
    }

    @Override
    public void onAskCloseChatCallback(Bundle bundle){
        //No-op
    }

    @Override
    public void onAskCloseChatCallbackPreCall(com.sydabex.vision.service.MainService sender, Bundle bundle) {
        //No-op
    }

    @Override
    public void onAskDisconnectionCallback(Bundle bundle) {
        //No-op
    }

    @Override
    public void onAskDisconnectionCallbackPreCall(com.sydabex.vision.service.MainService sender, Bundle bundle) {
        //No-op
    }

    @Override
    public void onAskOpenCloseLowConsumptionConfirmCallback(Bundle bundle) {
        //No-op
    }

    @Override
    public void onAskOpenCloseLowConsumptionConfirmCallbackPreCall(com.sydabex.vision.service.MainService sender, Bundle bundle) {
        //No-op
    }

    @Override
    public void onAskOpenChatCallback(Bundle bundle) {
        //No-op
    }

    @Override
    public void onAskOpenChatCallbackPreCall(com.sydabex.vision.service.MainService sender, Bundle bundle) {
        //No-op
    }

    @Override
    public void onChangeModeCallback(Bundle bundle){
        // No-op

    }

    @Override
    public void onChangeModeCallbackPreCall(com.sydabex.vision.service.MainService sender, Bundle bundle){

    }

    @Override
    public void onChangeModeScrollCallbackPreCall(com.sydabex.vision.service.MainService sender, Bundle bundle) {
        // No-op
    }

    @Override
    public void onToggleParticipantsViewCallback(Bundle bundle) {
        // No-op
    }

    @Override
    public void onToggleParticipantsViewCallbackPreCall(com.sydabex.vision.service.MainService sender, Bundle bundle) {
        // No-op
    }

    @Override
    public void onMainActivityDialogClosed(Bundle bundle)
    {
        // No-op
    }

    @Override
    public void onMainActivityDialogClosedPreCall(com.sydabex.vision.service.MainService sender, Bundle bundle)
    {
        // No-op
    }

    @Override
    public void onMainActivityDialogOpened(Bundle bundle)
    {
        // No-op
    }

    @Override
    public void onMainActivityDialogOpenedPreCall(com.sydabex.vision.service.MainService sender, Bundle bundle)
    {
        // No-op
    }
    //endregion MainActivity events
}
