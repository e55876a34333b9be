/*
 * Shows the pre-call lobby, where the user picks mute, camera, eco mode and audio mode before
 * joining a conference, and then hands control to MainActivity. UI events go to a
 * LobbyContract.Presenter, which arrives through setPresenter and drives the connection. The
 * presenter calls back through the View methods at the end: the connect animations,
 * goToMainActivity, forceEcoMode and connectionError. Service events arrive through the listener
 * interfaces, which are registered in onCreate and removed in onDestroy, and only lock changes,
 * user updates, dial completion, global popups, camera errors and disconnection are acted on. The
 * entry settings in SettingsController and mConnectionInProgress are shared state, and most
 * toggles and checks run under a lock on mConnectionInProgressToken.
 */
package com.sydabex.vision.lobby;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydabex.common.components.AnimateButton;
import com.sydabex.common.controllers.Constants;
import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.R;
import com.sydabex.vision.activities.FragmentActivityBase;
import com.sydabex.vision.activities.fragments.SelfViewFragment;
import com.sydabex.vision.activities.fragments.dialogs.AudioSettingsDialogFragment;
import com.sydabex.vision.activities.fragments.dialogs.DialInDialogFragment;
import com.sydabex.vision.activities.fragments.dialogs.DialOutDialogFragment;
import com.sydabex.vision.activities.fragments.dialogs.PairingCodeDialogFragment;
import com.sydabex.vision.components.AnimateImageButton;
import com.sydabex.vision.components.MessageDialogFragment;
import com.sydabex.vision.controllers.MainActivityController;
import com.sydabex.vision.controllers.VisionChatController;
import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.controllers.VisionConnectionController;
import com.sydabex.vision.controllers.VisionDialController;
import com.sydabex.vision.controllers.VisionImageController;
import com.sydabex.vision.controllers.VisionPopupController;
import com.sydabex.vision.controllers.WebRTCController;
import com.sydabex.vision.main.MainActivity;
import com.sydabex.vision.models.VisionConference;
import com.sydabex.vision.models.VisionUser;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.VisionMainServiceCallback;
import com.sydabex.vision.service.eventListeners.IConferenceListener;
import com.sydabex.vision.service.eventListeners.IConnectionStateListener;
import com.sydabex.vision.service.eventListeners.IDialListener;
import com.sydabex.vision.service.eventListeners.IMainActivityListener;
import com.sydabex.vision.service.eventListeners.IPopupListener;
import com.sydabex.vision.service.eventListeners.IUserListener;

/**
 * Lobby Activity
 * LobbyActivity
 *
 */
public class LobbyActivity
        extends FragmentActivityBase
        implements IDialListener, IMainActivityListener,
        IConferenceListener, IUserListener, IPopupListener, IConnectionStateListener,
        View.OnClickListener,
        LobbyContract.View {

    /**
     * Used both as the log tag and as the owner key when the background bitmap is created and
     * recycled, so both calls must pass the same value.
     */
    private static final String TAG = "LobbyActivity";
    /**
     * Lock object for the check-and-set of mConferenceLockedPopupAlreadyOpened in
     * blockParticipantIfConferenceIsLocked.
     */
    private final String mOpeningConferenceLockedPopupToken = "mOpeningConferenceLockedPopupToken";
    /**
     * Lock object for the entry-setting toggles, the mConnectionInProgress checks and the settings
     * save, so these steps do not interleave.
     */
    private final String mConnectionInProgressToken = "mConnectionAskedToken";
    private ImageButton mMuteOnEntryBt, mVideoOnEntryBt;
    private TextView mMAudioModeTb;
    private AnimateImageButton mEcoModeOnEntryBt, mSettingsBT;
    /**
     * Set once the locked-conference popup has been shown, so this activity instance shows it at
     * most once.
     */
    private Boolean mConferenceLockedPopupAlreadyOpened = false;
    private VisionImageController.BitmapWithKey mLobbyBgBitmapWithKey = null;
    /**
     * True from startConnectionAnimation until a cancel that the presenter accepts. While it is
     * true, the eco and settings buttons, onPause and onBackPressed must first cancel the attempt.
     */
    private boolean mConnectionInProgress = false;
    /**
     * Set just before MainActivity is started, so that the onPause which follows does not cancel
     * the connection that is being handed over.
     */
    private boolean mGoingToMainActivity = false;
    /**
     * Read from the launching intent. When true, onPause also leaves a running connection attempt
     * alone.
     */
    private boolean mClickedOnLink = false;
    /**
     * Set by forceEcoMode. onResume reads it to draw the eco-mode look.
     */
    private boolean mAutomaticEcoMode = false;
    private boolean _permissionDeniedDialogOpened;

    /**
     * Non-null while a connection-error dialog is on screen, which stops connectionError from
     * stacking a second one.
     */
    MessageDialogFragment mConnectionErrorDialog = null;
    private LobbyContract.Presenter mPresenter;

    public LobbyActivity() {
    }

    /**
     * onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            ANWDebug.log(TAG, "onCreate called");
            setContentView(R.layout.vision_activity_lobby);
            // The new presenter is not kept here. mPresenter is assigned only through
            // setPresenter, which also starts it, so every later mPresenter call relies on that
            // having happened.
            new LobbyPresenter(this);

            // True only on a fresh start. The button images and audio label below are drawn only
            // then; after a restore, onRestoreInstanceState redraws them instead.
            boolean alreadyExisting = (savedInstanceState == null);
            // The background image comes from the intent extra "BgImage" and falls back to
            // login_image_1 when the extra is absent.
            int imageId = getIntent().getIntExtra("BgImage", R.drawable.login_image_1);
            mClickedOnLink = getIntent().getBooleanExtra("clickedOnLink", false);

            mLobbyBgBitmapWithKey = VisionImageController.getInstance().
                    createBitmapFromResources(this, getResources(), imageId, TAG);

            MainServiceController.getInstance().addServiceListener(this);

            // Runs before any button is bound, so a locked conference shows its popup at once. The
            // same check runs again on the lock and own-user PreCall events.
            blockParticipantIfConferenceIsLocked();

            mMuteOnEntryBt = findViewById(R.id.lobby_button_mute);
            mVideoOnEntryBt = findViewById(R.id.lobby_button_video);
            mEcoModeOnEntryBt = findViewById(R.id.lobby_button_ecomode);
            mMAudioModeTb = findViewById(R.id.lobby_label_audio_mode);
            mSettingsBT = findViewById(R.id.lobby_button_settings);

            mMuteOnEntryBt.setOnClickListener(this);
            mVideoOnEntryBt.setOnClickListener(this);
            mMAudioModeTb.setOnClickListener(this);
            mSettingsBT.setOnClickListener(this);
            mEcoModeOnEntryBt.setOnClickListener(this);
            findViewById(R.id.lobby_connect_button).setOnClickListener(this);

            // In global video tweak mode the video and eco buttons are hidden, and the mute
            // button's margins are zeroed so that it sits alone. The cast requires the mute
            // button's layout parameters to be LinearLayout ones.
            if (SettingsController.getInstance().settings.globalVideoTweakMode) {
                mVideoOnEntryBt.setVisibility(View.GONE);
                mEcoModeOnEntryBt.setVisibility(View.GONE);

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mMuteOnEntryBt.getLayoutParams();
                layoutParams.setMargins(0, 0, 0, 0);
                mMuteOnEntryBt.setLayoutParams(layoutParams);
            }


            if (alreadyExisting) {
                ((AnimateImageButton) mMuteOnEntryBt).changeImage(getMuteButton(SettingsController.getInstance().settings.muteOnEntry));
                ((AnimateImageButton) mVideoOnEntryBt).changeImage(getVideoButton(SettingsController.getInstance().settings.videoOnEntry));
                changeAudioMode(SettingsController.getInstance().settings.audioMode);
            }

            // Each lobby entry resets the main activity's rotation flag and empties the chat
            // history, so the next call starts clean.
            MainActivityController.getInstance().alreadyRotatedOnce = false;
            VisionChatController.getInstance(this.getApplicationContext()).clearChatMessages();

            // The self-view fragment shows the lobby background bitmap as its default image.
            SelfViewFragment selfViewFragment = (SelfViewFragment) getSupportFragmentManager().findFragmentById(R.id.webrtc_selfview);
            if (null != selfViewFragment) {
                selfViewFragment.setDefaultImage(mLobbyBgBitmapWithKey.bitmap);
            }
        } catch (Exception e) {
            // Any failure during setup is only logged, and the activity stays open.
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * onClick
     */
    @Override
    public void onClick(View v) {
        // Views are matched by identity against the stored fields. The audio-mode label and the
        // settings button both open the audio settings dialog, and the connect button, which has
        // no field, is matched by its id.
        if (v.equals(mMuteOnEntryBt)) {
            onClickOptionMute(v);
        } else if (v.equals(mVideoOnEntryBt)) {
            onClickOptionVideo(v);
        } else if (v.equals(mEcoModeOnEntryBt)) {
            onClickOptionEcoMode(v);
        } else if (v.equals(mMAudioModeTb)) {
            onClickSettingsButton(v);
        } else if (v.equals(mSettingsBT)) {
            onClickSettingsButton(v);
        } else if (v.getId() == R.id.lobby_connect_button) {
            onClickEnter(v);
        }
    }

    /**
     * on enter the main activity
     */
    public void onClickEnter(View v) {
        // Entry is refused when the own user is not known yet, or when that user is a participant
        // and the conference is locked. After that the saved audio mode chooses the path: VOIP
        // connects at once, and the other modes first open their dialog.
        try {
            VisionConference conf = VisionConferenceController.getInstance().getConference();
            ANWDebug.log(TAG, conf.getListParticipants() + "");
            if (conf.getMyWebUser() == null || (conf.getMyWebUser().isParticipant() && conf.isLockState()))
                return;

            switch (SettingsController.getInstance().settings.audioMode) {
                case VOIP:
                    // onDialOnCallMeSuccess and onDialPairingDone run these same two steps, with
                    // true passed to sendSdpIfReady.
                    startConnectionAnimation();
                    mPresenter.sendSdpIfReady(true);
                    break;
                case DIALOUT:
                    showDialogFragment(DialOutDialogFragment.class);
                    break;
                case DIALIN:
                    showDialogFragment(DialInDialogFragment.class);
                    break;
                case ALREADYCONNECTED:
                    showDialogFragment(PairingCodeDialogFragment.class);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * on click option mute
     */
    public void onClickOptionMute(View v) {
        // Flips the saved mute-on-entry flag and redraws the button. For example, false becomes
        // true and the button shows vision_mic_off.
        synchronized (mConnectionInProgressToken) {
            SettingsController.getInstance().settings.muteOnEntry = !SettingsController.getInstance().settings.muteOnEntry;
            ((AnimateImageButton) v).changeImage(getMuteButton(SettingsController.getInstance().settings.muteOnEntry));

        }
    }

    /**
     * on click option video
     */
    public void onClickOptionVideo(View v) {
        // While eco mode is selected the camera toggle does nothing, which matches the grey
        // background given to the video button in eco mode.
        if (mPresenter.isEnteringInEcoMode())
            return;

        synchronized (mConnectionInProgressToken) {
            SettingsController.getInstance().settings.videoOnEntry = !SettingsController.getInstance().settings.videoOnEntry;
            ((AnimateImageButton) v).changeImage(getVideoButton(SettingsController.getInstance().settings.videoOnEntry));
            // The saved flag and the live WebRTC video are toggled together, which keeps the
            // button image in line with the camera.
            WebRTCController.getInstance().toggleVideo();
        }
    }

    /**
     * on click option ECO mode
     */
    private void onClickOptionEcoMode(View v) {
        // A running connection attempt is first cancelled without force. If the presenter refuses,
        // eco mode stays as it was.
        try {
            boolean canProceed = true;
            synchronized (mConnectionInProgressToken) {
                if (mConnectionInProgress) {
                    canProceed = cancelConnectionAttempt(false);
                }
            }
            if (canProceed) {
                // The eco flag lives in the presenter. For example, a false flag becomes true, the
                // button gets getEcoModeButton(false), which is vision_ecomode_on, the eco panels
                // are shown and the video button turns grey.
                boolean isEnteringInEcoMode = !mPresenter.isEnteringInEcoMode();
                mPresenter.setEnteringInEcoMode(isEnteringInEcoMode);

                ((AnimateImageButton) v).changeImage(getEcoModeButton(!isEnteringInEcoMode));
                findViewById(R.id.vision_selfview_ecomode_image).setVisibility(isEnteringInEcoMode ? View.VISIBLE : View.GONE);
                findViewById(R.id.vision_low_consumption_panel_eco_mode).setVisibility(isEnteringInEcoMode ? View.VISIBLE : View.GONE);

                if (isEnteringInEcoMode) {
                    mVideoOnEntryBt.setBackgroundResource(R.drawable.button_with_icon_shape_circle_gray);
                    findViewById(R.id.vision_selfview_pause_image).setVisibility(View.GONE);
                    findViewById(R.id.vision_selfview_pause_filter).setVisibility(View.GONE);
                } else {
                    mVideoOnEntryBt.setBackgroundResource(R.drawable.button_with_icon_shape_circle);

                    // On leaving eco mode, low consumption is switched off and
                    // WEBRTC_VIDEOSTATE_CHANGED is raised with the negated isVideoEnabled value,
                    // so listeners redraw the video state.
                    WebRTCController.getInstance().setLowConsumptionMode(false);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("value", !WebRTCController.getInstance().isVideoEnabled());
                    MainServiceController.getInstance().getServiceInstance().raiseEvent(VisionMainServiceCallback.WEBRTC_VIDEOSTATE_CHANGED, bundle);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onClickOptionEcoMode error: " + e);
        }
    }

    /**
     * open the audio settings dialog
     */
    public void onClickSettingsButton(View v) {
        // Uses the same cancel-first guard as the eco toggle. The audio-mode label is refreshed
        // from the settings when the dialog is dismissed, because the dialog can change the mode.
        try {
            boolean canProceed = true;
            synchronized (mConnectionInProgressToken) {
                if (mConnectionInProgress) {
                    canProceed = cancelConnectionAttempt(false);
                }
            }

            if (canProceed) {
                AudioSettingsDialogFragment dialog = (AudioSettingsDialogFragment) showDialogFragment(AudioSettingsDialogFragment.class);
                if (dialog != null) {
                    dialog.setOnDismissListener(dialogInterface -> {
                        try {
                            changeAudioMode(SettingsController.getInstance().settings.audioMode);
                        } catch (Exception e) {
                            ANWDebug.log(TAG, e);
                        }
                    });
                }
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * Change audio mode
     *
     * @param audioMode
     */
    private void changeAudioMode(Constants.AudioMode audioMode) {
        // Maps the audio mode to its label text. Any value outside the four cases shows the VOIP
        // label. A switch on a null enum throws, which is why onRestoreInstanceState checks for
        // null before calling this.
        int titleRes;
        switch (audioMode) {
            case VOIP:
                titleRes = R.string.vision_audio_mode_voip;
                break;
            case DIALOUT:
                titleRes = R.string.vision_audio_mode_dialout;
                break;
            case DIALIN:
                titleRes = R.string.vision_audio_mode_dialin;
                break;
            case ALREADYCONNECTED:
                titleRes = R.string.vision_audio_mode_alreadyconnected;
                break;
            default:
                titleRes = R.string.vision_audio_mode_voip;
                break;
        }
        mMAudioModeTb.setText(titleRes);
    }

    /**
     * The presenter decides whether the attempt can be cancelled, and force is passed through
     * unchanged. The animation is stopped and the flag cleared only when it agrees; otherwise the
     * lobby stays in the connecting state.
     */
    private boolean cancelConnectionAttempt(boolean force) {
        boolean result = mPresenter.cancelConnectionAttempt(force);
        if (result) {
            stopConnectionAnimation();
            mConnectionInProgress = false;
        }
        return result;
    }

    /**
     * True means muted, so the mic-off icon is shown. The video and eco helpers below follow the
     * same rule: true picks the "off" drawable.
     */
    protected int getMuteButton(boolean value) {
        return value ? R.drawable.vision_mic_off : R.drawable.vision_mic_on;
    }

    protected int getVideoButton(boolean value) {
        return value ? R.drawable.vision_cam_off : R.drawable.vision_cam_on;
    }

    protected int getEcoModeButton(boolean value) {
        return value ? R.drawable.vision_ecomode_off : R.drawable.vision_ecomode_on;
    }

    /**
     * Save Settings to SharedPref
     */
    private void saveSettingsToSharedPref() {
        // Only the mute and video choices are saved. The audio mode and eco mode are not written
        // here.
        synchronized (mConnectionInProgressToken) {
            SharedPreferencesController.getInstance().setMuteOnEntry(this, SettingsController.getInstance().settings.muteOnEntry);
            SharedPreferencesController.getInstance().setVideoOnEntry(this, SettingsController.getInstance().settings.videoOnEntry);
        }
    }

    /**
     * Block the user if the conference locked
     */
    private void blockParticipantIfConferenceIsLocked() {
        // Does nothing while the own user is unknown. Moderators are never blocked, and other
        // users get the popup only while the conference is locked and only once.
        VisionConference conference = VisionConferenceController.getInstance().getConference();
        VisionUser participant = conference.getMyWebUser();

        if (Utils.isNull(participant))
            return;

        boolean displayPopup = false;
        if (!mConferenceLockedPopupAlreadyOpened) {
            synchronized (mOpeningConferenceLockedPopupToken) {
                // The flag is checked again inside the lock, so two events arriving together
                // cannot both open the popup.
                if (!mConferenceLockedPopupAlreadyOpened && conference.isLockState() &&
                        !participant.isModerator() && !mConferenceLockedPopupAlreadyOpened) {
                    mConferenceLockedPopupAlreadyOpened = true;
                    displayPopup = true;
                }
            }

            if (displayPopup) {
                MessageDialogFragment popup = MessageDialogFragment.createPopupMessage(this,
                        this.getString(R.string.common_popup_title_login_error),
                        this.getString(R.string.common_popup_conference_locked));
                // Closing the popup cancels any connection attempt without force and then
                // disconnects.
                popup.setCallback(() -> {
                    cancelConnectionAttempt(false);
                    VisionConnectionController.getInstance().disconnect(false);
                });
                popup.show();
            }
        }
    }

    /**
     * onRestoreInstanceState
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d(TAG, "onRestoreInstanceState called");
        // Without a running service the lobby cannot continue, so the main activity controller is
        // re-initialized and the activity finishes. The view refresh below still runs afterwards.
        if (MainServiceController.getInstance().getServiceInstance() == null) {
            MainActivityController.getInstance().initialize();
            finish();
        }

        if (mMuteOnEntryBt != null) {
            ((AnimateImageButton) mMuteOnEntryBt).changeImage(getMuteButton(SettingsController.getInstance().settings.muteOnEntry));
        }
        if (mVideoOnEntryBt != null) {
            ((AnimateImageButton) mVideoOnEntryBt).changeImage(getVideoButton(SettingsController.getInstance().settings.videoOnEntry));
        }

        // Guards against missing settings or a null audio mode before the label switch.
        if (null != SettingsController.getInstance().settings && null != SettingsController.getInstance().settings.audioMode) {
            changeAudioMode(SettingsController.getInstance().settings.audioMode);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * onPause
     */
    @Override
    protected void onPause() {
        ANWDebug.log(TAG, "onPause called");
        super.onPause();

        // Orientation is unlocked here and locked again in onResume.
        unlockOrientation();

        // A forced cancel runs only when the user leaves for somewhere other than MainActivity or
        // a clicked link.
        if (!mGoingToMainActivity && !mClickedOnLink) {
            // only cancel the connection attempt if we leave the lobby for something else
            try {
                synchronized (mConnectionInProgressToken) {
                    if (mConnectionInProgress) {
                        ANWDebug.log(TAG, "cancelConnection called because onPause");
                        cancelConnectionAttempt(true);
                    }
                }
            } catch (Exception e) {
                ANWDebug.log(TAG, e);
            }
        }
    }

    /**
     * onResume
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume called");
        super.onResume();

        // Pushes the saved camera choice to the conference controller each time the lobby comes to
        // the front.
        VisionConferenceController.getInstance().videoOnEntry(SettingsController.getInstance().settings.videoOnEntry);

        // Applies the eco-mode look requested by forceEcoMode. Only the views change here; the
        // presenter's eco flag is not touched by this method.
        if (mAutomaticEcoMode) {
            mEcoModeOnEntryBt.changeImage(getEcoModeButton(false));
            findViewById(R.id.vision_selfview_ecomode_image).setVisibility(View.VISIBLE);
            findViewById(R.id.vision_low_consumption_panel_eco_mode).setVisibility(View.VISIBLE);

            mVideoOnEntryBt.setBackgroundResource(R.drawable.button_with_icon_shape_circle_gray);
            findViewById(R.id.vision_selfview_pause_image).setVisibility(View.GONE);
        }

        lockOrientation();
    }

    /**
     * onBackPressed
     */
    @Override
    public void onBackPressed() {
        try {
            // Back is ignored once the presenter reports that the SDP has been sent.
            if (mPresenter.isSdpSent()) {
                return;
            }
            // While connecting, the first back press only cancels the attempt, with force, and the
            // activity stays. A later press, with no attempt running, leaves the lobby.
            if (mConnectionInProgress) {
                boolean cancelled = cancelConnectionAttempt(true);
                Log.v(TAG, "Cancelling connection " + (cancelled ? "succeeded" : "cancelled"));
            } else {
                Log.v(TAG, "Disconnecting and handling back pressed");
                //Retract callme
                if(VisionDialController.getInstance().isCallingMe()) {
                    VisionDialController.getInstance().cancelCallMe();
                }
                // Leaving retracts any pending call-me, disconnects, finishes through super and
                // then unregisters the presenter from the event bus.
                VisionConnectionController.getInstance().disconnect(false, true);
                super.onBackPressed();
                mPresenter.unregisterToEventBus();
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    /**
     * onDestroy
     */
    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            ANWDebug.log(TAG, "onDestroy called");

            // Stops service callbacks first, then clears the button images and releases the
            // background bitmap under the same TAG key that was used to create it.
            MainServiceController.getInstance().removeServiceListener(this);
            mMuteOnEntryBt.setImageResource(0);
            mVideoOnEntryBt.setImageResource(0);
            VisionImageController.getInstance().recycleBitmap(mLobbyBgBitmapWithKey, TAG);
            mPresenter.unregisterToEventBus();
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * onDialOnCallMeSuccess : enter in call and connect
     */
    @Override
    public void onDialOnCallMeSuccess(Bundle bundle) {
        startConnectionAnimation();
        mPresenter.sendSdpIfReady(true);
    }

    @Override
    public void onDialPairingDone(Bundle bundle) {
        startConnectionAnimation();
        mPresenter.sendSdpIfReady(true);
    }

    @Override
    public void onConferenceLockUpdatedPreCall(MainService sender, Bundle bundle) {
        // Lock changes are handled in this PreCall variant; the plain onConferenceLockUpdated
        // further down is empty.
        blockParticipantIfConferenceIsLocked();
    }

    @Override
    public void onUserUpdatedPreCall(MainService sender, Bundle bundle) {
        // Own user changed, check the lock state again
        String updatedUser = (String) bundle.get("userId");
        // Only an update to the own user can change whether that user is blocked, so updates to
        // other users are ignored.
        if (VisionConferenceController.getInstance().getConference().getMyWebUserId().equals(updatedUser)) {
            blockParticipantIfConferenceIsLocked();
        }
    }

    /**
     * user update
     */
    @Override
    public void onUserUpdated(Bundle bundle) {
        Log.v(TAG, "onUserUpdated called");
        // User changed, update name in title
        String updatedUser = (String) bundle.get("userId");
        // Fills the greeting by replacing the "####" placeholder with the own user name. After the
        // first replacement the placeholder is gone, so a later name change leaves the text as it
        // is. Empty names keep the greeting hidden.
        if (VisionConferenceController.getInstance().getMyWebUser() != null &&
                updatedUser != null && updatedUser.equals(VisionConferenceController.getInstance().getMyWebUserId())) {
            TextView lobbyHello = (TextView) findViewById(R.id.lobbyHello);
            String userName = VisionConferenceController.getInstance().getMyWebUser().getUserName();
            if (!Utils.isEmpty(userName)) {
                lobbyHello.setText(lobbyHello.getText().toString().replace("####", userName));
                lobbyHello.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onPopupDisplayGlobalMessagePreCall(MainService sender, Bundle bundle) {
        // Global popup message to display
        VisionPopupController.MessageType messageType =
                VisionPopupController.MessageType.getMessageTypeFromValue((Integer) bundle.get("messageType"));
        // The popup is built from the numeric messageType in the bundle. false is passed as the
        // third argument.
        VisionPopupController.getInstance().createPopupMessage(this, messageType, false);
    }

    @Override
    public void onPopupCallbackGlobalPopupPreCall(MainService sender, Bundle bundle) {
        // Do the callback after a global popup message with callback
        VisionPopupController.MessageType messageType =
                VisionPopupController.MessageType.getMessageTypeFromValue((Integer) bundle.get("messageType"));
        // A lost connection disconnects and then closes the lobby, and a completed disconnection
        // only closes it. Other message types are ignored.
        switch (messageType) {
            case MESSAGETYPE_CONNECTION_LOST:
                VisionConnectionController.getInstance().disconnect(false);
                finish();
                break;
            case MESSAGETYPE_GOT_DISCONNECTED:
                finish();
                break;
        }
    }

    @Override
    public void onConnectionStateDisconnectedOnBeginPreCall(MainService sender, Bundle bundle) {
        finish();
    }

    /**
     * Manage the possible webrtc errors
     *
     * @param bundle
     */
    @Override
    public void onInitCameraErrorCallback(Bundle bundle) {
        // Shows a blocking error popup with the orientation locked. Its callback disconnects,
        // unlocks the orientation and finishes the lobby.
        ANWDebug.log(TAG, "XXX onInitCameraErrorCallback called");

        String title = getString(R.string.login_connection_failed);
        String message = getString(R.string.login_conf_connection_error);
        MessageDialogFragment dialog = MessageDialogFragment.createPopupMessage(this, title, message);
        lockOrientation();
        dialog.setCallback(() -> {
            VisionConnectionController.getInstance().disconnect(false);
            unlockOrientation();
            finish();
        });
        dialog.show();
    }

    /**
     * The handlers from here to onUserPropertyChangePreCall have empty bodies, so these events do
     * not affect the lobby.
     */
    @Override
    public void onAskCloseChatCallback(Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onAskCloseChatCallbackPreCall(MainService sender, Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onAskDisconnectionCallback(Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onAskDisconnectionCallbackPreCall(MainService sender, Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onAskOpenChatCallback(Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onAskOpenChatCallbackPreCall(MainService sender, Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onAskOpenCloseLowConsumptionConfirmCallback(Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onAskOpenCloseLowConsumptionConfirmCallbackPreCall(MainService sender, Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onChangeModeCallback(Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onChangeModeCallbackPreCall(MainService sender, Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onChangeModeScrollCallback(Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onChangeModeScrollCallbackPreCall(MainService sender, Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onConferenceCreated(Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onConferenceCreatedPreCall(MainService sender, Bundle bundle) {
        //DO NOTHING
    }

    /**
     * Lock changes are handled only through onConferenceLockUpdatedPreCall above.
     */
    @Override
    public void onConferenceLockUpdated(Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onConferenceMuteUpdated(Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onConferenceMuteUpdatedPreCall(MainService sender, Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onConferenceOnHoldUpdated(Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onConferenceOnHoldUpdatedPreCall(MainService sender, Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onConferenceOnPropertyChange(Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onConferenceOnPropertyChangePreCall(MainService sender, Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onConferenceRecordingUpdated(Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onConferenceRecordingUpdatedPreCall(MainService sender, Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onConnectionStateDisconnectedOnBegin(Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onConnectionStateDisconnectedOnEnd(Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onConnectionStateDisconnectedOnEndPreCall(MainService sender, Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onConnectionStateOnConnected(Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onConnectionStateOnConnectedPreCall(MainService sender, Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onConnectionStateOnLostConnection(Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onConnectionStateOnLostConnectionPreCall(MainService sender, Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onConnectionStateOnResumedConnection(Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onConnectionStateOnResumedConnectionPreCall(MainService sender, Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onDialOnCallMeCancelled(Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onDialOnCallMeCancelledPreCall(MainService sender, Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onDialOnCallMeInProgress(Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onDialOnCallMeInProgressPreCall(MainService sender, Bundle bundle) {
        //DO NOTHING
    }

    /**
     * For call-me success and pairing, the non-PreCall handlers above do the work, so these
     * PreCall variants stay empty.
     */
    @Override
    public void onDialOnCallMeSuccessPreCall(MainService sender, Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onDialPairingDonePreCall(MainService sender, Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onInitCameraErrorCallbackPreCall(MainService sender, Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onLowConsumptionModeChanged(Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onLowConsumptionModeChangedPreCall(MainService sender, Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onMainActivityDialogClosed(Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onMainActivityDialogClosedPreCall(MainService sender, Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onMainActivityDialogOpened(Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onMainActivityDialogOpenedPreCall(MainService sender, Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onMergeUser(Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onMergeUserPreCall(MainService sender, Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onPairingCodeUpdated(Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onPairingCodeUpdatedPreCall(MainService sender, Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onParticipantAdded(Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onParticipantAddedPreCall(MainService sender, Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onParticipantLeave(Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onParticipantLeavePreCall(MainService sender, Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onPopupCallbackGlobalPopup(Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onPopupCloseGlobalMessage(Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onPopupCloseGlobalMessagePreCall(MainService sender, Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onPopupDisplayGlobalMessage(Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onToggleParticipantsViewCallback(Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onToggleParticipantsViewCallbackPreCall(MainService sender, Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onUserPropertyChange(Bundle bundle) {
        //DO NOTHING
    }

    @Override
    public void onUserPropertyChangePreCall(MainService sender, Bundle bundle) {
        //DO NOTHING
    }


    @Override
    public void setPresenter(LobbyContract.Presenter presenter) {
        // The presenter is started as soon as it is stored, so it must be able to run before the
        // views in onCreate are bound.
        mPresenter = presenter;
        mPresenter.start();
    }

    @Override
    public Context getContext() {
        // Hands the presenter the application context, not the activity.
        return getApplicationContext();
    }

    @Override
    public void startConnectionAnimation() {
        // The flag is set right away on the calling thread, and the button change is posted to the
        // UI thread, so the presenter may call this from any thread.
        mConnectionInProgress = true;
        runOnUiThread(() -> {
            AnimateButton btn = (AnimateButton) findViewById(R.id.lobby_connect_button);
            btn.setText(R.string.vision_connecting);
            btn.startLoadingAnimation();
        });
    }

    @Override
    public void stopConnectionAnimation() {
        // Restores the button text and animation only. mConnectionInProgress is cleared by
        // cancelConnectionAttempt, not here.
        runOnUiThread(() -> {
            AnimateButton btn = (AnimateButton) findViewById(R.id.lobby_connect_button);
            btn.setText(R.string.vision_activity_lobby_button_enter);
            btn.stopLoadingAnimation();
        });
    }

    @Override
    public void goToMainActivity() {
        try {
            // The flag must be set before startActivity, so the onPause that follows does not
            // force-cancel the connection. The mute and camera choices are saved before leaving.
            mGoingToMainActivity = true;
            // we save the settings: mute & camera
            saveSettingsToSharedPref();
            startActivity(new Intent(this, MainActivity.class));
            stopConnectionAnimation();
            finish();
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    @Override
    public void forceEcoMode() {
        // Only records the request. The eco look is drawn in the next onResume.
        mAutomaticEcoMode = true;
    }

    @Override
    public void connectionError() {
        // At most one error dialog is shown at a time. Its callback disconnects and resets the
        // field, so a later error can show the dialog again.
        if (mConnectionErrorDialog == null) {
            String title = getString(R.string.login_connection_failed);
            String message = getString(R.string.login_conf_connection_error);
            mConnectionErrorDialog = MessageDialogFragment.createPopupMessage(this, title, message);
            mConnectionErrorDialog.setCallback(() -> {
                VisionConnectionController.getInstance().disconnect(false, true);
                mConnectionErrorDialog = null;
            });
            mConnectionErrorDialog.show();
        }
    }
}
