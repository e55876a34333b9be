/*
 * Runs the in-conference screen. onCreate inflates and stacks the self view, the video controls,
 * the participant list, the navigation drawer and the chat container. On tablets it also adds a
 * draggable popup that mirrors the remote video or another participant's shared screen. State that
 * must outlive a recreation, such as chat open, fullscreen and the carousel mode, is kept in the
 * MainActivityController singleton, while other singletons hold conference, WebRTC and sharing
 * state. After registering with MainServiceController, the screen is driven by service callbacks,
 * each paired with a PreCall variant that also receives the service, and by EventBus events
 * replayed on the UI thread.
 */
package com.sydabex.vision.main;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.design.widget.NavigationView;
import android.support.transition.Fade;
import android.support.transition.TransitionManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydabex.common.components.SmoothCheckBoxWithText;
import com.sydabex.common.components.carouselview.CarouselView;
import com.sydabex.common.components.floatingactionbutton.FloatingActionButton;
import com.sydabex.common.components.floatingactionbutton.FloatingActionsMenu;
import com.sydabex.common.controllers.PermissionController;
import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.vision.models.RSPConferenceRights;
import com.sydabex.common.service.MainService;
import com.sydabex.common.tools.CompatUtils;
import com.sydabex.common.tools.ListenerHelper;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.tools.ViewObserverHelper;
import com.sydabex.vision.R;
import com.sydabex.vision.activities.DialogFragmentBase;
import com.sydabex.vision.activities.FragmentActivityBase;
import com.sydabex.vision.activities.fragments.SelfViewFragment;
import com.sydabex.vision.activities.fragments.chat.ChatFragment;
import com.sydabex.vision.activities.fragments.dialogs.ExitConferenceDialogFragment;
import com.sydabex.vision.activities.fragments.dialogs.InviteByPhoneDialogFragment;
import com.sydabex.vision.components.AnimateImageButton;
import com.sydabex.vision.components.MessageDialogFragment;
import com.sydabex.vision.components.TextureViewRenderer;
import com.sydabex.vision.components.WaitLowConsumptionModeDialogFragment;
import com.sydabex.vision.components.button.ButtonBadge;
import com.sydabex.vision.components.shareview.AppShareView;
import com.sydabex.vision.controllers.MainActivityController;
import com.sydabex.vision.controllers.ScreenSharingController;
import com.sydabex.vision.controllers.UserController;
import com.sydabex.vision.controllers.VisionAppShareController;
import com.sydabex.vision.controllers.VisionBackgroundController;
import com.sydabex.vision.controllers.VisionChatController;
import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.controllers.VisionConnectionController;
import com.sydabex.vision.controllers.VisionInvitationController;
import com.sydabex.vision.controllers.VisionPopupController;
import com.sydabex.vision.controllers.VisionServerCommandsHelper;
import com.sydabex.vision.controllers.VisionTelephonyController;
import com.sydabex.vision.controllers.WebRTCController;
import com.sydabex.vision.models.VisionConference;
import com.sydabex.vision.models.VisionUser;
import com.sydabex.vision.models.chat.VisionConversation;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.VisionMainServiceCallback;
import com.sydabex.vision.service.eventListeners.IAppShareListener;
import com.sydabex.vision.service.eventListeners.IConnectionStateListener;
import com.sydabex.vision.service.eventListeners.IInvitationListener;
import com.sydabex.vision.service.eventListeners.IMainActivityListener;
import com.sydabex.vision.service.eventListeners.IPopupListener;
import com.sydabex.vision.service.eventListeners.IServerCommandsListener;
import com.sydabex.vision.service.eventListeners.IUserListener;
import com.sydabex.vision.service.eventListeners.IVisionConferenceListener;
import com.sydabex.vision.tools.IconsUpdateHelper;
import com.sydabex.vision.tools.viewpropertyobjectanimator.ViewPropertyObjectAnimator;

import java.util.ArrayList;
import java.util.Calendar;

import org.greenrobot.eventbus.Subscribe;

/**
 * Implements one listener interface per family of service events, and many callbacks are empty, so
 * only those that touch this screen's views do work. It is also the View.OnClickListener for the
 * buttons wired with this in onCreate, setupNavigationDrawer, setupRotateHelperMessage,
 * createInviteMenu and createLowConsumptionView.
 */
@SuppressWarnings({"FieldCanBeLocal"})
public class MainActivity extends FragmentActivityBase implements IMainActivityListener, IPopupListener, IConnectionStateListener, IAppShareListener, View.OnClickListener, IInvitationListener, IVisionConferenceListener, IUserListener, IServerCommandsListener {

    private final static String TAG = MainActivity.class.getSimpleName();
    // Tag under which openChatWindow adds the public ChatFragment and closeChatWindow finds it
    // again. openChatWindow also uses it to skip adding a second fragment when one is already
    // attached.
    private final String PUBLIC_CHAT_FRAGMENT_TAG = "PUBLIC_CHAT_FRAGMENT_TAG";
    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    // Static and package-private, so its value is shared by all instances of this activity and
    // readable across the package; hideUIPiP sets it when picture-in-picture begins.
    static boolean isPiPEnable = false;
    // Receives the raw NETWORK_BANDWIDTH_STATS value as text in onEventReceived.
    private TextView mStatsTextView;
    // Stats panel that button_toggle_video_stats shows or hides and vision_video_stats_close
    // hides; onCreate brings it to the front of mRootLayout so it draws above the other children.
    private View mVideoStatsLayout;

    // ScrollingMode vars
    private int mPopupPosX;
    // mPopupPosX and mPopupPosY are the popup's last accepted top-left position in pixels. They
    // are seeded at the bottom-right corner once the popup is laid out, and a drag overwrites an
    // axis only while the new value stays inside the margins checked in ACTION_MOVE.
    private int mPopupPosY;
    // Raw screen coordinates and wall-clock time of the ACTION_DOWN, compared on ACTION_UP to tell
    // a tap from a drag.
    private float mPopupClickX;
    private float mPopupClickY;
    private long mPopupStartClickTime;
    // Set by refreshPopupView while another participant's app share is running. The next
    // refreshAlphaPopupView call then only clears it and leaves both alpha values as they were.
    private boolean mSkipNextAlpha = false;

    // ChatWindow
    private View mSelfView;
    // Parent that receives the self view, the keyboard layout listener and the bringChildToFront
    // calls: the fragments container on tablets, the drawer layout on phones. It must be assigned
    // before attachKeyboardListeners and createSelfview run.
    private ViewGroup mRootLayout;
    private ButtonBadge mPublicChatButton;
    private View mPopupView = null;
    // Sink registered with WebRTCController for the popup's renderer. refreshPopupView points it
    // at the TextureViewRenderer while another participant shares and sets it to null otherwise,
    // and onDestroy clears it as well.
    private final WebRTCController.ProxyVideoSink mPopupProxyRenderer = new WebRTCController.ProxyVideoSink();
    // Horizontal offset the chat container slides to when opened. It is set from the tablet left
    // side bar width in onCreate and re-read from the side bar's layout params when entering
    // fullscreen; until then it stays 0, so the chat opens at the left edge.
    private int mSavedLeftBarWidth;
    // Created only when chat is allowed, so it stays null otherwise; openChatWindow and
    // positionChatWindow return early in that case, and closeChatWindow checks for null.
    private FrameLayout mVisionChatContainer;
    // A value of -1 means the width is not yet known, and positionChatWindow then measures the
    // main view container. Tablet landscape sets it earlier, in onCreate, to 1.3 times the left
    // bar width.
    private int mChatWidth = -1;

    // Keyboard management
    private boolean mKeyboardOpen = false;
    // Makes attachKeyboardListeners idempotent, so the global layout listener is added to the view
    // tree at most once.
    private boolean mKeyboardListenersAttached = false;
    // Set when a conference-lock popup arrives while the app is in the background; onResume shows
    // the deferred popup and clears the flag.
    private boolean mDisplayConfLockPopup = false;
    // Receivers of keyboard show and hide notifications. addKeyboardListener skips duplicates, and
    // openChatWindow registers the chat fragment here.
    private ArrayList<KeyboardListener> mListKeyboardListeners = new ArrayList<>();

    // Implemented by components that need the soft keyboard height; ChatFragment is one, as
    // openChatWindow and closeChatWindow pass it here directly.
    public interface KeyboardListener {
        /**
         * keyboardSize is the pixel height computed in keyboardLayoutListener, with the status bar
         * offset already subtracted.
         */
        void onShowKeyboard(int keyboardSize);
        void onHideKeyboard();
    }

    // Builds the screen in a fixed order: content layout, self view, participant list, video
    // controls, drawer, chat, hints, then the low consumption panel. Positioning that needs
    // measured sizes is deferred to a layout callback, and the activity then registers for service
    // callbacks. Tablets additionally size the left bar and the empty zone from the screen width.
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // All setup sits in one try, so an exception is logged and every later step is skipped,
        // leaving the screen partly built.
        try {
            super.onCreate(savedInstanceState);
            // Obtains the chat controller with this activity as context before any chat view below
            // queries isChatAllowed.
            VisionChatController.getInstance(this);

            MainActivityController mainActivityController = MainActivityController.getInstance();
            VisionConferenceController conferenceController = VisionConferenceController.getInstance();

            // A null bundle means a first creation rather than a system recreation such as a
            // rotation, so controller initialisation and the mute and video on-entry settings are
            // applied only then.
            if (savedInstanceState == null) {
                mainActivityController.initialize();
                conferenceController.muteOnEntry(SettingsController.getInstance().settings.muteOnEntry);
                conferenceController.videoOnEntry(SettingsController.getInstance().settings.videoOnEntry);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Clears any screen sharing request left pending, only on Lollipop or newer
                    // where ScreenSharingController is used.
                    ScreenSharingController.getInstance().setIsWaitingSharing(false);
                }
            }

            // Records a landscape start so that setupRotateHelperMessage no longer brings the
            // rotate hint forward. Nothing here clears the flag, so it persists across
            // recreations.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mainActivityController.alreadyRotatedOnce = true;
            }

            // Must precede every findViewById below, because the drawer, top bar and side bar ids
            // come from this layout.
            setContentView(R.layout.vision_main_activity);
            VisionBackgroundController.getInstance().startBackgroundManager(true);

            if (MainService.isTablet) {
                mRootLayout = findViewById(R.id.vision_mainview_fragments_container);
            }
            else {
                mRootLayout = findViewById(R.id.vision_main_activity_drawer);
            }

            // Needs mRootLayout assigned, since the layout listener is registered on its view
            // tree.
            attachKeyboardListeners();

            // When the layout has a top bar, the parents of the top bar and the left side bar
            // share one LayoutTransition of 1000 ms. This lets the visibility changes made in
            // setFullscreenMode animate the surrounding layout.
            if (findViewById(R.id.vision_mainview_topbar) != null) {
                LayoutTransition lt = new LayoutTransition();
                lt.setDuration(1000);

                ViewGroup parentTopBar = ((ViewGroup)findViewById(R.id.vision_mainview_topbar).getParent());
                ViewGroup parentLeftBar = ((ViewGroup)findViewById(R.id.vision_mainview_left_side_bar).getParent());

                parentTopBar.setLayoutTransition(lt);
                parentLeftBar.setLayoutTransition(lt);
            }

            // Inflate self view
            createSelfview(getLayoutInflater());
            // Looked up only after createSelfview has inflated the container into mRootLayout.
            mSelfView = findViewById(R.id.selfview_container);

            // Uses mSelfView, whose parent receives the participant list in phone landscape, so
            // this call must follow the lookup above.
            addContentViewParticipantList(getLayoutInflater());

            // Runs before setupNavigationDrawer, which searches the whole activity with
            // findViewById, so views added here are already present for it.
            createVideoControlsView(getLayoutInflater());
            setupNavigationDrawer();

            // The chat button is wired before the chat container exists. Its clicks reach
            // openChatWindow only later, after addContentViewChatWindow has created the container.
            setupChatButton();
            addContentViewChatWindow();

            setupRotateHelperMessage();
            // createLowConsumptionView ends with refreshPopupView, which returns at once here
            // because the tablet popup is created later in the layout callback.
            createLowConsumptionView();

            mVideoStatsLayout = findViewById(R.id.vision_video_stats_layout);
            mRootLayout.bringChildToFront(mVideoStatsLayout);

            mStatsTextView = (TextView)findViewById(R.id.vision_video_stats_textview);

            // Both ids are handled by the stats cases in onClick.
            ListenerHelper.setOnClickListener(this, mNavigationView, R.id.button_toggle_video_stats);
            ListenerHelper.setOnClickListener(this, mVideoStatsLayout, R.id.vision_video_stats_close);

            // Work that reads measured sizes, such as positionChatWindow's fallback to the
            // container width and the popup's bottom-right placement, is run through
            // ViewObserverHelper on the decor view instead of inline.
            ViewObserverHelper.execute(getWindow().getDecorView(), new ViewObserverHelper.ViewObserverCallback() {
                @Override
                public void execute() {
                    positionLowConsumptionView();
                    positionViewParticipantList();
                    positionChatWindow();

                    // Tablets get the floating invite menu and the draggable popup. Phones instead
                    // keep the navigation view above the drawer's other children and unlock the
                    // drawer so it can be swiped open.
                    if (MainService.isTablet) {
                        createInviteMenu();

                        createPopupView(getLayoutInflater());
                        // Sets the new popup's visibility and renderer target for the current app
                        // sharing state right after it has been added.
                        refreshPopupView();
                    }
                    else {
                        mDrawerLayout.bringChildToFront(mNavigationView);
                        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    }

                    mRootLayout.bringChildToFront(findViewById(R.id.vision_invite_by_phone_panel));

                    // Reopens a chat that was open before recreation, since isPublicChatOpened
                    // lives in the controller singleton and outlives this instance.
                    if (MainActivityController.getInstance().isPublicChatOpened) {
                        openChatWindow();
                    }
                }
            });

            // Registers for service callbacks; onDestroy removes this listener, and finish
            // unregisters from the event bus.
            MainServiceController.getInstance().addServiceListener(this, true);
            VisionTelephonyController.getInstance().initializeTelephonyManager();
            // Keeps the display on for as long as this window is visible.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // On phones, overlay buttons are transparent in landscape and opaque in portrait. The
            // chat button is the exception: in portrait it is set transparent anyway.
            if (!MainService.isTablet) {
                ViewObserverHelper.execute(getWindow().getDecorView(), new ViewObserverHelper.ViewObserverCallback() {
                    @Override
                    public void execute() {
                        setTransparentButtons(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            mPublicChatButton.setTransparent(true);
                        }
                    }
                });
            }
            else {
                View lsb = findViewById(R.id.vision_mainview_left_side_bar);
                View ez = findViewById(R.id.vision_mainview_emptyzone);
                if (lsb != null && ez != null) {
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

                    // Width in density-independent pixels, of which the left bar takes a fraction,
                    // converted back by CompatUtils.dp2px. For an 800 dp wide screen, portrait
                    // gives 800 / 2.6 ≈ 307.7 dp and landscape 800 / 4.2 ≈ 190.5 dp.
                    float screenWidth = displaymetrics.widthPixels / displaymetrics.density;
                    int width = 0;

                    // In portrait the chat width is computed later from the container width
                    switch(getResources().getConfiguration().orientation) {
                        case Configuration.ORIENTATION_PORTRAIT:
                            width = CompatUtils.dp2px(this, (screenWidth / 2.6f));
                            break;

                        // Landscape also fixes the chat width at 1.3 times the bar: a 381 px bar
                        // gives (int) 495.3 = 495 px. Any other orientation value leaves width at
                        // 0.
                        case Configuration.ORIENTATION_LANDSCAPE:
                            width = CompatUtils.dp2px(this, (screenWidth / 4.2f));
                            mChatWidth = (int)((double)width * 1.3);
                            break;
                    }

                    // Becomes the x offset the chat container slides to in openChatWindow, so the
                    // chat opens just right of the left bar.
                    mSavedLeftBarWidth = width;

                    ViewGroup.LayoutParams params = lsb.getLayoutParams();
                    // With a 381 px bar, the empty zone below gets 381 * 9 / 16 = 214 px in
                    // integer arithmetic, plus the controls height.
                    params.width = width;

                    // Empty zone matches a 16:9 self view plus its controls
                    ez.getLayoutParams().height = width * 9 /16 + getResources().getDimensionPixelSize(R.dimen.vision_selfview_controls_height);

                    // In global video tweak mode the header's low consumption button is hidden.
                    // This matches onLowConsumptionModeChanged, which hides the drawer's low
                    // consumption button in the same mode.
                    if (SettingsController.getInstance().settings.globalVideoTweakMode) {
                        View meetingHeaderControls = findViewById(R.id.vision_meeting_header_controls);
                        if (meetingHeaderControls != null) {
                            AnimateImageButton lowConsumptionModePictoButton = (AnimateImageButton)meetingHeaderControls.findViewById(R.id.vision_low_consumption_mode_button);
                            if (lowConsumptionModePictoButton != null) {
                                lowConsumptionModePictoButton.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (VisionConnectionController.getInstance().isConnected()) {
            Log.d(TAG, "closing global popup");
        }
    }

    // Resyncs everything that may have changed while the activity was paused: deferred lock popup,
    // connection popup, low consumption wait dialog, video and sharing buttons, and camera state.
    @Override
    public void onResume() {
        super.onResume();
        // Shows the lock popup that onEventReceived deferred while in the background, and its
        // callback disconnects. The flag is cleared before show, so a later resume does not show
        // it twice.
        if (mDisplayConfLockPopup) {
            MessageDialogFragment dialogFragment = MessageDialogFragment.createPopupMessage(this, getString(R.string.common_popup_title_login_error), getString(R.string.common_popup_conference_locked));

            dialogFragment.setCallback(() -> VisionConnectionController.getInstance().disconnect(false));
            mDisplayConfLockPopup = false;

            dialogFragment.show();
        }

        // Once both VisionConnectionController and WebRTCController report connected, a lingering
        // connection-lost popup is dismissed.
        if (VisionConnectionController.getInstance().isConnected() && WebRTCController.getInstance().isConnected()) {
            Log.d(TAG, "closing global popup");
            VisionPopupController.getInstance().closeGlobalPopup(VisionPopupController.MessageType.MESSAGETYPE_CONNECTION_LOST);
        }

        // Dismisses the wait dialog if the low consumption switch completed while paused, because
        // onLowConsumptionModeChanged skips that dismissal when the app is in the background.
        if (!WebRTCController.getInstance().isWaitingLowConsumptionMode()) {
            closeWaitLowConsumptionMode();
        }

        IconsUpdateHelper.updateVideoButton(mNavigationView, R.id.vision_dialog_options_video, WebRTCController.getInstance().isVideoEnabled());

        // While this device's own share is running, the drawer label and icon are set to the stop
        // state.
        if (VisionAppShareController.getInstance().isRunning() && VisionAppShareController.getInstance().isMyAppShare()) {
            if (mNavigationView != null) {
                TextView screenSharingTextView = (TextView)mNavigationView.findViewById(R.id.video_button_share_screen_textview);

                if (screenSharingTextView != null) {
                    screenSharingTextView.setText(getString(R.string.vision_drawer_screensharing_stop));
                    IconsUpdateHelper.updateScreenSharingButton(mNavigationView, R.id.video_button_share_screen, true, true);
                }
            }
        }

        try {
            // After a camera error the peer connection is disposed. The call has its own try, so a
            // failure here is logged without aborting onResume.
            if (WebRTCController.getInstance().isCameraError()) {
                Log.d(TAG, "Try to restart camera after error");
                WebRTCController.getInstance().disposePeerConnection(true, false);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();

            // Detaches the popup sink from its renderer before the views are released.
            mPopupProxyRenderer.setTarget(null);
            MainServiceController.getInstance().removeServiceListener(this);

            View mRotateHelperMessageView = findViewById(R.id.vision_mainview_rotate_helper_message_view);
            SmoothCheckBoxWithText mDontShowRotateHelperMessageAgainCheckBoxView = findViewById(R.id.dont_show_rotate_helper_message_again);

            // If the rotate hint is still visible with its checkbox ticked, the opt-out is saved
            // even though the hint was never closed by tapping.
            if ((mRotateHelperMessageView != null) && (mRotateHelperMessageView.getVisibility() == View.VISIBLE)) {
                if ((mDontShowRotateHelperMessageAgainCheckBoxView != null) && mDontShowRotateHelperMessageAgainCheckBoxView.isChecked()) {
                    SharedPreferencesController.getInstance().setDontShowRotateHelperMessage(this, true);
                }
            }

            // Only tablets create the popup. Its renderer is unregistered from WebRTCController,
            // undoing addRemoteRenderer in createPopupView.
            if (mPopupView != null) {
                View renderer = mPopupView.findViewById(R.id.vision_popupView);
                WebRTCController.getInstance().removeRemoteRenderer(renderer);
            }

            // Undoes initializeTelephonyManager from onCreate.
            VisionTelephonyController.getInstance().uninitializeTelephonyManager();
        }
        catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    // Paths that end the screen from code, such as disconnect callbacks and popup buttons, call
    // finish and so pass through here. The event bus subscription is dropped and
    // MAIN_ACTIVITY_FINISHED is raised before the base class finishes.
    @Override
    public void finish() {
        MainServiceController.getInstance().unregisterToEventBus(this);
        MainServiceController.getInstance().raiseEvent(VisionMainServiceCallback.MAIN_ACTIVITY_FINISHED, null);

        super.finish();
    }

    // Back peels one layer per press: the chat first, then an open drawer, and only then a request
    // to leave the conference.
    @Override
    public void onBackPressed() {
        if (MainActivityController.getInstance().isPublicChatOpened) {
            closeChatWindow();
        }
        else {
            if ((mDrawerLayout != null) && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mDrawerLayout.closeDrawer(Gravity.LEFT);
            }
            else {
                MainActivityController.getInstance().askDisconnection(this);
            }
        }
    }

    /*
     Navigation Drawer
    */
    private void setupNavigationDrawer() {
        // Finds the drawer and its navigation view and syncs each drawer button with the current
        // controller state, then wires the click handlers. Moderator rows for mute all, lock,
        // invite, recording and video stats are shown only on phones; tablets use the floating
        // menu from createInviteMenu for invitations.
        mDrawerLayout = findViewById(R.id.vision_main_activity_drawer);
        mNavigationView = findViewById(R.id.vision_main_activity_navigation_view_right);

        VisionConferenceController conferenceController = VisionConferenceController.getInstance();
        VisionUser me = conferenceController.getMyWebUser();

        if (me != null) {
            // The first flag is the negation of the pending-request state, the same pattern used
            // for the mute all, lock, recording and low consumption buttons below.
            IconsUpdateHelper.updateMuteButton(mNavigationView, R.id.vision_dialog_options_mute, !me.isWaitingForMuteState(), me.isMuted());
        }

        if ((me != null) && me.isModerator() && !MainService.isTablet) {
            findViewById(R.id.vision_dialog_options_muteall).setVisibility(View.VISIBLE);
            findViewById(R.id.vision_dialog_options_muteall_textview).setVisibility(View.VISIBLE);
            findViewById(R.id.vision_dialog_options_lock).setVisibility(View.VISIBLE);
            findViewById(R.id.vision_dialog_options_lock_textview).setVisibility(View.VISIBLE);
            findViewById(R.id.inviteSubMenuButton).setVisibility(View.VISIBLE);
            findViewById(R.id.inviteSubMenuTextview).setVisibility(View.VISIBLE);

            // Invite sub-menu starts collapsed
            findViewById(R.id.groupInviteElements).setVisibility(View.GONE);

            // Display recording for moderator
            if (RSPConferenceRights.isRecordingAllowed) {
                // Recording is shown only when both the moderator check and RSPConferenceRights
                // allow it.
                findViewById(R.id.bottombar_button_recording).setVisibility(View.VISIBLE);
                findViewById(R.id.bottombar_button_recording_textview).setVisibility(View.VISIBLE);
            }

            // Display video stats toggle
            if (SharedPreferencesController.getInstance().getShowVideoStatsChecked(getApplicationContext())) {
                if (findViewById(R.id.button_toggle_video_stats) != null) {
                    findViewById(R.id.button_toggle_video_stats).setVisibility(View.VISIBLE);
                }
            }
        }

        // In low consumption mode the video toggle and its label are hidden. In global video tweak
        // mode the low consumption entry is hidden as well.
        if (WebRTCController.getInstance().isLowConsumptionMode()) {
            View vw =findViewById(R.id.vision_dialog_options_video_textview);
            if (vw != null) {
                vw.setVisibility(View.GONE);
            }

            vw =findViewById(R.id.vision_dialog_options_video);
            if (vw != null) {
                vw.setVisibility(View.GONE);
            }

            if (SettingsController.getInstance().settings.globalVideoTweakMode) {
                vw = findViewById(R.id.vision_dialog_options_low_consumption_mode);
                if (vw != null) {
                    vw.setVisibility(View.GONE);
                }

                vw = findViewById(R.id.vision_dialog_options_low_consumption_mode_textview);
                if (vw != null) {
                    vw.setVisibility(View.GONE);
                }
            }
        }

        // Visibility of the sharing entry depends on the API level and on whether a moderator is
        // awaited; onEventReceived calls this again on PARTICIPANT_ADDED.
        setupSharingButton();

        VisionConference conference = conferenceController.getConference();
        // Without a conference object the mute all, lock, recording and low consumption icons keep
        // their layout defaults.
        if (conference != null) {
            IconsUpdateHelper.updateMuteAllButton(mNavigationView, R.id.vision_dialog_options_muteall, !conferenceController.isWaitingForMuteAllState(), conference.isMuteState());
            IconsUpdateHelper.updateLockButton(mNavigationView, R.id.vision_dialog_options_lock, !conferenceController.isWaitingForLockState(), conference.isLockState());
            IconsUpdateHelper.updateRecordingButton(mNavigationView, R.id.bottombar_button_recording, !conferenceController.isWaitingForRecordingState(), conference.isRecordingState());
            IconsUpdateHelper.updateLowConsumptionButton(mNavigationView, R.id.vision_dialog_options_low_consumption_mode, !WebRTCController.getInstance().isWaitingLowConsumptionMode(), WebRTCController.getInstance().isLowConsumptionMode());
        }

        boolean videoState = WebRTCController.getInstance().isVideoEnabled();
        IconsUpdateHelper.updateVideoButton(mNavigationView, R.id.vision_dialog_options_video, videoState);

        // Each button and its text label are wired as a pair, and onClick handles both ids of a
        // pair in the same case.
        ListenerHelper.setOnClickListener(this, mNavigationView, R.id.vision_dialog_options_close);
        ListenerHelper.setOnClickListener(this, mNavigationView, R.id.vision_dialog_options_low_consumption_mode);
        ListenerHelper.setOnClickListener(this, mNavigationView, R.id.vision_dialog_options_low_consumption_mode_textview);
        ListenerHelper.setOnClickListener(this, mNavigationView, R.id.vision_dialog_options_mute);
        ListenerHelper.setOnClickListener(this, mNavigationView, R.id.vision_dialog_options_mute_textview);
        ListenerHelper.setOnClickListener(this, mNavigationView, R.id.vision_dialog_options_video);
        ListenerHelper.setOnClickListener(this, mNavigationView, R.id.vision_dialog_options_video_textview);
        ListenerHelper.setOnClickListener(this, mNavigationView, R.id.video_button_share_screen);
        ListenerHelper.setOnClickListener(this, mNavigationView, R.id.video_button_share_screen_textview);
        ListenerHelper.setOnClickListener(this, mNavigationView, R.id.inviteSubMenuButton);
        ListenerHelper.setOnClickListener(this, mNavigationView, R.id.inviteSubMenuTextview);
        ListenerHelper.setOnClickListener(this, mNavigationView, R.id.vision_dialog_options_invite_menu_share);
        ListenerHelper.setOnClickListener(this, mNavigationView, R.id.vision_dialog_options_invite_menu_share_textview);
        ListenerHelper.setOnClickListener(this, mNavigationView, R.id.vision_dialog_options_invite_menu_phone);
        ListenerHelper.setOnClickListener(this, mNavigationView, R.id.vision_dialog_options_invite_menu_phone_textview);
        ListenerHelper.setOnClickListener(this, mNavigationView, R.id.vision_dialog_options_muteall);
        ListenerHelper.setOnClickListener(this, mNavigationView, R.id.vision_dialog_options_muteall_textview);
        ListenerHelper.setOnClickListener(this, mNavigationView, R.id.vision_dialog_options_lock);
        ListenerHelper.setOnClickListener(this, mNavigationView, R.id.vision_dialog_options_lock_textview);
        ListenerHelper.setOnClickListener(this, mNavigationView, R.id.bottombar_button_recording);
        ListenerHelper.setOnClickListener(this, mNavigationView, R.id.bottombar_button_recording_textview);
        ListenerHelper.setOnClickListener(this, mNavigationView, R.id.vision_dialog_options_exit);
        ListenerHelper.setOnClickListener(this, mNavigationView, R.id.vision_dialog_options_exit_textview);
    }

    // Shows the screen sharing icon and label only on Lollipop or newer and only while the
    // conference is not waiting for a moderator; otherwise both are hidden. Each view is
    // null-checked because the current layout may lack it.
    private void setupSharingButton() {
        View shareTextView = findViewById(R.id.video_button_share_screen_textview);
        View shareButton = findViewById(R.id.video_button_share_screen);

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && !VisionConferenceController.getInstance().isWaitingForModerator()) {
            if (shareTextView != null) shareTextView.setVisibility(View.VISIBLE);
            if (shareButton != null) shareButton.setVisibility(View.VISIBLE);
        }
        else {
            if (shareTextView != null) shareTextView.setVisibility(View.GONE);
            if (shareButton != null) shareButton.setVisibility(View.GONE);
        }
    }

    // Binds the chat button's badge to the public conversation and makes the button toggle the
    // chat according to MainActivityController.isPublicChatOpened. When chat is not allowed the
    // button is hidden instead.
    private void setupChatButton() {
        mPublicChatButton = findViewById(R.id.vision_button_public_chat);
        if (VisionChatController.getInstance(this).isChatAllowed()) {
            VisionChatController.getInstance(getApplicationContext()).subscribeBadgeListener(VisionConversation.DefaultConversation.ID_PUBLIC_CHAT.getId(), mPublicChatButton);
            mPublicChatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!MainActivityController.getInstance().isPublicChatOpened) {
                        openChatWindow();
                    }
                    else {
                        closeChatWindow();
                    }
                }
            });
        }
        else {
            if (mPublicChatButton != null) {
                mPublicChatButton.setVisibility(View.GONE);
            }
        }
    }

    /*
     Chat Window
    */
    private void positionChatWindow() {
        // Parks the chat container off screen to the left, a full chat width past the edge and
        // below the top bar. It returns at once when chat is not allowed, because
        // mVisionChatContainer does not exist then.
        if (!VisionChatController.getInstance(this).isChatAllowed()) return;

        // While mChatWidth is still -1 this writes MATCH_PARENT, whose value is -1; the else
        // branch below replaces it with a measured width.
        mVisionChatContainer.getLayoutParams().width = mChatWidth;

        View topBarView = findViewById(R.id.vision_mainview_topbar);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mVisionChatContainer.getLayoutParams();
        // The top margin equals the top bar's layout height, or 0 when the layout has no top bar.
        params.topMargin = topBarView == null ? 0 : topBarView.getLayoutParams().height;

        if (mChatWidth > 0) {
            mVisionChatContainer.setX(-mChatWidth);
        }
        else {
            // Tablets measure the main view fragment and phones the whole root layout, so on
            // phones the chat is as wide as that layout. A 1080 px wide root gives a width of 1080
            // and an x of -1080.
            View container = MainService.isTablet ? findViewById(R.id.vision_mainViewFragment) : mRootLayout;
            mChatWidth = container.getWidth();
            Log.d(TAG, "Setting width of mVisionChatContainer to " + mChatWidth);
            mVisionChatContainer.getLayoutParams().width = mChatWidth;
            mVisionChatContainer.setX(-mChatWidth);
        }
    }

    // Creates the chat container as an extra content view layered above the main layout, with the
    // VisionChatWindow id that openChatWindow fills with the chat fragment. It is full width,
    // wraps its content and sits at the bottom until positionChatWindow sets its final width and
    // margin.
    private void addContentViewChatWindow() {
        if (!VisionChatController.getInstance(this).isChatAllowed()) return;

        mVisionChatContainer = new FrameLayout(this);
        mVisionChatContainer.setId(R.id.VisionChatWindow);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;

        addContentView(mVisionChatContainer, params);
    }

    // Makes the rotate hint clickable. Unless the user opted out or the device already started in
    // landscape, it also raises the hint frame above mRootLayout's other children. The hint's
    // visibility is left as the layout defines it.
    private void setupRotateHelperMessage() {
        View rotateHelperMessageView = findViewById(R.id.vision_mainview_rotate_helper_message);

        if (rotateHelperMessageView != null) {
            rotateHelperMessageView.setOnClickListener(this);
        }

        FrameLayout rotateHelperMessageFrameLayout = findViewById(R.id.vision_mainview_rotate_helper_message_view);

        boolean mDontShowRotateHelperMessage = SharedPreferencesController.getInstance().getDontShowRotateHelperMessage(getApplicationContext());

        if (rotateHelperMessageFrameLayout != null ) {
            if (mDontShowRotateHelperMessage || MainActivityController.getInstance().alreadyRotatedOnce) return;
            mRootLayout.bringChildToFront(rotateHelperMessageFrameLayout);
        }
    }

    /*
     Menu Invite
    */
    private void createInviteMenu() {
        // Tablet-only floating invite menu, visible only when the own user is a moderator. Its
        // expand, share and phone buttons are routed to onClick and titled from string resources.
        VisionUser me = VisionConferenceController.getInstance().getMyWebUser();

        FloatingActionsMenu multipleActions = findViewById(R.id.vision_dialog_options_invite_menu);
        multipleActions.setVisibility(me != null && me.isModerator() ? View.VISIBLE : View.GONE);

        if (me != null && me.isModerator()) {
            ListenerHelper.setOnClickListener(this, multipleActions, R.id.fab_expand_menu_button);
            ListenerHelper.setOnClickListener(this, multipleActions,R.id.vision_dialog_options_invite_menu_share);
            ListenerHelper.setOnClickListener(this, multipleActions,R.id.vision_dialog_options_invite_menu_phone);

            FloatingActionButton shareLinkButton = multipleActions.findViewById (R.id.vision_dialog_options_invite_menu_share);
            FloatingActionButton phoneButton = multipleActions.findViewById (R.id.vision_dialog_options_invite_menu_phone);

            shareLinkButton.setTitle(getResources().getString(R.string.common_invitation_share_link));
            phoneButton.setTitle(getString(R.string.common_invitation_by_phone));

            // A menu that is already expanded is collapsed through closeShareMenu, which also
            // clears its backdrop.
            if(multipleActions.isExpanded()) {
                closeShareMenu();
            }
        }
    }

    // Requests a new layout of the menu's expand button. It runs when the fullscreen animation
    // ends, after the menu has been translated.
    private void refreshInviteMenu() {
        FloatingActionsMenu multipleActions = findViewById(R.id.vision_dialog_options_invite_menu);

        if (multipleActions != null) {
            View view = multipleActions.findViewById (R.id.fab_expand_menu_button);

            if (view != null) {
                view.requestLayout();
            }
        }
    }

    /*
    Popup View
    */
    private void createPopupView(LayoutInflater inflater) {
        // Tablet-only: inflates the popup without a parent and adds it as an extra content view.
        // Its touch listener drags it around, and a short tap calls switchMode; its renderer
        // receives video through mPopupProxyRenderer.
        mPopupView = inflater.inflate(R.layout.vision_popup_view, null);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The screen size in pixels, read once here, bounds the drag area and sets the initial
        // position.
        final int screenWidth = size.x;
        final int screenHeight = size.y;

        final View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            // Offset from the finger to the popup's top-left corner, so a drag keeps the grab
            // point instead of jumping the popup under the finger.
            private float mDx;
            private float mDy;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mPopupStartClickTime = Calendar.getInstance().getTimeInMillis();
                        // With the popup at x 900 and the finger at 950, mDx is -50, so moving the
                        // finger to 800 places the popup at 750.
                        mDx = mPopupPosX - event.getRawX();
                        mDy = mPopupPosY - event.getRawY();

                        mPopupClickX = event.getRawX();
                        mPopupClickY = event.getRawY();
                        break;

                    case MotionEvent.ACTION_UP:
                        long clickDuration = Calendar.getInstance().getTimeInMillis() - mPopupStartClickTime;
                        float dx = mPopupClickX - event.getRawX();
                        float dy = mPopupClickY - event.getRawY();
                        float distance = (float)Math.sqrt(dx * dx + dy * dy);

                        // A tap is shorter than 200 ms and moves less than 15 px. A 9 by 12 px
                        // movement is exactly 15 px and therefore counts as a drag.
                        if(clickDuration < 200 && distance < 15) {
                            switchMode();
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        int posX = (int)(event.getRawX() + mDx);
                        int posY = (int)(event.getRawY() + mDy);

                        // Each axis is checked on its own, so an out-of-range value keeps the
                        // previous coordinate on that axis while the other can still move. With a
                        // 1280 px screen and a 320 px popup, x must lie strictly between 5 and
                        // 955.
                        if (posX > 5 && posX < (screenWidth - mPopupView.getWidth() - 5))
                            mPopupPosX = posX;

                        // Vertically, a 20 px margin is kept at the top and 5 + 20 px at the
                        // bottom.
                        if (posY > 20 && posY < (screenHeight - mPopupView.getHeight() - 5 - 20))
                            mPopupPosY = posY;

                        mPopupView.setX(mPopupPosX);
                        mPopupView.setY(mPopupPosY);
                        break;

                    default:
                        break;
                }

                // Returns true for every action, so after ACTION_DOWN the view keeps receiving the
                // rest of the gesture.
                return true;
            }
        };

        mPopupView.setOnTouchListener(onTouchListener);
        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addContentView(mPopupView, p);

        final View renderer = mPopupView.findViewById(R.id.vision_popupView);
        // The cast requires vision_popupView to be a TextureViewRenderer in the popup layout.
        mPopupProxyRenderer.setTarget((TextureViewRenderer) renderer);
        WebRTCController.getInstance().addRemoteRenderer(renderer, mPopupProxyRenderer);

        ViewObserverHelper.execute(mPopupView, new ViewObserverHelper.ViewObserverCallback() {
            @Override
            public void execute() {
                // Once measured, the popup starts in the bottom-right corner at the same margins
                // as the drag limits: 1280 - 320 - 5 = 955 for x.
                mPopupPosX = screenWidth - mPopupView.getWidth() - 5;
                mPopupPosY = screenHeight - mPopupView.getHeight() - 5 - 20;

                mPopupView.setX(mPopupPosX);
                mPopupView.setY(mPopupPosY);

                // Carousel mode 0 shows the shared screen fully (100) and any other mode shows the
                // video. If refreshPopupView has already set mSkipNextAlpha, this call only clears
                // that flag.
                int alpha = MainActivityController.getInstance().currentModeInCarousel == 0 ? 100 : 0;
                refreshAlphaPopupView(alpha);
            }
        });
    }

    // Adds the video controls as a full-window layer. The bottom bar is hidden only when the own
    // user is known and is not a moderator, so it stays visible while that user is still unknown.
    private void createVideoControlsView(LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.vision_video_controls, null);
        addContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if ((VisionConferenceController.getInstance().getMyWebUser() != null) && !VisionConferenceController.getInstance().getMyWebUser().isModerator()) {
            View bottombar_layout = v.findViewById(R.id.vision_mainview_bottombar);
            if (bottombar_layout != null) {
                bottombar_layout.setVisibility(View.GONE);
            }
        }
    }

    // Dismisses the wait dialog when getDialog finds one and does nothing otherwise; any exception
    // is only logged.
    private void closeWaitLowConsumptionMode() {
        try {
            DialogFragmentBase dialog;

            Log.d(TAG, "close Wait Low ConsumptionMode Popup");

            dialog = getDialog(WaitLowConsumptionModeDialogFragment.class);
            if (dialog != null) {
                Log.d(TAG, "close Wait Low ConsumptionMode Popup dialog not null");
                dialog.dismiss();
            }
        }
        catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    // Marks the chat closed at once, slides the container left by its width while fading it out,
    // and removes the fragment only when that 300 ms animation ends. Hiding the keyboard and
    // clearing focus are posted to the chat button's message queue.
    private void closeChatWindow() {
        if (mVisionChatContainer == null) return;

        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(PUBLIC_CHAT_FRAGMENT_TAG);
        final MainActivity activity = this;

        if (fragment instanceof ChatFragment) {
            // The fragment stops receiving keyboard callbacks before it is removed.
            removeKeyboardListener((ChatFragment)fragment);
        }

        // Cleared before the animation, so a quick second click on the chat button opens the chat
        // instead of closing it again.
        MainActivityController.getInstance().isPublicChatOpened = false;

        // With no fragment present the container is not animated; only the flag, the keyboard and
        // the focus are reset.
        if (fragment != null) {
            mVisionChatContainer.animate()
                    .translationX(-mChatWidth)
                    .alpha(0f)
                    .setDuration(300)
                    .withEndAction(() -> {
                        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                        transaction.remove(fragment);
                        transaction.commit();
                    });
        }

        mPublicChatButton.post(() -> {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(activity.mVisionChatContainer.getWindowToken(), 0);
            }

            if (activity.mVisionChatContainer.getFocusedChild() != null) {
                activity.mVisionChatContainer.getFocusedChild().clearFocus();
            }

            // In portrait the chat and fullscreen buttons fade back to full opacity, undoing the
            // 0.1 alpha that openChatWindow applies on tablets.
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                activity.mPublicChatButton.animate()
                        .alpha(1f);

                AnimateImageButton fullScreenBtn = (AnimateImageButton) activity.findViewById(R.id.video_button_fullscreen);
                if (fullScreenBtn != null) {
                    fullScreenBtn.animate().alpha(1f);
                }
            }
        });
    }

    // Adds the public ChatFragment to the chat container when none is present, then slides the
    // container to mSavedLeftBarWidth while fading it in over 300 ms.
    private void openChatWindow() {
        if (!VisionChatController.getInstance(this).isChatAllowed()) return;

        // A fragment already found under the tag is kept as it is rather than replaced.
        if (getSupportFragmentManager().findFragmentByTag(PUBLIC_CHAT_FRAGMENT_TAG) == null) {
            final ChatFragment chatFragment = ChatFragment.newInstance();

            addKeyboardListener(chatFragment);
            chatFragment.setConversation(VisionChatController.getInstance(getApplicationContext()).getConversation(VisionConversation.DefaultConversation.ID_PUBLIC_CHAT.getId()));

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.VisionChatWindow, chatFragment, PUBLIC_CHAT_FRAGMENT_TAG);
            // commitAllowingStateLoss allows this to run from service callbacks even after state
            // has been saved; in that case the transaction is not part of the saved state.
            transaction.commitAllowingStateLoss();
        }

        // The flag survives recreation in the controller and makes onCreate reopen the chat.
        MainActivityController.getInstance().isPublicChatOpened = true;
        mVisionChatContainer.animate()
                .translationX(mSavedLeftBarWidth)
                .alpha(1f)
                .setDuration(300);

        // On tablets, opening the chat first leaves fullscreen. In portrait the chat and
        // fullscreen buttons are then faded to 0.1 alpha.
        if (MainService.isTablet) {
            MainActivity activity = this;

            runOnUiThread(() -> {
                activity.setFullscreenMode(false);

                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    activity.mPublicChatButton.animate()
                            .alpha(.1f);

                    AnimateImageButton fullScreenBtn = (AnimateImageButton) activity.findViewById(R.id.video_button_fullscreen);
                    if (fullScreenBtn != null) {
                        fullScreenBtn.animate().alpha(.1f);
                    }
                }
            });
        }
    }

    /*
     Participant List
    */
    private void addContentViewParticipantList(LayoutInflater inflater) {
        // Only phones in landscape get the participant list, added beside the self view container
        // and sized to the screen width minus the meeting header width plus 10 dp. It starts
        // translated one screen height down, off screen, until onToggleParticipantsViewCallback
        // slides it up.
        if (!MainService.isTablet && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            final int screenWidth = size.x;
            final int screenHeight = size.y;

            ViewGroup container = (ViewGroup)mSelfView.getParent();

            View v = inflater.inflate(R.layout.vision_video_participantlist, null);

            if (container != null && v != null) {
                // At density 3 with a 1920 px screen and a 400 px header, the width is 1920 - 400
                // + 30 = 1550 px.
                container.addView(v, new ViewGroup.LayoutParams(screenWidth - getResources().getDimensionPixelSize(R.dimen.vision_meeting_header_width) + CompatUtils.dp2px(this, 10), ViewGroup.LayoutParams.MATCH_PARENT));

                v.animate().translationY(screenHeight);
            }
        }
    }

    // Pushes the participant list one screen height down again once layout is known, matching its
    // starting offset. It does nothing when the layout has no participant list.
    private void positionViewParticipantList() {
        View view = findViewById(R.id.vision_participants_view);

        if (view != null) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            final int screenHeight = size.y;

            view.animate().translationY(screenHeight);
        }
    }

    /*
     ScrollingMode Handlers
    */
    private void switchMode() {
        // Flips the carousel between items 0 and 1, and any other current item goes to 0.
        // Exceptions, such as a missing carousel, are only logged.
        try {
            final CarouselView carousel = this.findViewById(R.id.vision_fragment_mainview_carousel);
            carousel.setCurrentItem(carousel.getCurrentItem() == 0 ? 1 : 0);
        }
        catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    // Shows the popup only while another participant's app share runs: it points the proxy at the
    // renderer, pauses the share view outside carousel mode 0, and in mode 1 with low consumption
    // keeps the popup invisible. In every other case the popup is hidden and the proxy target is
    // cleared.
    private void refreshPopupView() {
        if (mPopupView == null) return;

        View renderer = mPopupView.findViewById(R.id.vision_popupView);
        View appShare = mPopupView.findViewById(R.id.vision_popupAppshare);

        if (VisionAppShareController.getInstance().isRunningFromOther()) {
            if (mPopupView != null) {
                if (MainActivityController.getInstance().currentModeInCarousel == 1) {
                    mPopupView.setVisibility(WebRTCController.getInstance().isLowConsumptionMode() ? View.INVISIBLE : View.VISIBLE);
                } else {
                    mPopupView.setVisibility(View.VISIBLE);
                }

                mPopupProxyRenderer.setTarget((TextureViewRenderer)renderer);
            }

            if ((renderer != null) && (appShare != null)) {
                if (MainActivityController.getInstance().currentModeInCarousel == 0) {
                    ((AppShareView) appShare).setOnPause(false);
                } else {
                    ((AppShareView) appShare).setOnPause(true);
                }

                // Makes the next refreshAlphaPopupView call a no-op that only clears the flag.
                mSkipNextAlpha = true;
            }
        }
        else {
            if (mPopupView != null) {
                mPopupView.setVisibility(View.INVISIBLE);
                mPopupProxyRenderer.setTarget(null);
            }
        }
    }

    // Cross-fades the share view and the video, with alpha given as a percentage from 0 to 100. A
    // value of 40 gives the share view 0.4 and the video 0.6, or 0 for the video in low
    // consumption mode.
    private void refreshAlphaPopupView(int alpha) {
        if (mPopupView == null) return;

        if (mSkipNextAlpha) {
            mSkipNextAlpha = false;
        }
        else {
            View renderer = mPopupView.findViewById(R.id.vision_popupView);
            View appShare = mPopupView.findViewById(R.id.vision_popupAppshare);

            if ((renderer != null) && (appShare != null)) {
                float appShareAlpha = ((float) alpha) / 100;
                float videoAlpha = WebRTCController.getInstance().isLowConsumptionMode() ? 0 : (1 - appShareAlpha);
                appShare.setAlpha(appShareAlpha);
                renderer.setAlpha(videoAlpha);
            }
        }
    }

    /*
     Low Consumption Mode
    */
    private void positionLowConsumptionView() {
        // Half a second after layout, slides the confirm layout left by its own width. It then
        // makes the layout visible and opaque, which undoes the INVISIBLE set in
        // createLowConsumptionView.
        final View confirmLayout = findViewById(R.id.vision_low_consumption_confirm_layout);

        if (confirmLayout != null) {
            // The width is read when this method runs, before the 500 ms delay starts.
            final int delta = confirmLayout.getWidth();

            confirmLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    confirmLayout.animate().translationX(-delta).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            confirmLayout.setVisibility(View.VISIBLE);
                            confirmLayout.setAlpha(1f);
                        }
                    });
                }
            }, 500);
        }
    }

    // Keeps the confirm layout invisible until positionLowConsumptionView reveals it, routes its
    // three buttons to onClick and raises it above mRootLayout's other children.
    private void createLowConsumptionView() {
        View confirmLayout = findViewById(R.id.vision_low_consumption_confirm_layout);

        if (confirmLayout != null) {
            confirmLayout.setVisibility(View.INVISIBLE);

            ListenerHelper.setOnClickListener(this, confirmLayout,R.id.vision_low_consumption_mode_button);
            ListenerHelper.setOnClickListener(this, confirmLayout,R.id.vision_eco_mode_button);
            ListenerHelper.setOnClickListener(this, confirmLayout,R.id.vision_low_consumption_mode_cancel);

            mRootLayout.bringChildToFront(confirmLayout);
        }

        refreshPopupView();
    }

    /*
     SelfView Frame
    */
    private void createSelfview(LayoutInflater inflater) {
        // Inflates the self view container into mRootLayout and puts a SelfViewFragment tagged
        // SelfView into it. After a recreation the fragment manager still holds that fragment, so
        // it is cycled through detach and attach rather than replaced.
        View v = inflater.inflate(R.layout.vision_fragment_selfview_container, null);
        mRootLayout.addView(v, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        FragmentManager fragmentManager = getSupportFragmentManager();
        SelfViewFragment selfView = (SelfViewFragment)fragmentManager.findFragmentByTag("SelfView");

        if (selfView == null) {
            selfView = new SelfViewFragment();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.selfview_container, selfView, "SelfView");
            // A plain commit is used here because onCreate runs before the instance state is
            // saved.
            ft.commit();
        }
        else {
            // Re-attach the existing fragment to refresh its view
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.detach(selfView);
            ft.attach(selfView);
            ft.commit();
        }
    }

    /*
     Event Handlers
    */
    @Override
    public void onUserPropertyChange(Bundle bundle) {
        // Handles only IS_MUTED for the own user. The drawer label names the action that would
        // undo the current state, and the icon is refreshed. Without a now entry the change is
        // treated as final, meaning lastUnlock is true.
        UserController.UserProperty property = (UserController.UserProperty) bundle.get("property");
        String userId = (String) bundle.get("userId");

        switch (property) {
            case IS_MUTED:
                if (VisionConferenceController.getInstance().isMe(userId)) {
                    // The cast unboxes value, so this branch needs it in the bundle, while now is
                    // optional.
                    boolean newValue = (boolean) bundle.get("value");
                    boolean lastUnlock = true;
                    if (bundle.get("now") != null) {
                        lastUnlock = (boolean) bundle.get("now");
                    }
                    TextView textView = (TextView) findViewById(R.id.vision_dialog_options_mute_textview);
                    if ((lastUnlock) && (textView != null)) {
                        if (newValue) {
                            textView.setText(R.string.vision_drawer_menu_unmute);
                        } else {
                            textView.setText(R.string.vision_drawer_menu_mute);
                        }
                    }
                    IconsUpdateHelper.updateMuteButton(mNavigationView, R.id.vision_dialog_options_mute, lastUnlock, newValue);
                }
                break;
        }
    }

    @Override
    public void onUserPropertyChangePreCall(com.sydabex.vision.service.MainService service, Bundle bundle) { }

    // Passes the height to every registered listener in the order they were added.
    protected void onShowKeyboard(int keyBoardHeight)  {
        for (KeyboardListener listener : mListKeyboardListeners) {
            listener.onShowKeyboard(keyBoardHeight);
        }
    }

    protected void onHideKeyboard() {
        for (KeyboardListener listener : mListKeyboardListeners) {
            listener.onHideKeyboard();
        }
    }

    // Removing a listener that is not registered leaves the list unchanged.
    protected void removeKeyboardListener(KeyboardListener listener) {
        mListKeyboardListeners.remove(listener);
    }

    // Duplicates are ignored, so each listener gets a notification once per keyboard change.
    protected void addKeyboardListener(KeyboardListener listener) {
        if (!mListKeyboardListeners.contains(listener)) mListKeyboardListeners.add(listener);
    }

    // Detects the soft keyboard from layout changes, since the keyboard shrinks mRootLayout
    // relative to the root view. It notifies listeners and sends local broadcasts only on open and
    // close transitions, which mKeyboardOpen tracks.
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            // With a root view of 1920, mRootLayout at 1100 and a content top of 60, heightDiff is
            // 820, which is above 60, so the keyboard height is 760.
            int heightDiff = mRootLayout.getRootView().getHeight() - mRootLayout.getHeight();
            int statusBarHeight = getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();

            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MainActivity.this);

            // Repeated layouts in an unchanged state send nothing, because each branch also checks
            // mKeyboardOpen.
            if (heightDiff <= statusBarHeight && mKeyboardOpen) {
                onHideKeyboard();
                mKeyboardOpen = false;
                broadcastManager.sendBroadcast(new Intent("KeyboardWillHide"));
            }
            else if (heightDiff > statusBarHeight && !mKeyboardOpen) {
                int keyBoardheight = heightDiff - statusBarHeight;
                onShowKeyboard(keyBoardheight);
                mKeyboardOpen = true;
                // Receivers of KeyboardWillShow can read the height in pixels from the
                // KeyboardHeight extra.
                Intent i = new Intent("KeyboardWillShow").putExtra("KeyboardHeight", keyBoardheight);
                broadcastManager.sendBroadcast(i);
            }
        }
    };

    // Registers keyboardLayoutListener on mRootLayout's view tree the first time only; later calls
    // return at the guard.
    protected void attachKeyboardListeners() {
        if (mKeyboardListenersAttached) return;

        mRootLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
        mKeyboardListenersAttached = true;
    }

    // Each dialog shown through this activity is reported to MainActivityController after the base
    // class has shown it.
    @Override
    public DialogFragmentBase showDialogFragment(Class<? extends DialogFragmentBase> aDialogClass) {
        DialogFragmentBase fragment = super.showDialogFragment(aDialogClass);
        MainActivityController.getInstance().dialogFragmentOpened(this);
        return fragment;
    }

    // Mirrors showDialogFragment, reporting the close after the base class hides the dialog.
    @Override
    public void hideDialogFragment(Class<? extends DialogFragmentBase> aDialogClass, String fragmentTag) {
        super.hideDialogFragment(aDialogClass, fragmentTag);
        MainActivityController.getInstance().dialogFragmentClosed(this);
    }

    @Override
    public void onAskDisconnectionCallback(Bundle bundle) { }

    // The exit confirmation is shown from the PreCall variant, and the plain callback is empty.
    @Override
    public void onAskDisconnectionCallbackPreCall(com.sydabex.vision.service.MainService service, Bundle bundle) {
        showDialogFragment(ExitConferenceDialogFragment.class);
    }

    // Slides the participant list and the carousel in opposite directions by one screen height.
    // When the list is showing, it slides down, is set to GONE and its button deselected once the
    // slide ends. Otherwise it becomes visible as the slide starts, and the meeting header darkens
    // when it ends.
    @Override
    public void onToggleParticipantsViewCallback(Bundle bundle) {
        final LinearLayout participantsView = findViewById(R.id.vision_participants_view);
        final AnimateImageButton participantsButton = findViewById(R.id.header_button_participants_view);
        final View smartSharingView = findViewById(R.id.vision_fragment_mainview_carousel);
        final View topbar = findViewById(R.id.vision_header_meeting_view);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        final int screenHeight = size.y;

        // isShown is true only when the view and all its ancestors are visible, so a list inside a
        // hidden parent takes the opening branch.
        if (participantsView.isShown()) {
            smartSharingView.animate().translationY(0);
            topbar.setBackgroundColor(Color.TRANSPARENT);
            participantsView.animate().translationY(screenHeight).withEndAction(new Runnable() {
                @Override
                public void run() {
                    participantsView.setVisibility(View.GONE);
                    participantsButton.setSelected(false);
                }
            });
        }
        else {
            smartSharingView.animate().translationY(-screenHeight);

            participantsView.animate().translationY(0).withStartAction(new Runnable() {
                @Override
                public void run() {
                    participantsView.setVisibility(View.VISIBLE);
                    participantsButton.setSelected(true);
                }
            }).withEndAction(() -> {
                int bgColor = getResources().getColor(R.color.darkGreyLanrotor);
                topbar.setBackgroundColor(bgColor);
            });
        }
    }

    @Override
    public void onToggleParticipantsViewCallbackPreCall(com.sydabex.vision.service.MainService service, Bundle bundle) { }

    /*
     Event Handlers
    */
    @Override
    public void onChangeModeScrollCallbackPreCall(com.sydabex.vision.service.MainService service, Bundle bundle) { }

    // Forwards the carousel's alpha percentage to refreshAlphaPopupView.
    @Override
    public void onChangeModeScrollCallback(Bundle bundle) {
        int alpha = bundle.getInt("alpha");
        refreshAlphaPopupView(alpha);
    }

    @Override
    public void onChangeModeCallbackPreCall(com.sydabex.vision.service.MainService service, Bundle bundle) { }

    // Refreshes the popup only when the mode actually changes. The new mode is stored in the
    // controller first, because refreshPopupView reads it from there.
    @Override
    public void onChangeModeCallback(Bundle bundle) {
        int currentMode = bundle.getInt("mode");

        if (MainActivityController.getInstance().currentModeInCarousel != currentMode) {
            MainActivityController.getInstance().currentModeInCarousel = currentMode;
            refreshPopupView();
        }
    }

    @Override
    public void onAskCloseChatCallback(Bundle bundle) { }

    // Requests from elsewhere to close or open the chat are handled in the PreCall variants.
    @Override
    public void onAskCloseChatCallbackPreCall(com.sydabex.vision.service.MainService service, Bundle bundle) {
        closeChatWindow();
    }

    @Override
    public void onAskOpenChatCallback(Bundle bundle) {}

    @Override
    public void onAskOpenChatCallbackPreCall(com.sydabex.vision.service.MainService service, Bundle bundle) {
        openChatWindow();
    }

    @Override
    public void onAskOpenCloseLowConsumptionConfirmCallback(Bundle bundle) { }

    @Override
    public void onAskOpenCloseLowConsumptionConfirmCallbackPreCall(com.sydabex.vision.service.MainService service, Bundle bundle) { }

    @Override
    public void onInitCameraErrorCallback(Bundle bundle) { }

    @Override
    public void onInitCameraErrorCallbackPreCall(com.sydabex.vision.service.MainService service, Bundle bundle) { }

    @Override
    public void onInvitationMailReady(Bundle bundle) {}

    @Override
    public void onInvitationMailReadyPreCall(com.sydabex.vision.service.MainService service, Bundle bundle) { }

    @Override
    public void onServerCommandActionOnSuccess(Bundle bundle) { }

    @Override
    public void onServerCommandActionOnSuccessPreCall(com.sydabex.vision.service.MainService service, Bundle bundle) { }

    @Override
    public void onMainActivityDialogOpened(Bundle bundle) { }

    @Override
    public void onMainActivityDialogOpenedPreCall(com.sydabex.vision.service.MainService service, Bundle bundle) { }

    @Override
    public void onMainActivityDialogClosed(Bundle bundle) { }

    @Override
    public void onMainActivityDialogClosedPreCall(com.sydabex.vision.service.MainService service, Bundle bundle) { }

    @Override
    public void onConnectionStateOnConnected(Bundle bundle) {}

    @Override
    public void onConnectionStateOnConnectedPreCall(com.sydabex.vision.service.MainService service, Bundle bundle) {}

    @Override
    public void onConnectionStateOnResumedConnection(Bundle bundle) {}

    @Override
    public void onConnectionStateOnResumedConnectionPreCall(com.sydabex.vision.service.MainService service, Bundle bundle) {}

    @Override
    public void onConnectionStateOnLostConnection(Bundle bundle) {}

    @Override
    public void onConnectionStateOnLostConnectionPreCall(com.sydabex.vision.service.MainService service, Bundle bundle) {}

    @Override
    public void onConnectionStateDisconnectedOnBegin(Bundle bundle) {}

    // Leaves the screen only on a normal disconnect. After a lost connection or a kick the
    // activity stays open, and the popup callbacks below decide when to finish.
    @Override
    public void onConnectionStateDisconnectedOnBeginPreCall(com.sydabex.vision.service.MainService service, Bundle bundle) {
        try {

            boolean connectionLost = WebRTCController.getInstance().isConnectionLost();
            boolean kicked = VisionConnectionController.getInstance().wasKicked();

            if (!connectionLost && !kicked) {
                finish();
            }
        }
        catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    @Override
    public void onConnectionStateDisconnectedOnEnd(Bundle bundle) {}

    @Override
    public void onConnectionStateDisconnectedOnEndPreCall(com.sydabex.vision.service.MainService service, Bundle bundle) {}

    // Resyncs both low consumption buttons, the video button and the drawer labels with
    // WebRTCController, then refreshes the popup. The finally block dismisses the wait dialog even
    // if an update threw, except while the app is in the background, where onResume dismisses it
    // later.
    @Override
    public void onLowConsumptionModeChanged(Bundle bundle) {
        try {
            WebRTCController webRTCController = WebRTCController.getInstance();
            IconsUpdateHelper.updateLowConsumptionButton(mNavigationView, R.id.vision_dialog_options_low_consumption_mode, !webRTCController.isWaitingLowConsumptionMode(), webRTCController.isLowConsumptionMode());
            IconsUpdateHelper.updateLowConsumptionButton(findViewById(R.id.vision_low_consumption_confirm_layout), R.id.vision_low_consumption_mode_button, !webRTCController.isWaitingLowConsumptionMode(), webRTCController.isLowConsumptionMode());
            IconsUpdateHelper.updateVideoButton(mRootLayout, R.id.vision_dialog_options_video, webRTCController.isVideoEnabled());

            TextView lowConsumptionModeTextView = (TextView) findViewById(R.id.vision_dialog_options_low_consumption_mode_textview);
            if (lowConsumptionModeTextView != null) {
                // The label names the action available, so it reads off while the mode is on.
                lowConsumptionModeTextView.setText(WebRTCController.getInstance().isLowConsumptionMode() ? getString(R.string.vision_drawer_menu_low_consumption_mode_off) : getString(R.string.vision_drawer_menu_low_consumption_mode_on));
            }

            Log.d(TAG, "isWaitingLowConsumptionMode=" + WebRTCController.getInstance().isWaitingLowConsumptionMode());

            View vw = findViewById(R.id.vision_dialog_options_video_textview);
            if (vw != null) {
                vw.setVisibility(WebRTCController.getInstance().isLowConsumptionMode() ? View.GONE : View.VISIBLE);
            }

            int videoTextViewVisibility = WebRTCController.getInstance().isLowConsumptionMode() ? View.GONE : View.VISIBLE;
            // In global video tweak mode the drawer's low consumption button is hidden whatever
            // the current mode is.
            int lowConsumptionModeTextViewVisibility = SettingsController.getInstance().settings.globalVideoTweakMode ? View.GONE : View.VISIBLE;

            vw =findViewById(R.id.vision_dialog_options_video);
            if (vw != null) {
                vw.setVisibility(videoTextViewVisibility);
            }

            vw = findViewById(R.id.vision_dialog_options_low_consumption_mode);
            if (vw != null) {
                vw.setVisibility(lowConsumptionModeTextViewVisibility);
            }

            refreshPopupView();
        }
        catch (Exception e) {
            Log.e(TAG, "" + e);
        }
        finally {
            Log.d(TAG, "Close Wait Low Consumption Mode Popup");
            Log.d(TAG, "Background=" + VisionBackgroundController.getInstance().isInBackground());

            if (!VisionBackgroundController.getInstance().isInBackground()) {
                closeWaitLowConsumptionMode();
            }
        }
    }

    @Override
    public void onLowConsumptionModeChangedPreCall(com.sydabex.vision.service.MainService service, Bundle bundle) { }

    // Locks the orientation for the disconnected and connection-lost popups before showing them.
    // onPopupCallbackGlobalPopupPreCall or onPopupCloseGlobalMessagePreCall unlocks it again.
    @Override
    public void onPopupDisplayGlobalMessage(Bundle bundle) {
        // The cast unboxes the value, so the bundle must carry messageType.
        int messageType = (int) bundle.get("messageType");
        String parameter = (String)bundle.get("parameter");

        VisionPopupController.MessageType type = VisionPopupController.MessageType.getMessageTypeFromValue(messageType);

        if (type == VisionPopupController.MessageType.MESSAGETYPE_GOT_DISCONNECTED || type == VisionPopupController.MessageType.MESSAGETYPE_CONNECTION_LOST) {
            lockOrientation();
        }

        VisionPopupController.getInstance().createPopupMessage(this, type, parameter);
    }

    @Override
    public void onPopupDisplayGlobalMessagePreCall(com.sydabex.vision.service.MainService service, Bundle bundle) { }

    @Override
    public void onPopupCloseGlobalMessage(Bundle bundle) { }

    // Only the connection-lost popup is acted on when it closes: the hard privacy mode state is
    // refreshed with the service and the orientation is released.
    @Override
    public void onPopupCloseGlobalMessagePreCall(com.sydabex.vision.service.MainService service, Bundle bundle) {

        if (bundle.containsKey("messageType")) {
            VisionPopupController.MessageType type = VisionPopupController.MessageType.getMessageTypeFromValue((Integer) bundle.get("messageType"));

            if (type == VisionPopupController.MessageType.MESSAGETYPE_CONNECTION_LOST) {
                VisionConferenceController.getInstance().updateHardPrivacyModeState(service);
                unlockOrientation();
            }
        }
    }

    @Override
    public void onPopupCallbackGlobalPopup(Bundle bundle) { }

    // Acts on the button pressed in a global popup. A disconnect notice leaves the screen. A
    // confirmed kick disconnects the user's audio and video sub-users, when present, and then the
    // user. Connection lost, the low consumption wait and hard privacy each disconnect and leave.
    @Override
    public void onPopupCallbackGlobalPopupPreCall(com.sydabex.vision.service.MainService service, Bundle bundle) {
        int messageType = (int) bundle.get("messageType");
        String parameter = (String)bundle.get("parameter");
        int buttonId = (int) bundle.get("buttonId");

        VisionPopupController.MessageType type = VisionPopupController.MessageType.getMessageTypeFromValue(messageType);

        switch (type) {
            case MESSAGETYPE_GOT_DISCONNECTED:
                unlockOrientation();
                finish();
                break;

            case MESSAGETYPE_KICK_USER_CONFIRMATION:
                // Only the OK button together with a non-empty user id triggers the kick.
                if (!Utils.isEmpty(parameter) && (buttonId == R.id.messageOkButton)) {
                    VisionUser user = VisionConferenceController.getInstance().getWebUserWithId(parameter);

                    if (user.haveAudioUser()) {
                        VisionServerCommandsHelper.disconnectUser(user.getAudioUserID());
                    }

                    if (user.haveVideoUser()) {
                        VisionServerCommandsHelper.disconnectUser(user.getVideoUserID());
                    }

                    VisionServerCommandsHelper.disconnectUser(user.getUserID());
                }
                break;

            case MESSAGETYPE_CONNECTION_LOST:
            case MESSAGETYPE_WAIT_LOW_CONSUMPTION:
            case MESSAGETYPE_HARD_PRIVACY_MODE: {
                unlockOrientation();
                VisionConnectionController.getInstance().disconnect(false, true);
                finish();
                break;
            }

            default:
                // Nothing to do for this message
                break;
        }
    }

    // Only when a local share request is pending is the pending flag cleared and the share icon
    // updated, in the drawer or else in the video controls. The popup is refreshed for every share
    // start.
    @Override
    public void onAppShareStarted(Bundle bundle) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && ScreenSharingController.getInstance().isWaitingSharing()) {
            ScreenSharingController.getInstance().setIsWaitingSharing(false);

            if (mNavigationView != null) {
                IconsUpdateHelper.updateScreenSharingButton(mNavigationView, R.id.video_button_share_screen, true, ScreenSharingController.getInstance().isStarted());
            }
            else {
                IconsUpdateHelper.updateScreenSharingButton(findViewById(R.id.vision_video_controls_layout), R.id.video_button_share_screen, true, ScreenSharingController.getInstance().isStarted());
            }
        }

        refreshPopupView();
    }

    @Override
    public void onAppShareStoppedPreCall(com.sydabex.vision.service.MainService service, Bundle bundle) { }

    @Override
    public void onAppShareStartedPreCall(com.sydabex.vision.service.MainService service, Bundle bundle) { }

    // Same pending-request handling as onAppShareStarted, after which the drawer label is reset to
    // the start action.
    @Override
    public void onAppShareStopped(Bundle bundle) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && ScreenSharingController.getInstance().isWaitingSharing()) {
            ScreenSharingController.getInstance().setIsWaitingSharing(false);

            if (mNavigationView != null) {
                IconsUpdateHelper.updateScreenSharingButton(mNavigationView, R.id.video_button_share_screen, true, ScreenSharingController.getInstance().isStarted());
            }
            else {
                IconsUpdateHelper.updateScreenSharingButton(findViewById(R.id.vision_video_controls_layout), R.id.video_button_share_screen, true, ScreenSharingController.getInstance().isStarted());
            }
        }

        refreshPopupView();

        if (mNavigationView != null) {
            TextView screenSharingTextView = (TextView)mNavigationView.findViewById(R.id.video_button_share_screen_textview);

            if (screenSharingTextView != null) {
                screenSharingTextView.setText(getString(R.string.vision_drawer_screensharing_start));
            }
        }
    }

    @Override
    public void onAppShareUpdateViewPreCall(com.sydabex.vision.service.MainService service, Bundle bundle, Object data) { }

    @Override
    public void onAppShareUpdateView(Bundle bundle) { }

    @Override
    public void onAppShareNewFrame(Bundle bundle) {}

    @Override
    public void onAppShareNewFramePreCall(com.sydabex.vision.service.MainService service, Bundle bundle, Object data) { }

    @Override
    public void onAppShareUpdateCursorOnlyPreCall(com.sydabex.vision.service.MainService service, Bundle bundle) { }

    @Override
    public void onAppShareUpdateCursorOnly(Bundle bundle) { }

    @Override
    public void onAppShareNewCursorPosition(Bundle bundle) {}

    @Override
    public void onAppShareNewCursorPositionPreCall(com.sydabex.vision.service.MainService service, Bundle bundle) {

    }

    // An empty link counts as a failure: the share button enters its waiting look, a connection
    // error toast appears, and the button is restored after 1000 ms. Otherwise the link goes to
    // the system share chooser and the button is restored, on tablets after 1000 ms with the menu
    // closed.
    @Override
    public void onInvitationLinkReady(Bundle bundle) {
        if (Utils.isEmpty(bundle.getString("link"))) {
            AnimateImageButton button = null;
            FloatingActionButton floatingActionButton = null;

            // The same id is a FloatingActionButton in tablet layouts and an AnimateImageButton on
            // phones, hence the two branches.
            if (MainService.isTablet) {
                floatingActionButton = (FloatingActionButton) findViewById(R.id.vision_dialog_options_invite_menu_share);
                floatingActionButton.setWaitingState(true);
            }
            else {
                button = (AnimateImageButton) findViewById(R.id.vision_dialog_options_invite_menu_share);
                IconsUpdateHelper.updateShareLinkButton(button, false, true);
            }

            Toast toast = Toast.makeText(getApplicationContext(), R.string.login_conf_connection_error, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM, 0, 0);
            toast.show();

            // Effectively final copies for the delayed lambdas; at most one of them is non-null.
            AnimateImageButton finalButton = button;
            FloatingActionButton finalFloatingActionButton = floatingActionButton;

            if (finalButton != null) {
                finalButton.postDelayed(() -> IconsUpdateHelper.updateShareLinkButton(finalButton, true, true), 1000);
            }
            else {
                if (finalFloatingActionButton != null) {
                    finalFloatingActionButton.postDelayed(() -> finalFloatingActionButton.setWaitingState(false), 1000);
                }
            }

            return;
        }

        // ACTION_SEND with text/plain through createChooser lets the user pick any app that
        // accepts shared text.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, bundle.getString("link"));
        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.common_invitation_select_share_with)));

        if (MainService.isTablet) {
            final FloatingActionButton btn = (FloatingActionButton) findViewById(R.id.vision_dialog_options_invite_menu_share);
            final MainActivity activity = this;
            btn.postDelayed(() -> {
                activity.closeShareMenu();
                btn.setWaitingState(false);
            }, 1000);
        }
        else {
            IconsUpdateHelper.updateShareLinkButton((AnimateImageButton) findViewById(R.id.vision_dialog_options_invite_menu_share), true, true);
        }
    }

    @Override
    public void onInvitationLinkReadyPreCall(com.sydabex.vision.service.MainService service, Bundle bundle) {
    }

    // Closes the drawer without animation and ignores the click while a switch is already pending.
    // Otherwise it shows the wait popup, starts the toggle, and passes false as the first flag of
    // both buttons until onLowConsumptionModeChanged passes the pending state again.
    private void toggleLowConsumptionMode() {
        try {
            if (mDrawerLayout != null) {
                mDrawerLayout.closeDrawer(Gravity.LEFT, false);
            }

            if (WebRTCController.getInstance().isWaitingLowConsumptionMode()) {
                Log.d(TAG, "Spam Click on LowConsumptionMode button");
                return;
            }

            VisionPopupController.getInstance().displayGlobalPopup(VisionPopupController.MessageType.MESSAGETYPE_WAIT_LOW_CONSUMPTION);

            WebRTCController.getInstance().lowConsumptionModeToggle();
            IconsUpdateHelper.updateLowConsumptionButton(mNavigationView, R.id.vision_dialog_options_low_consumption_mode, false, WebRTCController.getInstance().isLowConsumptionMode());
            IconsUpdateHelper.updateLowConsumptionButton(findViewById(R.id.vision_low_consumption_confirm_layout), R.id.vision_low_consumption_mode_button, false, WebRTCController.getInstance().isLowConsumptionMode());
        }
        catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    @Override
    public void onVisionConferenceStartHardPrivacyMode(Bundle bundle) {

    }

    // Hard privacy start and stop map to showing and closing its global popup, whose button
    // disconnects in onPopupCallbackGlobalPopupPreCall.
    @Override
    public void onVisionConferenceStartHardPrivacyModePreCall(com.sydabex.vision.service.MainService service, Bundle bundle) {
        VisionPopupController.getInstance().displayGlobalPopup(VisionPopupController.MessageType.MESSAGETYPE_HARD_PRIVACY_MODE);
    }

    @Override
    public void onVisionConferenceStopHardPrivacyMode(Bundle bundle) {

    }

    @Override
    public void onVisionConferenceStopHardPrivacyModePreCall(com.sydabex.vision.service.MainService service, Bundle bundle) {
        VisionPopupController.getInstance().closeGlobalPopup(VisionPopupController.MessageType.MESSAGETYPE_HARD_PRIVACY_MODE);
    }

    @Override
    public void onUserUpdated(Bundle bundle) {
    }

    @Override
    public void onUserUpdatedPreCall(com.sydabex.vision.service.MainService service, Bundle bundle) {
    }

    /*
     Button Handlers
     */
    public void onClickFullScreenToggle(View view) {
        // Public with a single View parameter, the signature an android:onClick layout attribute
        // needs.
        toggleFullscreen();
    }

    // Animates the overlay over 300 ms. Entering fullscreen centres the bottom bar and invite
    // menu, moves the top buttons and self view up by the top bar height, slides the chat
    // container to x 0 and hides both bars. Leaving resets these translations and slides the chat
    // back to mSavedLeftBarWidth. The state is stored in MainActivityController.isFullscreen.
    private void setFullscreenMode(boolean isFullscreen) {
        try {
            View bottomBar = findViewById(R.id.vision_mainview_bottombar);
            View selfView = (View)mSelfView.getParent();
            View topBar = findViewById(R.id.vision_mainview_topbar);
            View leftBar = findViewById(R.id.vision_mainview_left_side_bar);
            View inviteMenu = findViewById(R.id.vision_dialog_options_invite_menu);
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

            AnimateImageButton fullscreenButton = findViewById(R.id.video_button_fullscreen);
            AnimateImageButton appShareButton = findViewById(R.id.video_button_share_screen);
            ButtonBadge chatButton = findViewById(R.id.vision_button_public_chat);

            // Integer arithmetic before the float assignment: 1280 px wide with a 401 px bar gives
            // 640 - 200 = 440.
            float newBottomBarX = displaymetrics.widthPixels / 2 - bottomBar.getWidth() / 2;
            // Without chat there is no chat container to slide.
            ObjectAnimator oa1, oa2, oa3, oa4, oa5, oa6, oa7 = null;

            if (!isFullscreen) {
                fullscreenButton.setImageResource(R.drawable.vision_mobile_41_go_to_full_screen);

                oa1 = ViewPropertyObjectAnimator.animate(bottomBar).translationX(0).withLayer().get();
                oa2 = ViewPropertyObjectAnimator.animate(inviteMenu).translationX(0).withLayer().get();
                oa3 = ViewPropertyObjectAnimator.animate(fullscreenButton).translationY(0).withLayer().get();
                oa4 = ViewPropertyObjectAnimator.animate(appShareButton).translationY(0).withLayer().get();
                oa5 = ViewPropertyObjectAnimator.animate(chatButton).translationY(0).withLayer().get();
                oa6 = ViewPropertyObjectAnimator.animate(selfView).translationY(0).withLayer().get();
                if (mVisionChatContainer != null)
                    oa7 = ViewPropertyObjectAnimator.animate(mVisionChatContainer).translationX(mSavedLeftBarWidth).withLayer().get();

                setTransparentButtons(false);
                topBar.setVisibility(View.VISIBLE);
                leftBar.setVisibility(View.VISIBLE);
            }
            else {
                int topBarHeight = topBar.getLayoutParams().height;
                // The left bar width is saved before the bar is hidden, so leaving fullscreen
                // slides the chat back to the same offset.
                mSavedLeftBarWidth = leftBar.getLayoutParams().width;

                View meetingHeader = findViewById(R.id.vision_mainview_meetingheader);

                fullscreenButton.setImageResource(R.drawable.vision_mobile_42_back_to_normal_screen);

                oa1 = ViewPropertyObjectAnimator.animate(bottomBar).translationX(newBottomBarX).withLayer().get();
                oa2 = ViewPropertyObjectAnimator.animate(inviteMenu).translationX(newBottomBarX).withLayer().get();
                oa3 = ViewPropertyObjectAnimator.animate(fullscreenButton).translationY(-topBarHeight).withLayer().get();
                oa4 = ViewPropertyObjectAnimator.animate(appShareButton).translationY(-topBarHeight).withLayer().get();
                oa5 = ViewPropertyObjectAnimator.animate(chatButton).translationY(-topBarHeight).withLayer().get();
                // An 80 px top bar and a 120 px meeting header move the self view by -80 - 120 +
                // 10 = -190 px.
                oa6 = ViewPropertyObjectAnimator.animate(selfView).translationY(-topBarHeight - meetingHeader.getMeasuredHeight() + 10).withLayer().get();
                if (mVisionChatContainer != null)
                    oa7 = ViewPropertyObjectAnimator.animate(mVisionChatContainer).translationX(0).withLayer().get();

                setTransparentButtons(true);
                topBar.setVisibility(View.GONE);
                leftBar.setVisibility(View.GONE);
            }

            MainActivityController.getInstance().isFullscreen = isFullscreen;

            AnimatorSet animatorSet = new AnimatorSet();
            // oa7 is added through play(oa1).with(oa7), so the chat slide starts together with the
            // bottom bar.
            animatorSet.playTogether(oa1, oa2, oa3, oa4, oa5, oa6);
            if (oa7 != null)
                animatorSet.play(oa1).with(oa7);
            animatorSet.setDuration(300);
            animatorSet.start();

            // Added after start, which still catches the end 300 ms later; on end the invite
            // menu's layout is refreshed.
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    refreshInviteMenu();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationStart(Animator animation) {
                }
            });
        }
        catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    // Switches the overlay buttons it finds to or from their transparent style. Buttons missing
    // from the current layout are skipped, and the recording and share buttons are changed only on
    // tablets.
    private void setTransparentButtons(boolean mustBeTransparent) {
        View bottomBar = findViewById(R.id.vision_mainview_bottombar);
        View topBar =  findViewById(R.id.vision_meeting_header_controls);

        if (bottomBar != null) {
            AnimateImageButton lockConferenceBtn = bottomBar.findViewById(R.id.bottombar_button_lock_conference);
            AnimateImageButton muteConferenceBtn = bottomBar.findViewById(R.id.bottombar_button_mute_conference);

            if (lockConferenceBtn != null) {
                lockConferenceBtn.setTransparent(mustBeTransparent);
            }

            if (muteConferenceBtn != null) {
                muteConferenceBtn.setTransparent(mustBeTransparent);
            }

            AnimateImageButton recordingBtn = bottomBar.findViewById(R.id.bottombar_button_recording);
            if (recordingBtn != null && MainService.isTablet) {
                recordingBtn.setTransparent(mustBeTransparent);
            }
        }

        if (topBar != null) {
            AnimateImageButton videoBtn = topBar.findViewById(R.id.vision_dialog_options_video);
            AnimateImageButton muteBtn = topBar.findViewById(R.id.header_button_mute);
            AnimateImageButton lowConsumptionButton = topBar.findViewById(R.id.vision_low_consumption_mode_button);

            if (videoBtn != null) {
                videoBtn.setTransparent(mustBeTransparent);
            }

            if (muteBtn != null) {
                muteBtn.setTransparent(mustBeTransparent);
            }

            if (lowConsumptionButton != null) {
                lowConsumptionButton.setTransparent(mustBeTransparent);
            }
        }

        AnimateImageButton fullScreenBtn = findViewById(R.id.video_button_fullscreen);
        AnimateImageButton appShareBtn = findViewById(R.id.video_button_share_screen);
        ButtonBadge chatBtn = findViewById(R.id.vision_button_public_chat);
        AnimateImageButton optionsBtn = findViewById(R.id.header_button_options);
        AnimateImageButton muteBtn = findViewById(R.id.header_button_mute);
        AnimateImageButton participantBtn = findViewById(R.id.header_button_participants_view);

        if (fullScreenBtn != null) {
            fullScreenBtn.setTransparent(mustBeTransparent);
        }

        if (appShareBtn != null && MainService.isTablet) {
            appShareBtn.setTransparent(mustBeTransparent);
        }

        if (chatBtn != null) {
            chatBtn.setTransparent(mustBeTransparent);
        }

        if (optionsBtn != null) {
            optionsBtn.setTransparent(mustBeTransparent);
        }

        if (muteBtn != null) {
            muteBtn.setTransparent(mustBeTransparent);
        }

        if (participantBtn != null) {
            participantBtn.setTransparent(mustBeTransparent);
        }
    }

    // Entering fullscreen also closes the chat, and leaving fullscreen does not reopen it.
    private void toggleFullscreen() {
        if (MainActivityController.getInstance().isFullscreen) {
            setFullscreenMode(false);
        }
        else {
            setFullscreenMode(true);
            closeChatWindow();
        }
    }

    // Toggles the tablet invite menu. When expanding, the surrounding layout gets a tinted
    // backdrop whose touch closes the menu.
    private void chooseSharing() {
        final View shareMenuLayout = findViewById(R.id.vision_mainview_invite_menu_layout);
        final FloatingActionsMenu multipleActions = findViewById(R.id.vision_dialog_options_invite_menu);

        if (shareMenuLayout != null) {
            if (multipleActions.isExpanded()) {
                closeShareMenu();
            }
            else {
                final MainActivity activity = this;

                shareMenuLayout.setOnTouchListener((view, event) -> {
                    activity.closeShareMenu();
                    return true;
                });

                shareMenuLayout.setBackgroundColor(Color.parseColor("#CC000000"));
                multipleActions.expand();
            }
        }
    }

    // Undoes chooseSharing: clears the backdrop colour, collapses the menu and removes the
    // backdrop's touch handler.
    private void closeShareMenu() {
        final View shareMenuLayout = findViewById(R.id.vision_mainview_invite_menu_layout);
        final FloatingActionsMenu multipleActions = findViewById(R.id.vision_dialog_options_invite_menu);

        shareMenuLayout.setBackgroundColor(Color.TRANSPARENT);
        multipleActions.collapse();
        shareMenuLayout.setOnTouchListener(null);
    }

    private boolean isInvitationPending() {
        return (AnimateImageButton)findViewById(R.id.vision_dialog_options_invite_menu_share) != null;
    }

    // Puts the share button in its waiting state and asks VisionInvitationController for the link.
    // The link is handled in onInvitationLinkReady, which also restores the button.
    private void shareLink() {
        try {
            if (MainService.isTablet) {
                ((FloatingActionButton)findViewById(R.id.vision_dialog_options_invite_menu_share)).setWaitingState(true);
            }
            else {
                IconsUpdateHelper.updateShareLinkButton((AnimateImageButton)findViewById(R.id.vision_dialog_options_invite_menu_share), false, true);
            }
            VisionInvitationController.getInstance().sendLink();
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    // Central click handler for the drawer, invite, low consumption and stats buttons, where a
    // button and its label share one case. The rotate hint is checked first, outside the switch.
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.vision_mainview_rotate_helper_message) {
            onClickCloseRotateHelperMessage(view);
        } else {
            switch (view.getId()) {
                default:
                    break;

                case R.id.vision_dialog_options_invite_menu_phone:
                case R.id.vision_dialog_options_invite_menu_phone_textview:
                    showDialogFragment(InviteByPhoneDialogFragment.class);

                    if (MainService.isTablet) {
                        closeShareMenu();
                    }
                    break;

                case R.id.fab_expand_menu_button:
                    chooseSharing();
                    break;

                case R.id.vision_dialog_options_invite_menu_share:
                case R.id.vision_dialog_options_invite_menu_share_textview:
                    shareLink();
                    break;

                case R.id.inviteSubMenuButton:
                case R.id.inviteSubMenuTextview:
                    // Expands or collapses the drawer's invite group by cloning the layout's
                    // constraints and reapplying them with the group's visibility flipped, behind
                    // a fade transition.
                    View groupInviteElements = findViewById(R.id.groupInviteElements);
                    ConstraintLayout cl = findViewById(R.id.vision_root_navigation_drawer_main_content);
                    ConstraintSet oldConstraintSet = new ConstraintSet();
                    oldConstraintSet.clone(cl);

                    ConstraintSet newConstraintSet = new ConstraintSet();
                    newConstraintSet.clone(cl);
                    if(groupInviteElements.getVisibility() == View.GONE) {
                        newConstraintSet.setVisibility(R.id.groupInviteElements, View.VISIBLE);
                        TransitionManager.beginDelayedTransition(cl, new Fade(Fade.IN));
                        newConstraintSet.applyTo(cl);
                    } else {
                        newConstraintSet.setVisibility(R.id.groupInviteElements, View.GONE);
                        TransitionManager.beginDelayedTransition(cl, new Fade(Fade.IN));
                        newConstraintSet.applyTo(cl);
                    }
                    break;

                case R.id.vision_dialog_options_low_consumption_mode:
                case R.id.vision_dialog_options_low_consumption_mode_textview:
                case R.id.vision_low_consumption_mode_button:
                case R.id.vision_eco_mode_button:
                    toggleLowConsumptionMode();
                    break;

                case R.id.vision_dialog_options_close:
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                    break;

                case R.id.vision_low_consumption_mode_cancel:
                    MainActivityController.getInstance().askOpenCloseLowConsumptionConfirmLayout(false);
                    break;

                case R.id.button_toggle_video_stats:
                    mVideoStatsLayout.setVisibility(mVideoStatsLayout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                    break;

                case R.id.vision_video_stats_close:
                    mVideoStatsLayout.setVisibility(View.GONE);
                    break;

                case R.id.vision_dialog_options_mute:
                case R.id.vision_dialog_options_mute_textview:
                    VisionServerCommandsHelper.selfMuteToggle();
                    break;

                case R.id.vision_dialog_options_video:
                case R.id.vision_dialog_options_video_textview:
                    // toggleVideo returns the new state, and the icon is set from it directly.
                    boolean isVideoEnabled = WebRTCController.getInstance().toggleVideo();
                    IconsUpdateHelper.updateVideoButton(mNavigationView, R.id.vision_dialog_options_video, isVideoEnabled);
                    break;

                case R.id.video_button_share_screen:
                case R.id.video_button_share_screen_textview:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        onClickShareScreen(view);
                    }
                    break;

                case R.id.vision_dialog_options_muteall:
                case R.id.vision_dialog_options_muteall_textview:
                    // Sends the opposite of the current conference state. The icons follow when
                    // CONFERENCE_MUTE_UPDATED and the related events reach onEventReceived.
                    VisionServerCommandsHelper.muteAllToggle(!VisionConferenceController.getInstance().getConference().isMuteState());
                    break;

                case R.id.vision_dialog_options_lock:
                case R.id.vision_dialog_options_lock_textview:
                    VisionServerCommandsHelper.lockToggle(!VisionConferenceController.getInstance().getConference().isLockState());
                    break;

                case R.id.bottombar_button_recording:
                case R.id.bottombar_button_recording_textview:
                    // The recording command is sent only when RSPConferenceRights allows
                    // recording.
                    if (RSPConferenceRights.isRecordingAllowed) {
                        VisionServerCommandsHelper.recordingToggle(!VisionConferenceController.getInstance().getConference().isRecordingState());
                    }
                    break;

                case R.id.vision_dialog_options_exit:
                case R.id.vision_dialog_options_exit_textview:
                    MainActivityController.getInstance().askDisconnection(this);
                    break;
            }
        }
    }

    // Hides the hint and stores the checkbox state. Closing with the box unticked therefore resets
    // the stored opt-out, and the hint can show again.
    public void onClickCloseRotateHelperMessage(View view) {
        View rotateHelperMessageView = findViewById(R.id.vision_mainview_rotate_helper_message_view);

        if (rotateHelperMessageView != null) {
            rotateHelperMessageView.setVisibility(View.GONE);
        }

        SmoothCheckBoxWithText dontShowAgainCheckBox = findViewById(R.id.dont_show_rotate_helper_message_again);

        if (dontShowAgainCheckBox != null) {
            SharedPreferencesController.getInstance().setDontShowRotateHelperMessage(this, dontShowAgainCheckBox.isChecked());
        }
    }

    // Does nothing further when checkDrawOverlayPermission returns false; onActivityResult request
    // 101 later repeats the same start or stop decision.
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onClickShareScreen(View view) {
        if (PermissionController.getInstance().checkDrawOverlayPermission(this, true)) {
            if (ScreenSharingController.getInstance().isStarted()) {
                // The icon is updated before stopping, while isStarted still reports the running
                // share.
                updateScreenSharingButton();
                ScreenSharingController.getInstance().stopSharing(true);
            }
            else {
                ScreenSharingController.getInstance().startSharing(this);
            }
        }
    }

    // Updates the share icon with false as its first flag, a value the share callbacks later
    // replace with true. It also closes the drawer when one exists and otherwise updates the icon
    // inside the video controls.
    private void updateScreenSharingButton() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mNavigationView != null) {
                IconsUpdateHelper.updateScreenSharingButton(mNavigationView, R.id.video_button_share_screen, false, ScreenSharingController.getInstance().isStarted());
                mDrawerLayout.closeDrawer(Gravity.LEFT);
            }
            else {
                IconsUpdateHelper.updateScreenSharingButton(findViewById(R.id.vision_video_controls_layout), R.id.video_button_share_screen, false, ScreenSharingController.getInstance().isStarted());
            }
        }
    }

    // A granted screen capture switches the drawer label to stop and passes the result to
    // ScreenSharingController, while a refusal changes nothing. The overlay permission result
    // reruns the start or stop decision from onClickShareScreen.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);

            switch (requestCode) {
                case 1: // Screen capture request
                    if (resultCode == Activity.RESULT_OK) {
                        if (mNavigationView != null) {
                            TextView screenSharingTextView = (TextView) mNavigationView.findViewById(R.id.video_button_share_screen_textview);

                            if (screenSharingTextView != null) {
                                screenSharingTextView.setText(getString(R.string.vision_drawer_screensharing_stop));
                            }
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ScreenSharingController.getInstance().onActivityResult(requestCode, resultCode, data);
                        }
                        updateScreenSharingButton();
                    }
                    break;
                case 101: // Draw overlay permission request
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (PermissionController.getInstance().checkDrawOverlayPermission(this, false)) {
                            if (ScreenSharingController.getInstance().isStarted()) {
                                updateScreenSharingButton();
                                ScreenSharingController.getInstance().stopSharing(true);
                            }
                            else {
                                ScreenSharingController.getInstance().startSharing(this);
                            }
                        }
                    }
                    break;
            }
        }
        catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    // Entering picture-in-picture forces fullscreen and starts picture-in-picture in the self
    // view, but only when fullscreen was off. Leaving picture-in-picture restores the normal
    // layout only if fullscreen is on.
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        if (isInPictureInPictureMode) {
            if (!MainActivityController.getInstance().isFullscreen) {
                setFullscreenMode(true);
                hideUIPiP();
            }
        }
        else {
            if (MainActivityController.getInstance().isFullscreen) {
                setFullscreenMode(false);
            }
        }
    }

    // Sets the static isPiPEnable and starts picture-in-picture in the SelfView fragment added by
    // createSelfview.
    private void hideUIPiP() {
        isPiPEnable = true;
        SelfViewFragment selfViewFragment = (SelfViewFragment) getSupportFragmentManager().findFragmentByTag("SelfView");
        selfViewFragment.startPiP();
        Log.d(TAG, "Start PiP");
    }

    // The label changes only when the update is final (lastUnlock), and the drawer icon is updated
    // on phones only.
    private void updateRecordingButton(boolean lastUnlock, boolean newValue) {
        TextView textView = findViewById(R.id.bottombar_button_recording_textview);
        if ((lastUnlock) && (textView != null)) {
            if (newValue) {
                textView.setText(R.string.vision_drawer_menu_stop_recording);
            }
            else {
                textView.setText(R.string.vision_drawer_menu_record);
            }
        }

        if (!MainService.isTablet) {
            IconsUpdateHelper.updateRecordingButton(mNavigationView, R.id.bottombar_button_recording, lastUnlock, newValue);
        }
    }

    private void updateMuteAllButton(boolean lastUnlock, boolean newValue) {
        IconsUpdateHelper.updateMuteAllButton(mNavigationView, R.id.vision_dialog_options_muteall, lastUnlock,newValue);
    }

    private void updateLockButton(boolean lastUnlock, boolean newValue) {
        IconsUpdateHelper.updateLockButton(mNavigationView, R.id.vision_dialog_options_lock, lastUnlock,newValue);
    }

    @Override
    public void onServerCommandActionOnFailedPreCall(com.sydabex.vision.service.MainService service, Bundle bundle) { }

    // A failed start or stop of screen sharing is treated as stopped locally: the pending and
    // started flags are cleared, the icon and drawer label show the start state, and the popup is
    // refreshed.
    @Override
    public void onServerCommandActionOnFailed(Bundle bundle) {
        if (bundle.containsKey("actionCode")) {
            final int actionCode = bundle.getInt("actionCode");

            // 29 and 30 are the share screen start/stop actions
            if ((actionCode == 29) || (actionCode == 30)) {
                Log.w(TAG, "Send START/STOP SHARING to server have failed, stop it anyway");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ScreenSharingController.getInstance().setIsWaitingSharing(false);
                    ScreenSharingController.getInstance().setIsStarted(false);

                    if (mNavigationView != null) {
                        IconsUpdateHelper.updateScreenSharingButton(mNavigationView, R.id.video_button_share_screen, true,ScreenSharingController.getInstance().isStarted());
                    } else {
                        IconsUpdateHelper.updateScreenSharingButton(findViewById(R.id.vision_video_controls_layout), R.id.video_button_share_screen, true, ScreenSharingController.getInstance().isStarted());
                    }
                }

                refreshPopupView();

                if (mNavigationView != null) {
                    TextView screenSharingTextView = (TextView) mNavigationView.findViewById(R.id.video_button_share_screen_textview);

                    if (screenSharingTextView != null) {
                        screenSharingTextView.setText(getString(R.string.vision_drawer_screensharing_start));
                    }
                }
            }
        }
    }

    // EventBus subscriber whose body runs through runOnUiThread, so views are touched on the main
    // thread whichever thread posted the event. Conference mute, lock and recording updates redraw
    // their buttons from the conference's current state, while other events adjust single views.
    @Subscribe
    public void onEventReceived(final MainServiceController.CustomEvent event) {
        MainActivity activity = this;
        runOnUiThread(() -> {
            Bundle bundle = event.getBundle();
            boolean lastUnlock, newValue;

            switch (event.getType()) {
                case CONFERENCE_MUTE_UPDATED:
                    lastUnlock = (boolean) bundle.get("now");
                    newValue =  VisionConferenceController.getInstance().getConference().isMuteState();
                    activity.updateMuteAllButton(lastUnlock,newValue);
                    break;

                case CONFERENCE_LOCK_UPDATED:
                    boolean unlocked = bundle.getBoolean("now");
                    boolean displayPopup = bundle.getBoolean("displayPopup");

                    // A lock popup raised in the background is deferred to onResume through
                    // mDisplayConfLockPopup. Otherwise it is shown now, and its callback
                    // disconnects.
                    if (displayPopup) {
                        if (VisionBackgroundController.getInstance().isInBackground()) {
                            mDisplayConfLockPopup = true;
                        } else {
                            MessageDialogFragment dialogFragment = MessageDialogFragment.createPopupMessage(activity, getString(R.string.common_popup_title_login_error), getString(R.string.common_popup_conference_locked));

                            dialogFragment.setCallback(() -> VisionConnectionController.getInstance().disconnect(false));
                            dialogFragment.show();
                        }
                    }

                    newValue =  VisionConferenceController.getInstance().getConference().isLockState();
                    activity.updateLockButton(unlocked,newValue);
                    break;

                case CONFERENCE_RECORDING_UPDATED:
                    lastUnlock = (boolean) bundle.get("now");
                    newValue =  VisionConferenceController.getInstance().getConference().isRecordingState();
                    activity.updateRecordingButton(lastUnlock,newValue);
                    break;

                case WEBRTC_VIDEOSTATE_CHANGED:
                    // The value is read as low consumption being on, so the video icon receives
                    // its negation.
                    boolean isLowConsumptionMode = bundle.getBoolean("value");
                    IconsUpdateHelper.updateVideoButton(activity.mNavigationView, R.id.vision_dialog_options_video, !isLowConsumptionMode);
                    break;

                case PARTICIPANT_ADDED:
                    setupSharingButton();
                    break;

                case DIAL_INVITE_IN_PROGRESS:
                    if (mDrawerLayout != null) {
                        mDrawerLayout.closeDrawer(Gravity.LEFT);
                    }
                    break;

                case NETWORK_BANDWIDTH_STATS:
                    if (mStatsTextView != null) {
                        mStatsTextView.setText("" + bundle.get("value"));
                    }
                    break;

                case NETWORK_UNAVAILABLE:
                    // Takes the same steps onPopupDisplayGlobalMessage takes for a connection-lost
                    // message: lock the orientation, then create the popup.
                    activity.lockOrientation();
                    VisionPopupController.getInstance().createPopupMessage(activity, VisionPopupController.MessageType.MESSAGETYPE_CONNECTION_LOST, null);
                    break;

                case MAIN_ACTIVITY_SELFVIEW_LOADED_CALLBACK:
                    // When the self view finishes loading while fullscreen is on, the fullscreen
                    // layout is applied again and the chat is closed.
                    if (MainActivityController.getInstance().isFullscreen) {
                        activity.setFullscreenMode(true);
                        activity.closeChatWindow();
                    }
                    break;

                default:
                    break;
            }
        });
    }

}
