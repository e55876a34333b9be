/*
 * Base screen of a conference session. In onCreate it registers itself with the controllers, the
 * main service and the connectivity receiver, and from then on it refreshes the participant, chat,
 * action-bar and video views as callbacks arrive. Many callbacks, from the service interfaces and
 * from the inner orders listener alike, only wrap their data in a Message for handlerGUI. Its
 * handleMessage then calls the matching update method on the thread that created the handler.
 * Video tiles live in the ANWViewManager list, and UpdateVideoUI lays them out in the container
 * and starts or stops streams by position. Many protected methods are empty here and take effect
 * only when a subclass overrides them.
 */
package com.sydabex.anywhere.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sydabex.anywhere.R;
import com.sydabex.anywhere.activities.extensions.SwipeListView;
import com.sydabex.anywhere.activities.extensions.VideoView;
import com.sydabex.anywhere.activities.smartphone.ANWFilePath;
import com.sydabex.anywhere.controllers.ANWBackgroundController;
import com.sydabex.anywhere.controllers.ANWCamera2;
import com.sydabex.anywhere.controllers.ANWConferenceController;
import com.sydabex.anywhere.controllers.ANWController;
import com.sydabex.anywhere.controllers.ANWOrdersListener;
import com.sydabex.anywhere.controllers.ANWPopupController;
import com.sydabex.anywhere.controllers.ANWServerCommandsHelper;
import com.sydabex.anywhere.controllers.ANWStreamingController;
import com.sydabex.anywhere.controllers.ANWUserController;
import com.sydabex.anywhere.controllers.ANWViewManager;
import com.sydabex.anywhere.controllers.AnywhereConnectionController;
import com.sydabex.anywhere.controllers.ImageController;
import com.sydabex.anywhere.models.ANWAnnotation;
import com.sydabex.anywhere.models.ANWChat;
import com.sydabex.anywhere.models.ANWChatRights;
import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.models.ANWIPCall;
import com.sydabex.anywhere.models.ANWMessageVoIP;
import com.sydabex.anywhere.models.ANWUser;
import com.sydabex.anywhere.models.ANWVideo;
import com.sydabex.anywhere.models.ANWVideoStartMessage;
import com.sydabex.anywhere.service.MainServiceController;
import com.sydabex.anywhere.service.eventListeners.IBackgroundManagerListener;
import com.sydabex.anywhere.service.eventListeners.IConferenceListener;
import com.sydabex.anywhere.service.eventListeners.IConnectionStateListener;
import com.sydabex.anywhere.service.eventListeners.IPopupListener;
import com.sydabex.anywhere.service.eventListeners.ISensorsListener;
import com.sydabex.anywhere.service.eventListeners.IUserListener;
import com.sydabex.anywhere.util.ANWResizeView;
import com.sydabex.anywhere.util.ANWRightUtil;
import com.sydabex.anywhere.util.ANWUncaughtExceptionHandler;
import com.sydabex.common.activities.ActivityBase;
import com.sydabex.common.models.RSPConferenceRights;
import com.sydabex.common.service.MainService;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.common.util.NetworkStateReceiver;
import com.sydabex.webex.activities.WBXVoipActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements seven listener interfaces at once. Every *PreCall variant also receives the service
 * instance. Only a few callbacks act, mainly those touching camera, video, connection or
 * conference state; the rest have empty bodies.
 */
public class ANWMainActivity extends ActivityBase implements NetworkStateReceiver.INetworkStateReceiverListener, IBackgroundManagerListener, IUserListener, IConferenceListener, IPopupListener, IConnectionStateListener, ISensorsListener {

    /**
     * Tag passed to every ANWDebug.log call in this class.
     */
    private static final String ANW_MAIN_ACTIVITY_NAME = "ANW_MainActivity";
    /**
     * Static, so one WebView is shared across activity instances. onCreate creates it only while
     * it is still null.
     */
    private static WebView webView;

    /**
     * Created in onCreate before the orders listener and service listener are added, because their
     * callbacks post messages to it.
     */
    private ANWMainHandler handlerGUI;

    /**
     * Kept as a field so onDestroy removes the same instance it added to ANWController.
     */
    private ANWMainActivityOrdersListeners listener;

    /**
     * Registered for connectivity broadcasts in onCreate and unregistered only in closeActivity.
     */
    private NetworkStateReceiver networkStateReceiver;

    /**
     * True from onCreate until the first annotation-added message. Only that first message makes
     * the sharing tab blink.
     */
    private boolean firstAnnotation;

    /**
     * Local camera, non-null only while this user's own video has been started. VideoStopped stops
     * and clears it. The foreground, accelerometer and pause paths skip camera work when it is
     * null.
     */
    protected ANWCamera2 camera2;

    /**
     * Request code for the join-call popup opened by showJoinCall. updateDialTopBarButton passes
     * the same value to finishActivity to close that popup once the user is paired.
     */
    private int dialFromAnotherPhone = 654987;
    /**
     * Built in initScreenAttendees and replaced in onConferenceCreated. Handler branches
     * dereference it, so initScreen must have run before participant messages arrive.
     */
    private ANWParticipantAdapter participantsAdapter;
    private ANWChatListAdapter chatListAdapter;
    /**
     * Set only when going to the background paused a RUNNING video. This lets the return to the
     * foreground resume just a video that this class paused.
     */
    private boolean backgroundVideoPause = false;
    /**
     * Non-null while the reconnection dialog is shown. It keeps the dialog from opening twice and
     * lets the resume callback hide it.
     */
    private ANWProgressDialog reconnectionDlg = null;

    /**
     * @return the webView
     */
    public static WebView getWebView() {
        // Null until some instance's onCreate has run.
        return webView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // All setup steps share one try. An exception in any step is logged, and every later step,
        // including the remaining registrations, is skipped.
        try {
            super.onCreate(savedInstanceState);
            ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, String.format("On create class: %s", this.getClass()));
            this.firstAnnotation = true;
            this.handlerGUI = new ANWMainHandler();
            this.listener = new ANWMainActivityOrdersListeners();
            // Paired with removeOrdersListener in onDestroy. The service listener added next is
            // likewise removed there.
            ANWController.getInstance().addOrdersListener(this.listener);
            MainServiceController.getInstance().addServiceListener(this);

            // Register our network state receiver =====
            this.networkStateReceiver = new NetworkStateReceiver();
            this.networkStateReceiver.addListener(this);
            // Connectivity broadcasts reach networkAvailable and networkUnavailable through the
            // receiver's listener list.
            registerReceiver(this.networkStateReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));

            // Keep the screen on =====
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Add crash handler =====
            Thread.setDefaultUncaughtExceptionHandler(new ANWUncaughtExceptionHandler());

            // Created once per process, with the first activity instance as its context, and
            // reused by later instances.
            if (webView == null)
                webView = new WebView(this);

            // If the streaming connection is not up when the screen is created, ANWController.exit
            // is called. The background manager is still started afterwards.
            if (!ANWStreamingController.getInstance().isConnected())
                ANWController.getInstance().exit();

            // Passing true starts the background manager. Its background and foreground PreCall
            // callbacks below pause and resume the video.
            ANWBackgroundController.getInstance().startBackgroundManager(true);
        } catch (Exception ex) {
            ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, ex);
        }
    }

    @Override
    public void networkAvailable() {
        // Clean the video and VoIP state once the network is back
        ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, "Network is available");
        ANWVideo.getInstance().cleanAfterReconnection();
        ANWIPCall.getInstance().cleanAfterReconnection();
        // The relayout runs after both cleanups, so the tiles reflect the cleaned state.
        UpdateVideoUI();
    }

    /**
     * Only logs. Losing the network changes nothing on screen here.
     */
    @Override
    public void networkUnavailable() {
        ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, "Network not available");
    }

    /**
     * Called from the background PreCall callback. Only a RUNNING video is paused, and the flag
     * records that this method did it.
     */
    protected void pauseVideoForBackgroundIfNeeded() {
        if (ANWController.getInstance().getVideoState() == ANWController.VideoState.RUNNING) {
            backgroundVideoPause = true;
            ANWController.getInstance().sendAction_videoAction(ANWController.VideoAction.PAUSE);
        }

    }

    /**
     * Called on return to the foreground. It resumes only when the flag is set and bVideoIsVisible
     * is true. The flag is cleared before sending, so a second foreground event sends nothing.
     * While video is not visible, the flag stays set for a later call.
     */
    protected void restartVideoAfterBackgroundIfNeeded() {
        if (backgroundVideoPause && bVideoIsVisible()) {
            backgroundVideoPause = false;
            ANWController.getInstance().sendAction_videoAction(ANWController.VideoAction.RESUME);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            // super.onDestroy already ran. finish is called only when the destruction did not
            // start from finish.
            if (!this.isFinishing())
                this.finish();

            // Both listeners are removed before the tiles are stopped.
            MainServiceController.getInstance().removeServiceListener(this);
            ANWController.getInstance().removeOrdersListener(this.listener);
            ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, "Clean model");
            // Each remaining tile, the local camera included, goes through VideoStopped. That
            // removes it from the view manager, tells the conference the video stopped, and
            // rebuilds the layout.
            ANWViewManager.VideoItem vi[] = ANWViewManager.getInstance().getVideoList();
            for (ANWViewManager.VideoItem item : vi) {
                VideoStopped(item.getUserId());
            }
        } catch (Exception ex) {
            ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, ex);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    protected void updateTabBarVisibility() {

    }

    // ----------------------------------------------------------------------------------------
    // Activity results management

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, "On activity result");
            // Request codes are the R.id values used when the popups were started. Each popup
            // returns its answer as the Intent action string.
            if (requestCode == R.id.dialog_confirm_exit) {
                if (resultCode == RESULT_OK) {
                    // Action "1" selects disconnectAll. Any other action disconnects only this
                    // user's web id. A null Intent or action throws, and the outer catch logs it.
                    this.disconnectUser(data.getAction().equals("1"));
                }
            } else if (requestCode == R.id.dialog_open_private_chat) {

                if (resultCode == RESULT_OK) {
                    ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, "Open private chat");
                    // The action carries the chosen user id. It is passed as both the first and
                    // second argument of getChat.
                    String value = data.getAction();
                    ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, "Result user id: " + value);
                    ANWChat chat = ANWConference.getInstance().getChat(value, value, null, true, false, false);
                    // The chat list is reloaded before the chat is opened, so the list matches the
                    // conference's current chats.
                    updateChatListModel(false);
                    if (chat != null) {
                        // A chat is opened only when getChat returned one. Recipients and audience
                        // flags come from that chat, not from the popup.
                        clickOnPrivateChat(value, chat.recipientId(), chat.recipient2Id(), chat.isToModerators(), chat.isToPresenters());
                    }
                }

            } else if (requestCode == R.id.dialog_update_username) {

                if (resultCode == RESULT_OK) {
                    ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, "Update username: " + data.getAction());
                    // Goes to the updateUserName hook, which does nothing unless a subclass
                    // overrides it.
                    updateUserName(data.getAction());
                }

            } else if (requestCode == R.id.getContentToUpload) {
                if (resultCode == RESULT_OK) {
                    ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, "Upload content");
                    // Resolves the picked content Uri to a file path. Only a path that passes
                    // checkExtension is uploaded; any other shows the invalid-format message.
                    String path = ANWFilePath.getPath(this.getApplicationContext(), data.getData());
                    if (ANWFilePath.checkExtension(path)) {
                        ANWController.getInstance().uploadData(this, path);
                    } else {
                        ANWController.getInstance().showMessage(this, getResources().getString(R.string.upload_data_invalid_format));
                    }
                }
            }
            // Reached for every request code, handled here or not. It is skipped only when an
            // earlier step throws.
            super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception ex) {
            ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, ex);
        }
    }

    protected void closeParticipantView(String userID) {

    }

    protected void closeParticipantView() {

    }

    protected void closeActionsViews() {

    }

    protected void clickOnAttendees(String userId) {

    }

    protected void clickOnPrivateChat(String userId, String recipientId, String recipient2Id, boolean toModerators, boolean toPresenters) {

    }

    protected void updateActionbar() {

    }

    protected void clickOnPublicChat() {

    }

    protected void updateSlideViewRight() {

    }

    protected void userRoleUpdated(String userId) {
        // The slide drawer, when the layout has one, is shown only to a moderator or presenter.
        if (findViewById(R.id.slide_drawer) != null)
            findViewById(R.id.slide_drawer).setVisibility(ANWConference.getInstance().userIsModerator() || ANWConference.getInstance().userIsPresenter() ? View.VISIBLE : View.GONE);

        // Controls depend on the role too, so they are refreshed before the menu update is queued.
        this.updateConferenceControls();

        // Queued on the handler rather than called directly, so updateActionbar runs after the
        // current message has been handled.
        this.handlerGUI.sendEmptyMessage(R.id.MenuUpdate);
    }

    // ----------------------------------------------------------------------------------------
    // Screen building

    protected void initScreen() {
        // Builds the attendee and chat lists first, then refreshes controls, rights and the action
        // bar. Later handler messages dereference the adapters created in the first two steps.
        initScreenAttendees();
        initScreenChat();
        updateConferenceControls();
        updateConferenceRights();
        updateActionbar();
    }

    private void initScreenAttendees() {

        try {
            final ANWConference conference = ANWConference.getInstance();
            // Participant
            this.participantsAdapter = new ANWParticipantAdapter(this, false, ANWConference.getInstance().getParticipantsList());
            // Requires a SwipeListView with this id in the layout. Otherwise the cast or the null
            // view throws, and the rest of this setup is logged and skipped.
            final SwipeListView participantListView = (SwipeListView) findViewById(R.id.attendees_participant_list);

            // Long click to get the arrival time of a participant
            participantListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                    // Reads the field at click time, so it still works after onConferenceCreated
                    // swaps the adapter. A participant no longer found by id shows no message.
                    final ANWUser user = (ANWUser) conference.getUserById(ANWMainActivity.this.participantsAdapter.getItem(position).getUserID());

                    if (user != null) {
                        final String userName = user.getUserName();
                        final String arrivalTime = user.getArrival();
                        ANWController.getInstance().showMessage(ANWMainActivity.this, ANWMainActivity.this.getResources().getString(R.string.connected_time_label) + " (" + userName + ") : " + arrivalTime);
                    }

                    // Returning true consumes the long press, so no normal click follows it.
                    return (true);
                }
            });

            participantListView.setAdapter(this.participantsAdapter);

            // The attendee list starts visible and the chat panel hidden.
            findViewById(R.id.attendees_participant_list).setVisibility(View.VISIBLE);
            findViewById(R.id.chat_list_panel).setVisibility(View.GONE);
        } catch (Exception ex) {
            ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, ex);
        }
    }

    private void initScreenChat() {
        try {
            this.chatListAdapter = new ANWChatListAdapter(this);
            final ListView chatListView = (ListView) findViewById(R.id.chat_list);

            // Bound to the looper of the thread running initScreenChat. Its only job is to redraw
            // the chat adapter.
            final Handler handlerRefresh = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    ANWMainActivity.this.chatListAdapter.notifyDataSetChanged();
                }
            };

            chatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ANWChat row = ANWMainActivity.this.chatListAdapter.getItem(position);
                    String userID = row.getUserID();
                    // An empty user id marks the public chat row. Any other id opens a private
                    // chat with that row's recipients and audience flags.
                    if ("".equals(userID)) {
                        clickOnPublicChat();
                    } else {
                        clickOnPrivateChat(userID, row.recipientId(), row.recipient2Id(), row.isToModerators(), row.isToPresenters());
                    }
                    // The redraw is delayed by 123 ms instead of done inline, so it runs after the
                    // click hooks above have returned.
                    handlerRefresh.sendEmptyMessageDelayed(0, 123);
                }
            });

            // The model is loaded before the adapter is attached to the list.
            this.chatListAdapter.updateChatListModel(ANWConference.getInstance().getChatList());

            chatListView.setAdapter(this.chatListAdapter);
        } catch (Exception ex) {
            ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, ex);
        }
    }

    protected void updateRights() {
        // If the new rights no longer allow starting video while it is RUNNING, a stop is sent
        // first. The menu update then reflects the new rights.
        if (!ANWRightUtil.showVideoStart() && ANWController.getInstance().getVideoState() == ANWController.VideoState.RUNNING) {
            video_click_stop();
        }
        this.handlerGUI.sendEmptyMessage(R.id.MenuUpdate);
    }

    protected void video_click_start() {
        // Before starting, the VoIP connect popup opens when this user is not paired and both VoIP
        // and the bridge are allowed. The video start is sent in every case, and the button
        // switches to the pause icon.
        if (!ANWConference.getInstance().amIPaired() && RSPConferenceRights.isVoipAllowed && RSPConferenceRights.isBridgeVoIpAvailable) {
            Intent actionActivity = new Intent(this.getApplicationContext(), ANWPopupActivity.class);
            actionActivity.putExtra("EDI", R.id.dialog_connectVoIP);
            startActivity(actionActivity);
        }
        ANWController.getInstance().sendAction_videoAction(ANWController.VideoAction.START);
        ((ImageButton) findViewById(R.id.video_button_start_pause)).setImageResource(R.drawable.ic_action_pause);
    }

    /**
     * Each of these click methods sends one action and sets the button to the icon of the next
     * action: play after pause or stop, pause after start or resume.
     */
    protected void video_click_pause() {
        // Request "pause video" to the server
        ANWController.getInstance().sendAction_videoAction(ANWController.VideoAction.PAUSE);
        ((ImageButton) findViewById(R.id.video_button_start_pause)).setImageResource(R.drawable.ic_action_play);
    }

    protected void video_click_resume() {
        // Resume the video
        ANWController.getInstance().sendAction_videoAction(ANWController.VideoAction.RESUME);
        ((ImageButton) findViewById(R.id.video_button_start_pause)).setImageResource(R.drawable.ic_action_pause);
    }

    protected void video_click_stop() {
        // Stop the video
        ANWController.getInstance().sendAction_videoAction(ANWController.VideoAction.STOP);
        ((ImageButton) findViewById(R.id.video_button_start_pause)).setImageResource(R.drawable.ic_action_play);
    }

    protected void updateParticipantsModel(String idUserIndicator) {

        // Reloads the whole participant list from the conference whichever user changed, then
        // redraws.
        ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, "Update participant model with user id: " + idUserIndicator);
        this.participantsAdapter.setParticipantModel(ANWConference.getInstance().getParticipantsList());

        this.participantsAdapter.notifyDataSetChanged();
    }

    /**
     * Compares the incoming state with the one stored in the conference to choose a message, and
     * stores the new state only at the end. Storing it earlier would make every transition look
     * like no change.
     */
    private void updateRecordingState(int state, int type) {

        try {
            final ANWConference conference = ANWConference.getInstance();
            final ANWController controller = ANWController.getInstance();

            // The recording indicator is shown only to a moderator, with audio users connected and
            // recording allowed by rights.
            boolean visible = conference.userIsModerator() && conference.audioUsersConnected() && RSPConferenceRights.isRecordingAllowed;
            ImageView imageView = (ImageView) findViewById(R.id.action_bar_rec_image);
            Animation blinkingAnimation = AnimationUtils.loadAnimation(this, R.anim.animation_blinking);

            // Icon and label are first reset to the off look, then set from the state just below.
            findViewById(R.id.action_bar_rec_layout).setVisibility(visible ? View.VISIBLE : View.GONE);
            ((ImageView) findViewById(R.id.action_bar_rec_image)).setImageResource(R.drawable.conference_rec_icon);
            ((TextView) findViewById(R.id.action_bar_rec_label)).setTextColor(getResources().getColor(R.color.color_action_bar_conference_rec_text));

            // Recording states: 0 = stopped, 1 = recording, 2 = paused
            findViewById(R.id.action_bar_rec_layout).setSelected(state != 0);
            ((ImageView) findViewById(R.id.action_bar_rec_image)).setImageResource(state != 0 ? R.drawable.conference_rec_on_icon : R.drawable.conference_rec_icon);
            ((TextView) findViewById(R.id.action_bar_rec_label)).setTextColor(state != 0 ? getResources().getColor(R.color.color_action_bar_conference_rec_on_text) : getResources().getColor(R.color.color_action_bar_conference_rec_text));

            // Any non-zero state blinks the icon. State 0 clears the view animation and also stops
            // a frame animation when the drawable is one.
            if (state != 0) {
                imageView.startAnimation(blinkingAnimation);
            } else {
                try {
                    if (imageView.getDrawable() instanceof AnimationDrawable) {
                        AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getDrawable();
                        if (animationDrawable != null && animationDrawable.isRunning()) {
                            animationDrawable.stop();
                        }
                    }
                    imageView.setAnimation(null);
                } catch (Exception ex) {
                    ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, ex);
                }
            }
            // Display the message only when the recording state changes
            if (conference.getRecordingState() == 0 && state == 1) {
                controller.showMessage(getBaseContext(), R.string.recording_start);
            }
            if (conference.getRecordingState() == 1 && state == 2) {
                controller.showMessage(getBaseContext(), R.string.recording_paused);
            }
            if (conference.getRecordingState() == 2 && state == 1) {
                controller.showMessage(getBaseContext(), R.string.recording_resumed);
            }
            if (conference.getRecordingState() != 0 && state == 0) {
                controller.showMessage(getBaseContext(), R.string.recording_stop);
            }
            // Stored only after the comparisons. For example, stored 0 and new 1 shows the start
            // message, 1 then 2 shows paused, 2 then 1 shows resumed, and any non-zero then 0
            // shows stop. The same state twice shows nothing.
            conference.setRecordingState(state);
            conference.setRecordingType(type);
        } catch (Exception ex) {
            ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, ex);
        }
    }

    private void updateAudioMutedState() {

        try {
            // Selected state and icon both follow isMuteState. Hold and lock below use the same
            // pattern with their own flags.
            findViewById(R.id.action_bar_mute_all_layout).setSelected(ANWConference.getInstance().isMuteState());
            ((ImageView) findViewById(R.id.action_bar_mute_image)).setImageResource(ANWConference.getInstance().isMuteState() ? R.drawable.conference_mute_all_on : R.drawable.conference_mute_all);
        } catch (Exception ex) {
            ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, ex);
        }
    }

    private void updateAudioOnHoldState() {

        try {
            findViewById(R.id.action_bar_hold_all_layout).setSelected(ANWConference.getInstance().isHoldState());
            ((ImageView) findViewById(R.id.action_bar_hold_all_image)).setImageResource(ANWConference.getInstance().isHoldState() ? R.drawable.conference_hold_all_on : R.drawable.conference_hold_all);
        } catch (Exception ex) {
            ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, ex);
        }
    }

    private void updateAudioLockedState() {

        try {
            ((LinearLayout) findViewById(R.id.action_bar_lock_layout)).setSelected(ANWConference.getInstance().isLockState());
            ((ImageView) findViewById(R.id.action_bar_lock_image)).setImageResource(ANWConference.getInstance().isLockState() ? R.drawable.conference_lock_on : R.drawable.conference_lock);
            // Lock also queues a menu refresh, unlike mute and hold.
            this.handlerGUI.sendEmptyMessage(R.id.MenuUpdate);
        } catch (Exception ex) {
            ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, ex);
        }
    }

    protected void blinkWebMeetingTab() {

        // Sets the sharing icon flag and redraws the action bar. updateActionbar is empty here, so
        // the flag becomes visible only through a subclass.
        ANWConference.getInstance().setSharingIconStatus(true);
        this.updateActionbar();
    }

    protected void updateConferenceRights() {

        this.handlerGUI.sendEmptyMessage(R.id.MenuUpdate);
    }

    protected void updateDialTopBarButton() {

        try {
            // The menu is refreshed only for audio conferences.
            if (RSPConferenceRights.isAudioConference) {
                this.handlerGUI.sendEmptyMessage(R.id.MenuUpdate);
            }
            if (ANWConference.getInstance().amIPaired()) {
                // Once paired, the join-call popup started under this request code is closed.
                finishActivity(this.dialFromAnotherPhone); // This activity asks the user to dial.
            }
        } catch (Exception ex) {
            ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, ex);
        }
    }

    /**
     * Final, so subclasses cannot replace it. Both bars are shown only for a moderator with audio
     * users connected, and then the lock, mute, hold and recording indicators are refreshed. Bars
     * missing from the layout are skipped.
     */
    protected final void updateConferenceControls() {
        try {
            final ANWConference conference = ANWConference.getInstance();
            boolean visible = conference.userIsModerator() && conference.audioUsersConnected();

            View view = null;
            if (!visible) {
                view = findViewById(R.id.main_tb_layout_sideactionbar);
                if (view != null)
                    view.setVisibility(View.GONE);

                view = findViewById(R.id.main_layout_actionbar);
                if (view != null)
                    view.setVisibility(View.GONE);
            } else {
                view = findViewById(R.id.main_tb_layout_sideactionbar);
                if (view != null)
                    view.setVisibility(View.VISIBLE);

                view = findViewById(R.id.main_layout_actionbar);
                if (view != null)
                    view.setVisibility(View.VISIBLE);

                updateAudioLockedState();
                updateAudioMutedState();
                updateAudioOnHoldState();
                // Replays the stored state and type. The comparison in updateRecordingState
                // therefore sees no change and shows no message.
                updateRecordingState(conference.getRecordingState(), conference.getRecordingType());
            }
            this.handlerGUI.sendEmptyMessage(R.id.MenuUpdate);
        } catch (Exception ex) {
            ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, ex);
        }
    }

    public final void refreshParticipantList(boolean visible) {
        // Toggles every participant row's visibility at once, then redraws.
        this.participantsAdapter.setAllVisible(visible);
        this.participantsAdapter.notifyDataSetChanged();
    }

    /**
     * With displayIndicator false, it only reloads the chat list model. With true, it also sets or
     * clears the new-message indicator depending on whether the chat is already in view.
     */
    private void updateChatListModel(boolean displayIndicator) {
        try {
            ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, "Update chat list model");
            this.chatListAdapter.updateChatListModel(ANWConference.getInstance().getChatList());

            if (displayIndicator) {

                View videoMainView = findViewById(R.id.video_main_view);
                // The chat counts as seen when the panel is visible and there is no main video
                // view, the device is a tablet, or the main video view is hidden. Example: on a
                // phone, with the panel visible but the main video showing, displayChat is false.
                boolean displayChat = findViewById(R.id.chat_list_panel).getVisibility() == View.VISIBLE && (videoMainView == null || MainService.isTablet || videoMainView.getVisibility() != View.VISIBLE);

                if (!displayChat) {
                    // When the chat is not seen, a tablet changes the side chat button icon, while
                    // a phone sets the new-message flag and refreshes the menu. When it is seen,
                    // the flag is cleared.
                    if (MainService.isTablet) {
                        ((ImageButton) findViewById(R.id.side_chat_button)).setImageResource(R.drawable.chat_new_tb);
                    } else {
                        ANWConference.getInstance().setnewMessage(true);
                        this.handlerGUI.sendEmptyMessage(R.id.MenuUpdate);
                    }
                } else {
                    // Clean new chat indicator
                    ANWConference.getInstance().setnewMessage(false);

                }
            }
        } catch (Exception ex) {
            ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, ex);
        }
    }

    protected final void askForExit() {
        try {
            Intent exitActivity = new Intent(this, ANWPopupActivity.class);
            exitActivity.putExtra("EDI", R.id.dialog_confirm_exit);
            // The answer returns to onActivityResult under the same R.id code.
            startActivityForResult(exitActivity, R.id.dialog_confirm_exit);

        } catch (Exception ex) {
            ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, ex);
        }
    }

    protected final void disconnectUser(boolean end) {

        try {
            // True disconnects everything through AnywhereConnectionController. False asks the
            // server to disconnect only this user's web id. This method does not finish the
            // activity; closeActivity does, from the disconnection callbacks below.
            if (end) {
                AnywhereConnectionController.getInstance().disconnectAll();
            } else {
                ANWController.getInstance().sendAction_userControlsDisconnect(ANWConferenceController.getInstance().getMyWebUserId());
            }

            ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, "Finish main activity");
        } catch (Exception ex) {
            ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, ex);
        }
    }

    /**
     * This unregisters the network receiver once; a second call, as when two disconnect callbacks
     * both close, skips it. When WebEx was cross-launched, the activity is neither finished nor
     * does it show the close message.
     */
    protected void closeActivity() {
        if (this.networkStateReceiver != null) {
            unregisterReceiver(this.networkStateReceiver);
            this.networkStateReceiver = null;
        }
        if (!WBXVoipActivity.isWebExCrossLaunched) {
            ANWController.getInstance().showMessage(this, R.string.session_close);
            try {
                // The inner try keeps a failure in the lost-connection check from skipping finish.
                try {
                    if (ANWController.getInstance().isLostConnection()) {
                        ANWController.getInstance().showMessage(this, getResources().getString(R.string.login_connection_failed));
                        // Reset after showing, so the connection-failed message appears once for
                        // each lost connection.
                        ANWController.getInstance().setLostConnection(false);
                    }
                } catch (Exception ex) {
                    ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, ex, ANWDebug.eSeverityType.DEBUG);
                }
                finish();
            } catch (Exception ex) {
                ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, ex);
            }
        }
    }

    // --------------------------------------------------------------------------------------
    // Head/Action bar events management

    public final void onClickHeadBar(View view) {
        try {
            // Any tap on the head bar asks ANWController to close open action views.
            ANWController.getInstance().closeActionsViews();
        } catch (Exception ex) {
            ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, ex);
        }
    }

    /**
     * Shared click handler for the four action-bar buttons, dispatched by view id.
     */
    public final void onClickActionBar(View view) {

        try {
            final ANWConference conference = ANWConference.getInstance();
            final ANWController controller = ANWController.getInstance();

            ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, "Click on action bar");

            // A non-moderator gets a message and nothing is sent.
            if (!conference.userIsModerator()) {
                controller.showMessage(this, R.string.available_only_moderator);
                return;
            }

            // Lock works without audio users. Recording, mute and hold need at least one audio
            // user connected.
            if (view.getId() != R.id.action_bar_lock_layout && !conference.audioUsersConnected()) {
                controller.showMessage(this, R.string.no_audio_users);
                return;
            }

            int id = view.getId();
            if (id == R.id.action_bar_rec_layout) {
                ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, "Record conference: " + (conference.getRecordingState() == 0));
                // Sends true only when the stored state is 0. Recording or paused, states 1 and 2,
                // both send false.
                controller.sendAction_audioControlsRecordConference(conference.getRecordingState() == 0);
            } else if (id == R.id.action_bar_mute_all_layout) {
                ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, "Mute conference: " + !conference.isMuteState());
                // Each toggle sends the opposite of the current flag; for example, muted true
                // sends false. The icons change later through onConferenceMuteUpdated and its
                // siblings, not here.
                ANWServerCommandsHelper.muteAllToggle(!conference.isMuteState());
            } else if (id == R.id.action_bar_hold_all_layout) {
                ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, "Hold conference: " + !conference.isHoldState());
                ANWServerCommandsHelper.onHoldAllToggle(!conference.isHoldState());
            } else if (id == R.id.action_bar_lock_layout) {
                ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, "Lock conference: " + !conference.isLockState());
                ANWServerCommandsHelper.lockToggle(!conference.isLockState());
            }
        } catch (Exception ex) {
            ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, ex);
        }
    }

    // --------------------------------------------------------------------------------------
    // Conference events management

    protected void updateDownload(int downloadId, int percentage) {

    }

    // ----------------------------------------------------------------------------------------
    // APP / SCREEN SHARE / INTERNET TAB
    protected void launchAppShare(boolean state) {
        // do nothing
    }

    protected void finishDownload() {
        // do nothing
    }

    private void VoIPStart(ANWMessageVoIP message) {

        try {
            // Runs from a VoipStart message on the handler's thread and passes the message fields
            // to the conference to start the call.
            ANWConference.getInstance().StartVoipCall(message.getUserID(), message.getProtocol(), message.getServer(), message.getTokenID(), message.getServerID());
        } catch (Exception ex) {
            ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, ex);
        }
    }

    protected void updateUserName(String string) {
        // do nothing
    }

    /**
     * Called when an upload is finished
     */
    protected void finishUpload() {
        // do nothing
    }

    /**
     * @param uploadId      id to know which data is being uploaded
     * @param progressValue Progress of the uploading of the data
     */
    protected void updateUpload(int uploadId, int progressValue) {
        // do nothing
    }

    protected void documentSharingThumbnailUpdated(boolean refreshFocusIfAlone) {

    }

    protected void documentSharingSlideChanged() {

    }

    protected void documentSharingAnnotations(boolean immediateUpdate) {

    }

    @Override
    public void onUserPropertyChange(Bundle args) {
        // Reads property and userId from the bundle. A missing property gives null, and switching
        // on a null enum throws.
        ANWUserController.UserProperty property = (ANWUserController.UserProperty) args.get("property");
        String userId = (String) args.get("userId");

        switch (property) {
            case IS_TALKING: {
                // Talking changes go to the handler, which reloads participants and calls Talking
                // for the video layout.
                Message msg = Message.obtain(this.handlerGUI, R.id.UserTalkIndicator);
                msg.obj = userId;
                this.handlerGUI.sendMessage(msg);
                break;
            }

            case USER_ROLE: {
                final ANWUser user = (ANWUser) ANWConferenceController.getInstance().getConference().getUserById(userId);
                final Message msg = Message.obtain(this.handlerGUI, R.id.UserRoleUpdated);
                // Role changes are forwarded only when the user and the message both exist. The
                // message carries the user's role.
                if (user != null & msg != null) {
                    msg.obj = user.getUserRole();

                    // Sent after 1000 ms from the handler's thread. When the user is this one, a
                    // MyselfIsModerator message follows, which calls updateSlideViewRight.
                    this.handlerGUI.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ANWMainActivity.this.handlerGUI.sendMessage(msg);

                            if (user.isMe())
                                ANWMainActivity.this.handlerGUI.sendEmptyMessage(R.id.MyselfIsModerator);
                        }
                    }, 1000);
                }
                break;
            }

            default:
                break;
        }

    }

    @Override
    public void onUserUpdated(Bundle args) {
        ANWConference conference = ANWConference.getInstance();

        String userId = (String) args.get("userId");

        // Always queues a controls refresh. The participant update is queued only when the
        // conference has a user list.
        this.handlerGUI.sendEmptyMessage(R.id.ConferenceControlsUpdated);

        if (conference.withUsersList()) {
            Message msg = Message.obtain(this.handlerGUI, R.id.UserInsertUpdate);
            msg.obj = userId;
            this.handlerGUI.sendMessage(msg);
        }
    }

    @Override
    public void onParticipantLeave(Bundle args) {
        String userId = (String) args.get("userId");

        // Queues the leave handling, refreshes rights and controls directly, and then queues
        // closing that user's view. The handler processes the two messages in the order they were
        // sent.
        Message msg = Message.obtain(this.handlerGUI, R.id.UserLeftConference);
        msg.obj = userId;
        this.handlerGUI.sendMessage(msg);

        this.updateConferenceRights();
        this.updateConferenceControls();

        msg = Message.obtain(this.handlerGUI, R.id.CloseParticipantView);
        msg.obj = userId;
        this.handlerGUI.sendMessage(msg);
    }

    @Override
    public void onMergeUser(Bundle args) {
        String userId = (String) args.get("userId");
        // Unlike most callbacks, it updates participants, chat, the dial button and video directly
        // instead of through the handler.
        updateParticipantsModel(userId);
        updateChatListModel(false);
        updateDialTopBarButton();
        VideoRefresh(userId);
    }

    @Override
    public void onConferenceCreated(Bundle args) {

        // New adapter for the new conference's participant list. The long-click listener set in
        // initScreenAttendees reads the field, so it picks up this adapter.
        this.participantsAdapter = new ANWParticipantAdapter(this, false, ANWConference.getInstance().getParticipantsList());
        ((SwipeListView) findViewById(R.id.attendees_participant_list)).setAdapter(this.participantsAdapter);
    }

    @Override
    public void onConferenceMuteUpdated(Bundle args) {
        updateAudioMutedState();
    }

    @Override
    public void onConferenceLockUpdated(Bundle args) {
        updateAudioLockedState();
    }

    @Override
    public void onConferenceOnHoldUpdated(Bundle args) {
        updateAudioOnHoldState();
    }

    @Override
    public void onPopupDisplayGlobalMessage(Bundle args) {

        // Only the got-disconnected type acts, by closing the activity. All other types are
        // ignored.
        ANWPopupController.MessageType messageType = ANWPopupController.MessageType.getMessageTypeFromValue((Integer) args.get("messageType"));

        switch (messageType) {
            case MESSAGETYPE_GOT_DISCONNECTED:
                closeActivity();
                break;

            default:
                break;
        }
    }

    @Override
    public void onConnectionStateOnLostConnection(Bundle args) {

        // Shows the shared progress dialog once per lost connection. Its button disconnects with
        // true. The same 14 is passed when hiding it below.
        if (reconnectionDlg == null) {
            reconnectionDlg = ANWProgressDialog.getInstance;
            reconnectionDlg.showProgressDialog(this, R.string.dialog_reconnection_message, R.string.dialog_reconnection_title, 14,
                    R.string.dialog_reconnection_button, new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            AnywhereConnectionController.getInstance().disconnect(true);
                        }
                    });
        }
    }

    @Override
    public void onConnectionStateOnResumedConnection(Bundle args) {

        // Hides the dialog and clears the field, so the next lost connection shows it again.
        if (reconnectionDlg != null) {
            reconnectionDlg.hideProgressDialog(14);
            reconnectionDlg = null;
        }

    }

    @Override
    public void onConnectionStateDisconnectedOnBeginPreCall(com.sydabex.anywhere.service.MainService mainService, Bundle args) {
        ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, "onConnectionStateDisconnectedOnBegin called");
        // Closes the screen as soon as a disconnection begins.
        closeActivity();
    }

    @Override
    public void onBackgroundManagerOnBackgroundPreCall(com.sydabex.anywhere.service.MainService mainService, Bundle args) {
        pauseVideoForBackgroundIfNeeded();
    }

    @Override
    public void onBackgroundManagerOnForegroundPreCall(com.sydabex.anywhere.service.MainService mainService, Bundle args) {
        // Pauses the camera, then restarts it only when the video state is RUNNING. A video paused
        // by going to the background is then resumed by restartVideoAfterBackgroundIfNeeded.
        if (camera2 != null) {
            camera2.PauseCamera();
            if (ANWController.getInstance().getVideoState() == ANWController.VideoState.RUNNING) {
                camera2.RestartCamera();
            }
        }

        restartVideoAfterBackgroundIfNeeded();

    }

    @Override
    public void onSensorsAccelerometerPreCall(com.sydabex.anywhere.service.MainService mainService, Bundle args) {
        // Keeps the camera preview orientation in step with the device, when a camera is open.
        if (camera2 != null) {
            camera2.setCameraDisplayOrientation();
        }

    }

    @Override
    public void onBackgroundManagerOnBackground(Bundle args) {
    }

    @Override
    public void onBackgroundManagerOnForeground(Bundle args) {
    }

    @Override
    public void onBackgroundManagerStarted(Bundle args) {
    }

    @Override
    public void onBackgroundManagerStartedPreCall(com.sydabex.anywhere.service.MainService mainService, Bundle args) {
    }

    @Override
    public void onBackgroundManagerStopped(Bundle args) {
    }

    @Override
    public void onBackgroundManagerStoppedPreCall(com.sydabex.anywhere.service.MainService mainService, Bundle args) {
    }

    @Override
    public void onConferenceCreatedPreCall(com.sydabex.anywhere.service.MainService mainService, Bundle args) {
    }

    @Override
    public void onConferenceLockUpdatedPreCall(com.sydabex.anywhere.service.MainService mainService, Bundle args) {
    }

    @Override
    public void onConferenceMuteUpdatedPreCall(com.sydabex.anywhere.service.MainService mainService, Bundle args) {
    }

    @Override
    public void onConferenceOnHoldUpdatedPreCall(com.sydabex.anywhere.service.MainService mainService, Bundle args) {
    }

    @Override
    public void onConferenceOnPropertyChange(Bundle args) {
    }

    @Override
    public void onConferenceOnPropertyChangePreCall(com.sydabex.anywhere.service.MainService mainService, Bundle args) {
    }

    @Override
    public void onConferenceRecordingUpdated(Bundle args) {
    }

    @Override
    public void onConferenceRecordingUpdatedPreCall(com.sydabex.anywhere.service.MainService mainService, Bundle args) {
    }

    @Override
    public void onConnectionStateDisconnectedOnBegin(Bundle args) {
    }

    @Override
    public void onConnectionStateDisconnectedOnEnd(Bundle args) {
    }

    @Override
    public void onConnectionStateDisconnectedOnEndPreCall(com.sydabex.anywhere.service.MainService mainService, Bundle args) {
    }

    @Override
    public void onConnectionStateOnConnected(Bundle args) {
    }

    @Override
    public void onConnectionStateOnConnectedPreCall(com.sydabex.anywhere.service.MainService mainService, Bundle args) {
    }

    @Override
    public void onConnectionStateOnLostConnectionPreCall(com.sydabex.anywhere.service.MainService mainService, Bundle args) {
    }

    @Override
    public void onConnectionStateOnResumedConnectionPreCall(com.sydabex.anywhere.service.MainService mainService, Bundle args) {
    }

    @Override
    public void onMergeUserPreCall(com.sydabex.anywhere.service.MainService mainService, Bundle args) {
    }

    @Override
    public void onPairingCodeUpdated(Bundle args) {
    }

    @Override
    public void onPairingCodeUpdatedPreCall(com.sydabex.anywhere.service.MainService mainService, Bundle args) {
    }

    @Override
    public void onParticipantAdded(Bundle args) {
    }

    @Override
    public void onParticipantAddedPreCall(com.sydabex.anywhere.service.MainService mainService, Bundle args) {
    }

    @Override
    public void onParticipantLeavePreCall(com.sydabex.anywhere.service.MainService mainService, Bundle args) {
    }

    @Override
    public void onPopupCallbackGlobalPopup(Bundle args) {
    }

    @Override
    public void onPopupCallbackGlobalPopupPreCall(com.sydabex.anywhere.service.MainService mainService, Bundle args) {
    }

    @Override
    public void onPopupCloseGlobalMessage(Bundle args) {
    }

    @Override
    public void onPopupCloseGlobalMessagePreCall(com.sydabex.anywhere.service.MainService mainService, Bundle args) {
    }

    @Override
    public void onPopupDisplayGlobalMessagePreCall(com.sydabex.anywhere.service.MainService mainService, Bundle args) {
    }

    @Override
    public void onSensorsAccelerometer(Bundle args) {
    }

    @Override
    public void onSensorsProximityLockScreen(Bundle args) {
    }

    @Override
    public void onSensorsProximityLockScreenPreCall(com.sydabex.anywhere.service.MainService mainService, Bundle args) {
    }

    @Override
    public void onSensorsProximityUnlockScreen(Bundle args) {
    }

    @Override
    public void onSensorsProximityUnlockScreenPreCall(com.sydabex.anywhere.service.MainService mainService, Bundle args) {
    }

    @Override
    public void onUserPropertyChangePreCall(com.sydabex.anywhere.service.MainService mainService, Bundle args) {
    }

    @Override
    public void onUserUpdatedPreCall(com.sydabex.anywhere.service.MainService mainService, Bundle args) {
    }

    // ------------------------------------------------------------------------
    private class ANWMainActivityOrdersListeners implements ANWOrdersListener {

        @Override
        public void compatibilityCheckedError(String error) {

        }

        @Override
        public void loginResultBadCredentials() {
        }

        @Override
        public void loginResultConferenceNotOpened() {

        }

        @Override
        public void loginResultConnectionProblem() {
        }

        @Override
        public void conferenceRightsUpdated(ANWChatRights chatRights, int viewingRights, boolean disableDialOut) {
            // The handler rereads participants and rights from shared state, not from these
            // arguments.
            ANWMainActivity.this.handlerGUI.sendEmptyMessage(R.id.ConferenceRightsUpdated);
        }

        @Override
        public void conferenceRecordingStateUpdated(int recordingState, int recordingType) {
            Message msg = Message.obtain(ANWMainActivity.this.handlerGUI, R.id.ConferenceRecordingStateUpdated);
            // State and type travel in arg1 and arg2 to updateRecordingState.
            msg.arg1 = recordingState;
            msg.arg2 = recordingType;
            ANWMainActivity.this.handlerGUI.sendMessage(msg);
        }

        @Override
        public void chatNewMessage(String userID, String chatMessage, String privateUserId, String privateUserName, boolean fromMe, boolean privateBroadcast, boolean publicBroadcast) {
            // Every new message, sent or received, queues the same refresh. The handler then
            // decides on the new-message indicator.
            ANWMainActivity.this.handlerGUI.sendEmptyMessage(R.id.ChatMessagesUpdate);
        }

        @Override
        public void chatClearMessages() {

        }

        @Override
        public void documentSharingSlideChanged() {
            // Slide and thumbnail notices only queue messages; the work runs in the handler.
            ANWMainActivity.this.handlerGUI.sendEmptyMessage(R.id.DocumentSharingSlideChanged);
        }

        @Override
        public void documentSharingThumbnailUpdated() {
            ANWMainActivity.this.handlerGUI.sendEmptyMessage(R.id.DocumentSharingThumbnailUpdated);
        }

        @Override
        public void requestProgress(int id, int progressValue, boolean upload) {
            // arg1 is the transfer id, arg2 the progress, and obj whether it is an upload. The
            // handler routes to updateUpload or updateDownload.
            Message msg = Message.obtain(ANWMainActivity.this.handlerGUI, R.id.DocumentSharingDownloadProgress);
            msg.arg1 = id;
            msg.arg2 = progressValue;
            msg.obj = upload;
            ANWMainActivity.this.handlerGUI.sendMessage(msg);
        }

        @Override
        public void requestFinish(boolean upload) {
            Message msg = Message.obtain(ANWMainActivity.this.handlerGUI, R.id.DocumentSharingDownloadFinish);
            // obj tells an upload from a download, which routes the message to finishUpload or
            // finishDownload.
            msg.obj = upload;
            ANWMainActivity.this.handlerGUI.sendMessage(msg);
        }

        @Override
        public void documentSharingAnnotationAdded(ANWAnnotation annotation, boolean immediateUpdate) {
            Message msg = Message.obtain(ANWMainActivity.this.handlerGUI, R.id.DocumentSharingAnnotationAdded);
            // Only the immediate-update flag is passed on, not the annotation itself.
            msg.obj = immediateUpdate;
            ANWMainActivity.this.handlerGUI.sendMessage(msg);
        }

        @Override
        public void documentSharingAnnotationDeleted(String annotationID, String contentID) {
            ANWMainActivity.this.handlerGUI.sendEmptyMessage(R.id.DocumentSharingAnnotationDeleted);
        }

        @Override
        public void documentSharingThumbnailAdded() {

        }

        @Override
        public void showJoinCall() {
            try {
                Intent intent = new Intent(getApplicationContext(), ANWPopupActivity.class);
                intent.putExtra("EDI", R.id.dialog_reach_audio_conf);
                // Started for a result under dialFromAnotherPhone, so updateDialTopBarButton can
                // close it once paired.
                startActivityForResult(intent, dialFromAnotherPhone);
            } catch (Exception ex) {
                ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, ex);
            }
        }

        @Override
        public void showRecording() {

            Intent intent = new Intent(getApplicationContext(), ANWPopupActivity.class);
            intent.putExtra("EDI", R.id.dialog_recording);
            // Uses a fixed request code that onActivityResult has no branch for, so its result
            // only reaches the superclass.
            startActivityForResult(intent, 654988);

        }

        @Override
        public void androidAppStopped() {
            // An app stop closes this screen the same way a disconnection does.
            closeActivity();
        }

        @Override
        public void cameraPreviewCallback(Bitmap bitmap) {

        }

        @Override
        public void getNextScriptSet() {
            // Triggers the same branch as a controls update: the comparator gets this user's id
            // and the controls are refreshed.
            ANWMainActivity.this.handlerGUI.sendEmptyMessage(R.id.initOK);
        }

        @Override
        public void chatPrivate(String userID, String recipientId, String recipient2Id, boolean toModerators, boolean toPresenters) {
            // Called directly on the caller's thread, not through the handler.
            clickOnPrivateChat(userID, recipientId, recipient2Id, toModerators, toPresenters);
            updateChatListModel(false);
        }

        @Override
        public void closeOpenedItems() {
            // Closes swiped-open rows of the attendee list on the handler's thread.
            ANWMainActivity.this.handlerGUI.sendEmptyMessage(R.id.CloseOpenedItems);
        }

        @Override
        public void closeActionsViews() {
            ANWMainActivity.this.handlerGUI.sendEmptyMessage(R.id.CloseActionsViews);
        }

        @Override
        public void videoStart(String userID, String protocole, String serverAddr, String tokenID, String extraOptions, String mainSpeakerBandwidth, String secondarySpeakersBandwidth,
                               String hiddenUsersBandwidth, String framesPerSecond, String width, String height) {
            try {
                Message msg = Message.obtain(ANWMainActivity.this.handlerGUI, R.id.VideoStart);
                // All start parameters are packed into one object for VideoStart.
                msg.obj = new ANWVideoStartMessage(userID, protocole, serverAddr, tokenID, extraOptions, mainSpeakerBandwidth, secondarySpeakersBandwidth, hiddenUsersBandwidth, framesPerSecond, width, height);
                ANWMainActivity.this.handlerGUI.sendMessage(msg);
            } catch (Exception ex) {
                ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, ex);
            }
        }

        @Override
        public void videoPicture(String userID, ImageController.BitmapWithKey image, Boolean imageLate) {

            try {
                Message msg = Message.obtain(ANWMainActivity.this.handlerGUI, R.id.VideoUpdated);
                // imageLate becomes the message's paused field. VideoUpdated uses it to bypass the
                // buffer limit and to mark the video PAUSED.
                msg.obj = new VideoMessage(userID, image, imageLate);
                ANWMainActivity.this.handlerGUI.sendMessage(msg);
            } catch (Exception ex) {
                ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, ex);
            }
        }

        @Override
        public void videoPause(String userID) {
            try {
                Message msg = Message.obtain(ANWMainActivity.this.handlerGUI, R.id.VideoPause);
                msg.obj = userID;
                ANWMainActivity.this.handlerGUI.sendMessage(msg);
            } catch (Exception ex) {
                ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, ex);
            }
        }

        @Override
        public void videoStopped(String userID) {
            try {
                Message msg = Message.obtain(ANWMainActivity.this.handlerGUI, R.id.VideoStopped);
                msg.obj = userID;
                ANWMainActivity.this.handlerGUI.sendMessage(msg);
            } catch (Exception ex) {
                ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, ex);
            }
        }

        @Override
        public void voipStart(String userID, String protocol, String server, String token, String serverID) {

            try {
                Message msg = Message.obtain(ANWMainActivity.this.handlerGUI, R.id.VoipStart);
                // VoIP parameters are wrapped for VoIPStart.
                msg.obj = new ANWMessageVoIP(userID, protocol, server, token, serverID);
                ANWMainActivity.this.handlerGUI.sendMessage(msg);
            } catch (Exception ex) {
                ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, ex);
            }
        }

        @Override
        public void voipDisconnected() {
            // Handled with one vibration and a disconnected message.
            Message msg = Message.obtain(ANWMainActivity.this.handlerGUI, R.id.VoipDisconnection);
            ANWMainActivity.this.handlerGUI.sendMessage(msg);
        }
    }

    // ----------------------------------------------------------------------------------------
    // Handler
    // In order to perform actions in the MainActivity instance thread
    private class ANWMainHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            try {
                ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, "New message handle: " + msg.what);

                // Dispatches on msg.what. Each branch casts msg.obj to the type its sender stored,
                // so a sender and its branch must agree, or the cast throws and is logged.
                if (msg.what == R.id.ChatMessagesUpdate) {
                    updateChatListModel(true);
                } else if (msg.what == R.id.ConferenceRightsUpdated) {
                    ANWMainActivity.this.participantsAdapter.setParticipantModel(ANWConference.getInstance().getParticipantsList());
                    updateRights();
                    updateActionbar();
                } else if (msg.what == R.id.ConferenceRecordingStateUpdated) {
                    updateRecordingState(msg.arg1, msg.arg2);
                } else if (msg.what == R.id.ConferenceControlsUpdated || msg.what == R.id.initOK) {
                    // This user's web id is set on the shared comparator before the controls
                    // refresh.
                    ANWParticipantComparator.COMPARATOR.setMyID(ANWConferenceController.getInstance().getMyWebUserId());
                    updateConferenceControls();
                } else if (msg.what == R.id.DocumentSharingAnnotationAdded) {
                    // Only the first annotation in this activity's life blinks the tab. Deleting
                    // annotations never blinks it.
                    if (firstAnnotation) {
                        blinkWebMeetingTab();
                        firstAnnotation = false;
                    }
                    documentSharingAnnotations((Boolean) msg.obj);
                } else if (msg.what == R.id.DocumentSharingSlideChanged) {
                    documentSharingSlideChanged();
                    // A slide change blinks the tab unless the new slide is the welcome page.
                    if (!ANWConference.getInstance().currentSlideIsTheWelcomePage()) {
                        blinkWebMeetingTab();
                    }
                } else if (msg.what == R.id.DocumentSharingAnnotationDeleted) {
                    documentSharingAnnotations(true);
                } else if (msg.what == R.id.DocumentSharingDownloadProgress) {
                    // obj must be a non-null Boolean, or unboxing throws.
                    if ((Boolean) msg.obj) {
                        updateUpload(msg.arg1, msg.arg2);
                    } else {
                        updateDownload(msg.arg1, msg.arg2);
                    }
                } else if (msg.what == R.id.DocumentSharingDownloadFinish) {
                    if ((Boolean) msg.obj) {
                        finishUpload();
                    } else {
                        finishDownload();
                    }
                } else if (msg.what == R.id.DocumentSharingThumbnailUpdated) {
                    ANWMainActivity.this.documentSharingThumbnailUpdated(true);
                } else if (msg.what == R.id.UserInsertUpdate) {
                    // Same refresh set as onMergeUser, but run on the handler's thread.
                    final String idUserIndicator = (String) msg.obj;
                    updateParticipantsModel(idUserIndicator);
                    updateChatListModel(false);
                    updateDialTopBarButton();

                    // Refresh the video of this participant
                    VideoRefresh((String) msg.obj);
                } else if (msg.what == R.id.UserTalkIndicator) {
                    updateParticipantsModel((String) msg.obj);
                    Talking((String) msg.obj);
                } else if (msg.what == R.id.UserLeftConference) {
                    String userIdLeftThisSession = (String) msg.obj;
                    updateParticipantsModel(userIdLeftThisSession);
                    updateDialTopBarButton();
                    // The chat list is reloaded through the adapter without the new-message
                    // indicator logic.
                    chatListAdapter.updateChatListModel(ANWConference.getInstance().getChatList());

                    // Removes the leaving user's tile and marks their video stopped.
                    VideoStopped(userIdLeftThisSession);
                } else if (msg.what == R.id.UserRoleUpdated) {
                    userRoleUpdated((String) msg.obj);
                    updateActionbar();
                    ANWMainActivity.this.participantsAdapter.setParticipantModel(ANWConference.getInstance().getParticipantsList());
                } else if (msg.what == R.id.CloseActionsViews) {
                    closeActionsViews();
                } else if (msg.what == R.id.CloseParticipantView) {
                    // A null obj closes the participant view without a user id.
                    if (msg.obj != null) {
                        closeParticipantView((String) msg.obj);
                    } else {
                        closeParticipantView();
                    }
                } else if (msg.what == R.id.MyselfIsModerator) {
                    ANWMainActivity.this.updateSlideViewRight();
                } else if (msg.what == R.id.CloseOpenedItems) {
                    // Requires the attendee SwipeListView to be in the layout.
                    SwipeListView participantListView = (SwipeListView) findViewById(R.id.attendees_participant_list);
                    participantListView.closeOpenedItems();
                } else if (msg.what == R.id.VideoStart) {
                    VideoStart((ANWVideoStartMessage) msg.obj);
                } else if (msg.what == R.id.VideoUpdated) {
                    VideoMessage videoMessage = (VideoMessage) msg.obj;
                    VideoUpdated(videoMessage.getUserId(), videoMessage.getBitmapWithKey(), videoMessage.isPaused());
                } else if (msg.what == R.id.VideoPause) {
                    String userID = (String) msg.obj;
                    VideoPause(userID);
                } else if (msg.what == R.id.VideoStopped) {
                    String userID = (String) msg.obj;
                    VideoStopped(userID);
                } else if (msg.what == R.id.MenuUpdate) {
                    updateActionbar();
                } else if (msg.what == R.id.VoipStart) {
                    VoIPStart((ANWMessageVoIP) msg.obj);
                } else if (msg.what == R.id.VoipDisconnection) {
                    // Vibrate for 100 milliseconds
                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    // The pattern waits 0 ms and then vibrates for 100 ms, and a repeat index of
                    // -1 plays it once.
                    long[] segments = {0, 100};
                    v.vibrate(segments, -1);
                    ANWController.getInstance().showMessage(getApplicationContext(), R.string.voip_call_disconnected);
                } else {
                    // Codes with no branch go to the base Handler.
                    super.handleMessage(msg);
                }
            } catch (Exception ex) {
                ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, ex);
            }
        }
    }

    /**
     * Carries one frame from videoPicture to VideoUpdated. paused holds the imageLate flag.
     */
    private class VideoMessage {

        private String userId;
        private ImageController.BitmapWithKey bitmapWithKey;
        private boolean paused;

        public boolean isPaused() {
            return paused;
        }

        public ImageController.BitmapWithKey getBitmapWithKey() {
            return bitmapWithKey;
        }

        public String getUserId() {
            return userId;
        }

        VideoMessage(String userId, ImageController.BitmapWithKey image, boolean imageLate) {
            this.userId = userId;
            this.bitmapWithKey = image;
            this.paused = imageLate;
        }
    }

    /**
     * Hook called with true after a start and false after a stop. It is empty here.
     */
    protected void videoStart(boolean isVideoLayout) {

    }

    /**
     * Handles both a remote stream and this user's own camera. For a remote user, the first start
     * creates a named VideoView tile and later starts unpause it. For this user, the first start
     * creates and starts the camera, registering its layout when the manager has no tile; later
     * starts restart it. Either way, this user's state becomes RUNNING.
     */
    protected void VideoStart(ANWVideoStartMessage message) {

        try {
            if (message != null) {
                ANWViewManager.VideoItem current = ANWViewManager.getInstance().GetVideoItemByUserId(message.getUserID());
                ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, "Video start (or resume) " + message.getUserID());

                if (!ANWConferenceController.getInstance().getMyWebUserId().equals(message.getUserID())) {
                    if (current == null) {
                        VideoView videoView = new VideoView(this);
                        // The tag is the user id. UpdateVideoUI uses it to tell whether the tile
                        // is already in the container.
                        videoView.setTag(message.getUserID());
                        ANWUser user = (ANWUser) ANWConferenceController.getInstance().getUserById(message.getUserID());
                        if (user != null) {
                            videoView.SetUserName(user.getUserName());
                        }
                        ANWViewManager.getInstance().AddUser(message.getUserID(), videoView, message);
                    } else {
                        ((VideoView) current.getView()).SetPause(false);
                    }
                } else {
                    if (camera2 == null) {
                        camera2 = new ANWCamera2(this);

                        if (current == null) {
                            camera2.getLayout().setTag(message.getUserID());
                            ANWViewManager.getInstance().AddUser(message.getUserID(), camera2.getLayout(), message);
                        }

                        camera2.StartCamera();
                    } else {
                        camera2.RestartCamera();
                    }
                    ANWController.getInstance().setVideoState(ANWController.VideoState.RUNNING);
                }
            }

            // Runs even for a null message: the hook is called, the button is re-enabled and the
            // layout is rebuilt.
            videoStart(true);

            findViewById(R.id.video_button_start_pause).setEnabled(true);

            updateActionbar();

            UpdateVideoUI();
        } catch (Exception ex) {
            ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, ex);
        }
    }

    private void VideoUpdated(final String userID, final ImageController.BitmapWithKey image, boolean imageLate) {
        try {
            ANWViewManager.VideoItem item = ANWViewManager.getInstance().GetVideoItemByUserId(userID);

            // A frame is shown when it is late or when at most 10 images are buffered; otherwise
            // it is recycled. Example: with 11 buffered and a frame that is not late, the frame is
            // dropped. The buffer count is decremented for shown and dropped frames alike.
            if (item != null) {
                // Drop the image when more than 10 images are waiting in the buffer
                if (imageLate || item.GetImagesInBuffer() <= 10) {
                    item.setImageBitmap(image);
                } else {
                    ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, "Too many images in buffer (" + item.GetImagesInBuffer() + ")", ANWDebug.eSeverityType.INFO);
                    ImageController.getInstance().recycleBitmap(image,"TooManyImagesInBuffer");
                }
                item.DecrementeImagesInBuffer();
            } else {
                ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, "Can't getAsync any item to read");
            }

            // A late image sets the video state to PAUSED even when no tile was found.
            if (imageLate) {
                ANWController.getInstance().setVideoState(ANWController.VideoState.PAUSED);
            }
        } catch (Exception ex) {
            ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, ex);
        }
    }

    private void Talking(String userID) {
        try {
            ANWUser user = (ANWUser) ANWConferenceController.getInstance().getUserById(userID);

            // Acts only while the user is marked talking. The view manager gets the web user id
            // that the conference maps from this id, and the layout is then rebuilt.
            if (user != null && user.isTalking()) {
                ANWViewManager.getInstance().TalkingUser(ANWConference.getInstance().getWebUserIdWithAudioId(userID));
                ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, "Talking user " + userID + " web id " + user.getUserID());
                UpdateVideoUI();
            }
        } catch (Exception ex) {
            ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, ex);
        }
    }

    protected void VideoStopped(String userID) {
        // Full stop that includes the layout rebuild.
        VideoStopped(userID, false);
    }

    /**
     * For this user, it also stops and drops the camera and sets the state to STOPPED. With
     * doNotUpdate true, the tile is removed without calling the hook or rebuilding the layout.
     */
    protected void VideoStopped(String userID, boolean doNotUpdate) {
        try {
            if (ANWConferenceController.getInstance().getMyWebUserId().equals(userID)) {
                ANWController.getInstance().setVideoState(ANWController.VideoState.STOPPED);
                if (camera2 != null) {
                    camera2.StopCamera();
                    camera2 = null;
                }
            }
            ANWViewManager.getInstance().RemoveUser(userID);

            if (!doNotUpdate) {
                videoStart(false);
                updateActionbar();
                UpdateVideoUI();
            }

            // The button is re-enabled and the conference is told, whichever branch ran.
            findViewById(R.id.video_button_start_pause).setEnabled(true);

            ANWConference.getInstance().StopVideo(userID);
        } catch (Exception ex) {
            ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, ex);
        }
    }

    protected void VideoPause(String userID) {

        // For this user's own video, the state becomes PAUSED and an open camera is paused. For a
        // remote user, an existing tile is shown as paused. The conference is told in both cases.
        if (ANWConferenceController.getInstance().getMyWebUserId().equals(userID)) {
            ANWController.getInstance().setVideoState(ANWController.VideoState.PAUSED);
            if (camera2 != null) {
                camera2.PauseCamera();
            }
        } else {
            ANWViewManager.VideoItem item = ANWViewManager.getInstance().GetVideoItemByUserId(userID);
            if (item != null) {
                ((VideoView) item.getView()).SetPause(true);
            }
        }

        findViewById(R.id.video_button_start_pause).setEnabled(true);
        ANWConference.getInstance().PauseVideo(userID);
    }

    protected void VideoRefresh(String userID) {
        // Delegates to the conference. No layout change happens here.
        ANWConference.getInstance().RefreshVideo(userID);
    }

    /**
     * Rebuilds the video container while holding the view manager's lock. Children that are no
     * longer tiles are removed, and tiles below position 4 are added and animated to their panel.
     * Streams are then started for positions up to getMaxStreamPosition and stopped, with the tile
     * collapsed to zero size, beyond it.
     */
    protected void UpdateVideoUI() {

        try {
            ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, "Update video UI");

            FrameLayout container = (FrameLayout) findViewById(R.id.container);

            synchronized (ANWViewManager.getInstance().videoListToken) {

                RemoveChildren();

                for (ANWViewManager.VideoItem item : ANWViewManager.getInstance().getVideoList()) {

                    // Position 4 is laid out only while this user's video is STOPPED. While it is
                    // RUNNING or PAUSED, only positions below 4 get a panel.
                    if (bVideoIsVisible()
                        && (item.getPosition() < 4 ||
                            ((ANWController.getInstance().getVideoState() == ANWController.VideoState.STOPPED)
                                    && (item.getPosition() == 4)))) {

                        // A tile already in the container, found by its tag, is only repositioned.
                        // A tile attached to another parent is detached first, since a view can
                        // have just one parent.
                        if (container.findViewWithTag(item.getView().getTag()) == null) {

                            if (item.getView().getParent() != null) {
                                ((FrameLayout) item.getView().getParent()).removeView(item.getView());
                            }

                            container.addView(item.getView());
                        }

                        // A tile with no panel position is left where it is.
                        ANWViewManager.PanelPosition pos = ANWViewManager.getInstance().GetPanelPosition(item);

                        if (pos != null) {
                            ANWUser user = (ANWUser) ANWConferenceController.getInstance().getUserById(item.getUserId());
                            String userName = null;
                            if (user != null) {
                                userName = user.getUserName();
                            }

                            ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, "VIDEO - Position of user " + item.getUserId() + " (" + userName + "): " + pos.width + "x" + pos.height + "  position " + item.getPosition() + "(" + pos.leftOffset + "x" + pos.topOffset + ")");
                            ResizeAndTranslate(item.getView(), pos.width, pos.height, pos.leftOffset, pos.topOffset, 400);
                        }
                    }

                    // Independent of the layout step above: streaming follows the maximum stream
                    // position, not whether the tile got a panel.
                    if (bVideoIsVisible()) {
                        if (item.getPosition() <= ANWVideo.getInstance().getMaxStreamPosition()) {
                            // Only ask for the stream position without modifying the quality display
                            ANWVideoStartMessage msg = item.getMessage();
                            ANWConference.getInstance().StartVideo(msg);
                        } else {
                            ANWVideo.getInstance().StopVideo(item.getUserId());
                            ResizeAndTranslate(item.getView(), 0, 0, 0, 0, 400);
                        }
                    } else {

                        // When video is not visible, only other users' streams are stopped and
                        // collapsed. This user's own tile is left as it is.
                        if (!item.getUserId().equals(ANWConferenceController.getInstance().getMyWebUserId())) {
                            // Stopping video of other users
                            ANWVideo.getInstance().StopVideo(item.getUserId());
                            ResizeAndTranslate(item.getView(), 0, 0, 0, 0, 400);
                        }
                    }
                }
            }

            // After the lock is released, this user's own tile is raised to the top of its
            // parent's drawing order.
            for (ANWViewManager.VideoItem it : ANWViewManager.getInstance().getVideoList()) {
                if (it.getUserId().equals(ANWConferenceController.getInstance().getMyWebUserId())) {
                    ((FrameLayout) it.getView()).bringToFront();
                }
            }

        } catch (Exception ex) {
            ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, "UpdateVideoUI ", ex);
        }
    }

    /**
     * Children are copied into a list first, because removing them while indexing the live
     * container would shift the indexes. Only children with no matching item in the view manager
     * are removed.
     */
    private void RemoveChildren() {

        try {
            FrameLayout container = (FrameLayout) findViewById(R.id.container);

            List<View> viewinside = new ArrayList<View>();

            for (int i = 0; i < container.getChildCount(); i++) {
                viewinside.add(container.getChildAt(i));
            }

            List<View> viewToRemove = new ArrayList<View>();

            for (View child : viewinside) {
                ANWViewManager.VideoItem videoitem = ANWViewManager.getInstance().GetVideoItemByView(child);
                if (videoitem == null) {
                    viewToRemove.add(child);
                }
            }

            for (View child : viewToRemove) {
                ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, "Remove view for " + child.getTag());
                container.removeView(child);
            }
        } catch (Exception ex) {
            ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, "RemoveChildren ", ex);
        }
    }

    private void ResizeAndTranslate(View view, int width, int height, int X, int Y, int duration) {
        try {
            // The size animates through ANWResizeView over duration milliseconds, while x and y
            // animate through the view's property animator with its own default duration. Passing
            // all zeros collapses the view at the container's top-left corner.
            final ANWResizeView anim = new ANWResizeView(view);
            anim.setDuration(duration);
            anim.setParams(width, height);
            view.startAnimation(anim);

            view.animate().x(X).start();
            view.animate().y(Y).start();
        } catch (Exception ex) {
            ANWDebug.log(ANW_MAIN_ACTIVITY_NAME, ex);
        }
    }

    protected boolean bVideoIsVisible() {

        // Always true here. A subclass can override it, which changes both UpdateVideoUI and the
        // foreground resume check.
        return true;

    }
}
