/*
 * Keeps the one live VisionConference model and carries conference and participant state changes
 * between server-side callers and the app's listeners. Most changes take two steps: a sender
 * method updates the model and posts a Bundle-wrapped MainServiceCommands through
 * MainServiceController.execute, and the service later hands it back to handleCommandFromService,
 * which dispatches to a matching execute method that clears any waiting flag and raises a
 * VisionMainServiceCallback event. getInstance registers the singleton as a service listener on
 * its first call. createConference must run before the delegating accessors, since mConference
 * starts null. A hard privacy mode mutes the microphone and speaker and pauses video while
 * telephony is active without an audio user, and stores the earlier state so it can be restored.
 */
package com.sydabex.vision.controllers;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.tools.network.HttpRequestHelper;
import com.sydabex.vision.R;
import com.sydabex.vision.models.RSPConferenceRights;
import com.sydabex.vision.models.VisionConference;
import com.sydabex.vision.models.VisionUser;
import com.sydabex.vision.service.IControllerUsedByMainService;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceCommands;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.VisionMainServiceCallback;
import com.sydabex.vision.service.eventListeners.IUserListener;
import com.sydabex.vision.util.VisionRightUtil;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class VisionConferenceController implements IControllerUsedByMainService, IUserListener  {
    private static final String TAG = "VisionConferenceController";

    /**
     * The %1$s slot is filled with the server setting in getConferenceRights, giving an https URL
     * for nvs_Conf.aspx on that host.
     */
    private static final String URL_CONF = "https://%1$s/nvs_Conf.aspx";
    private boolean mIsNvs = false;
    /**
     * Stays null until createConference runs; every accessor that calls getConference() without a
     * check throws NullPointerException before then, while isWaitingForModerator tests for null.
     */
    private VisionConference mConference = null;

    public VisionConference getConference() { return mConference; }
    public boolean isNvs() { return mIsNvs; }

    public VisionUser getUserById(String user_id) {
        return getConference().getUserById(user_id);
    }

    public final VisionUser getWebUserWithId(String user_id) {
        return getConference().getWebUserWithId(user_id);
    }

    //to be called when user id could be either audio or web id
    public VisionUser getReferenceUserWithId(String user_id) {
        // Web ids are tried first; only when none matches is the id treated as a general (audio)
        // id.
        VisionUser user = getWebUserWithId(user_id);
        if (user == null) {
            user = getUserById(user_id); //audio id
            // When the found user's audio id differs from the given id, the record stored under
            // the audio id is returned instead; e.g. id "v1" finds a user whose audio id is "a7",
            // so the result is getUserById("a7"), which may be null.
            if (user != null && user.getAudioUserID() != null && !user.getAudioUserID().equals(user_id)) {
                user = getUserById(user.getAudioUserID());
            }
        }

        return user;
    }

    public boolean isMe(String userId) {
        return getConference().isMe(userId);
    }

    public VisionUser getMyWebUser() {
        return getConference().getMyWebUser();
    }

    public String getMyWebUserId() {
        return getConference().getMyWebUserId();
    }

    public VisionUser getMyAudioUser() {
        return getConference().getMyAudioUser();
    }

    String getMyAudioUserId() {
        return getConference().getMyAudioUserId();
    }

    /**
     * Each waiting flag is set when a request is issued and cleared only by the matching execute
     * method once the service relays the new state.
     */
    private boolean mWaitingForLockState = false;
    public boolean isWaitingForLockState() { return mWaitingForLockState; }
    void setWaitingForLockState() { mWaitingForLockState = true; }

    private boolean mWaitingForMuteAllState = false;
    public boolean isWaitingForMuteAllState() { return mWaitingForMuteAllState; }
    void setWaitingForMuteAllState() { mWaitingForMuteAllState = true; }

    private boolean mWaitingForRecordingState = false;
    public boolean isWaitingForRecordingState() { return mWaitingForRecordingState; }
    void setWaitingForRecordingState() { mWaitingForRecordingState = true; }


    /**
     * Singleton implementation
     */
    private static class LazyHolder {
        /**
         * The JVM initializes INSTANCE on first access to LazyHolder, and class initialization
         * rules make that creation happen once.
         */
        static final VisionConferenceController INSTANCE = new VisionConferenceController();
    }

    public static VisionConferenceController getInstance() {
        VisionConferenceController controller = LazyHolder.INSTANCE;
        // Runs on every call, but registration happens only the first time, because
        // checkServiceListener guards it with a flag.
        controller.checkServiceListener();
        return controller;
    }
    /**
     * END - Singleton implementation
     */

    public VisionConferenceController() {}

    private boolean mServiceListenerLoaded = false;
    /**
     * Adds this instance to the service listeners, so handleCommandFromService starts receiving
     * commands; the flag keeps later getInstance calls from adding it again.
     */
    private void checkServiceListener() {
        if(!mServiceListenerLoaded) {
            mServiceListenerLoaded = true;
            MainServiceController.getInstance().addServiceListener(this);
        }
    }

    @Override
    public void handleCommandFromService(MainService mainService, MainServiceCommands cmd, Object object, int parmOne, int parmTwo) {
        Bundle bundle = null;
        // Each case reads the Bundle keys written by the matching sender (e.g. audioMutedChange
        // writes "audioMuted"). A key mismatch yields null, and unboxing a null Boolean into a
        // boolean parameter throws NullPointerException. Commands not listed are ignored.
        switch (cmd) {
            case ADD_USER:
                bundle = (Bundle) object;
                executeAddUser(mainService, (String) bundle.get("userId"));
                break;
            case REMOVE_USER:
                bundle = (Bundle) object;
                executeRemoveUser(mainService, (String) bundle.get("userId"));
                break;
            case MERGE_USER:
                bundle = (Bundle) object;
                executeMergeUser(mainService, (String) bundle.get("userId"), (String) bundle.get("mergedUserId"));
                break;
            case UPDATE_USER_STATUS:
                bundle = (Bundle) object;
                // All seven values are unboxed here; updateUserStatus always puts all seven, so
                // none is null on that path.
                executeUpdateUserStatus(mainService, (String) bundle.get("userWebId"), (String) bundle.get("userAudioId"),
                        (Integer) bundle.get("callType"), (Boolean) bundle.get("isMuted"), (Boolean) bundle.get("isHeldOn"), (Boolean) bundle.get("isMoving"), (Boolean) bundle.get("isInLobby"));
                break;
            case PAIRING_CODE:
                bundle = (Bundle) object;
                executePairingCodeUpdated(mainService, (String) bundle.get("pairingCode"));
                break;
            case CONFERENCE_MUTE_CHANGE:
                bundle = (Bundle)object;
                executeAudioMutedChange(mainService, (Boolean)bundle.get("audioMuted"));
                break;
            case CONFERENCE_LOCK_CHANGE:
                bundle = (Bundle)object;
                executeAudioLockedChange(mainService, (Boolean)bundle.get("audioLocked"));
                break;
            case CONFERENCE_ONHOLD_CHANGE:
                bundle = (Bundle)object;
                executeAudioOnHoldChange(mainService, (Boolean)bundle.get("audioOnHold"));
                break;
            case CONFERENCE_RECORDING_CHANGE:
                bundle = (Bundle)object;
                executeRecordingChange(mainService, (Boolean)bundle.get("recording"));
                break;
            case CONFERENCE_TITLE_CHANGE:
                bundle = (Bundle) object;
                executeSetMeetingTitle(mainService, (String) bundle.get("title"));
                break;
            default:
                break;
        }
    }

    void createConference(MainService serviceContext, boolean isNvs, Utils.Callback extraCallback) {
        // Any earlier conference is replaced by a new empty one, so users and state from a
        // previous session are dropped.
        mIsNvs = isNvs;
        Log.d(TAG, " XXX Creating Vision conference");
        mConference = new VisionConference();
        String meeting_header_line = serviceContext.getString(R.string.vision_default_meeting_header_line);
        // The resource header line is applied only when it is non-empty and is not the placeholder
        // "DefaultHeadline".
        if (!TextUtils.isEmpty(meeting_header_line) && !meeting_header_line.equals("DefaultHeadline")) {
            setMeetingHeaderLine(meeting_header_line);
            Bundle bundleTitle = new Bundle();
            bundleTitle.putSerializable("title", meeting_header_line);
        }

        // The rights request is asynchronous, so CONFERENCE_CREATED is raised right after it
        // starts and usually before the rights are parsed.
        getConferenceRights(serviceContext, extraCallback);
        raiseEvent(serviceContext, VisionMainServiceCallback.CONFERENCE_CREATED);
    }


    public void setMeetingHeaderLine(String meeting_header_line) {
        mConference.setMeetingHeaderLine(meeting_header_line);
    }

    /**
     * Makes executePairingCodeUpdated skip the user-removal check on the first pairing update this
     * instance sees; createConference does not reset it.
     */
    private boolean firstTimePairing = true;

    public final void parseConferenceRights(String xmlResponse) {
        try {
            // Each \s matches exactly one whitespace character, so the text must read "var
            // jsonInformations = {". Group 1 is lazy and runs from "{" to the first "}", e.g.
            // "{"a":1}" from "var jsonInformations = {"a":1};".
            Matcher matchRights = Utils.regexPattern("var\\sjsonInformations\\s=\\s(\\{(.*?)\\})", xmlResponse);
            if (matchRights != null) {
                if (matchRights.find()) {
                    if (matchRights.groupCount() > 0) {
                        Log.d(TAG, "Conference rights" + matchRights.group(1));
                        // With no match, RSPConferenceRights.Initialize is not called; any
                        // exception is logged and swallowed.
                        RSPConferenceRights.Initialize(matchRights.group(1));
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }



    void audioMutedChange(boolean value) {
        try {
            // The model changes at once; listeners hear of it only after the command goes through
            // the service and reaches executeAudioMutedChange.
            getConference().setAudioMuted(value);
            Bundle bundle = new Bundle();
            bundle.putSerializable("audioMuted", value);
            MainServiceController.getInstance().execute(MainServiceCommands.CONFERENCE_MUTE_CHANGE, bundle);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    private void executeAudioMutedChange(MainService serviceContext, boolean value) {
        mWaitingForMuteAllState = false;
        Bundle bundle = new Bundle();
        bundle.putSerializable("value", value);
        bundle.putSerializable("now", true);
        // The update is raised twice, once through MainServiceController and once on the passed
        // service, each with "value" and "now"=true.
        MainServiceController.getInstance().raiseEvent(VisionMainServiceCallback.CONFERENCE_MUTE_UPDATED, bundle);
        raiseEvent(serviceContext, VisionMainServiceCallback.CONFERENCE_MUTE_UPDATED, value, true);
    }

    public void audioLockedChange(boolean value) {
        try {
            String theVM = "audioLockedChange";
            Log.d(TAG, theVM + " called");
            getConference().setAudioLocked(value);
            Bundle bundle = new Bundle();
            bundle.putSerializable("audioLocked", value);
            MainServiceController.getInstance().execute(MainServiceCommands.CONFERENCE_LOCK_CHANGE, bundle);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }

    }

    private void executeAudioLockedChange(MainService serviceContext, boolean value) {
        mWaitingForLockState = false;
        Bundle bundle = new Bundle();
        bundle.putSerializable("value", value);
        bundle.putSerializable("now", true);
        // Same double raise as the mute path, after the lock waiting flag is cleared.
        MainServiceController.getInstance().raiseEvent(VisionMainServiceCallback.CONFERENCE_LOCK_UPDATED, bundle);
        raiseEvent(serviceContext, VisionMainServiceCallback.CONFERENCE_LOCK_UPDATED, value, true);
    }

    public void recordingChange(int value) {
        try {

            Bundle bundleData = new Bundle();
            // Only code 4 counts as recording; any other non-error code stores false.
            bundleData.putSerializable("recording", value == 4);//4 = started

            // Error codes raise CONFERENCE_RECORDING_UPDATED at once and skip both the model and
            // the command, so mWaitingForRecordingState stays set. E.g. 21 gives recording=false,
            // interrupted=true, locked=false, failed=false.
            if (value == 20 || value == 21 || value == 22) {
                //20 = recording failed
                //21 = recording interrupted
                //22 = recording locked
                bundleData.putSerializable("locked", value == 22);
                bundleData.putSerializable("interrupted", value == 21);
                bundleData.putSerializable("failed", value == 20);
                bundleData.putSerializable("now", true);
                MainServiceController.getInstance().raiseEvent(VisionMainServiceCallback.CONFERENCE_RECORDING_UPDATED, bundleData);
            }
            else {
                // E.g. 4 sets the model to recording, and the command's recording=true reaches
                // executeRecordingChange, which clears the waiting flag.
                getInstance().getConference().setRecordingState(value == 4);

                MainServiceController.getInstance().execute(MainServiceCommands.CONFERENCE_RECORDING_CHANGE, bundleData);
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }

    }


    private void executeRecordingChange(MainService serviceContext, boolean value) {
        mWaitingForRecordingState = false;
        raiseEvent(serviceContext, VisionMainServiceCallback.CONFERENCE_RECORDING_UPDATED, value, true);
    }

    void audioOnHoldChange(boolean value) {
        try {
          // Same two-step pattern as mute and lock, though no waiting flag exists for hold.
          getInstance().getConference().setAudioOnHold(value);
            //-----------------------------------------------------------
            Bundle bundle = new Bundle();
            bundle.putSerializable("audioOnHold", value);
            MainServiceController.getInstance().execute(MainServiceCommands.CONFERENCE_ONHOLD_CHANGE, bundle);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    private void executeAudioOnHoldChange(MainService serviceContext, boolean value) {
        // Only the event is raised; the model was already updated in audioOnHoldChange.
        raiseEvent(serviceContext, VisionMainServiceCallback.CONFERENCE_ONHOLD_UPDATED, value, true);
    }

    void setMeetingTitle(String title) {
        try {
            getInstance().getConference().setMeetingTitle(title);
            //-----------------------------------------------------------
            Bundle bundle = new Bundle();
            bundle.putSerializable("title", title);
            MainServiceController.getInstance().execute(MainServiceCommands.CONFERENCE_TITLE_CHANGE, bundle);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    private void executeSetMeetingTitle(MainService serviceContext, String title) {
        // A generic property-change event with no payload is raised; listeners read the new title
        // from the conference, which setMeetingTitle already updated.
        raiseEvent(serviceContext, VisionMainServiceCallback.CONFERENCE_PROPERTY_CHANGE);
    }

    public enum AttendeeIdType {
        NONE,
        AUDIO,
        VIDEO,
        WEB
    }

    public VisionUser createUserIfNotExist(Context context, String userId, AttendeeIdType idType) {
        VisionUser ret = null;
        try {
            // Unlike the other user methods, this changes the model and raises PARTICIPANT_ADDED
            // directly on the service instance instead of going through a command.
            VisionConference visionConference = getInstance().getConference();
            VisionUser existingUser = visionConference.getUserById(userId);

            if (existingUser == null) {
                // The returned user comes from the untyped add; for a type other than NONE, the
                // typed overload is also called with the same id.
                ret = visionConference.addUserById(userId);
                if (idType != AttendeeIdType.NONE) {
                    visionConference.addUserById(userId, idType);
                }

                raiseEventWithUserId(MainServiceController.getInstance().getServiceInstance(), VisionMainServiceCallback.PARTICIPANT_ADDED, userId);
            } else {
                ret = existingUser;
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }

        // Returns the existing or newly added user, or null if any step threw.
        return ret;
    }

    void mergeUser(String idUserToKeep, String idUserToMerge) {
        try {
            Bundle bundle = new Bundle();
            bundle.putSerializable("userId", idUserToKeep);
            bundle.putSerializable("mergedUserId", idUserToMerge);
            // The model is not changed here; mergeUser on the conference runs only when the
            // command comes back to executeMergeUser.
            MainServiceController.getInstance().execute(MainServiceCommands.MERGE_USER, bundle);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    private void executeMergeUser(MainService serviceContext, String idUserToKeep, String idUserToMerge) {
        getInstance().getConference().mergeUser(idUserToKeep, idUserToMerge);
        // The event bundle uses the key "mergedUserID" (capital ID), unlike "mergedUserId" in the
        // command bundle, so listeners must read that spelling.
        raiseMergeUserEvent(serviceContext, idUserToKeep, idUserToMerge);
    }

    public void removeUser(String userId) {
        try {
            Bundle bundle = new Bundle();
            bundle.putSerializable("userId", userId);
            // Removal from the model happens later, in executeRemoveUser, before PARTICIPANT_LEAVE
            // is raised.
            MainServiceController.getInstance().execute(MainServiceCommands.REMOVE_USER, bundle);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }
    private void executeRemoveUser(MainService serviceContext, String userId) {
        getInstance().getConference().removeUser(userId);
        raiseEventWithUserId(serviceContext, VisionMainServiceCallback.PARTICIPANT_LEAVE, userId);
    }
    private void executeAddUser(MainService serviceContext, String userId) {
    }

    void pairingCodeUpdated(String pairingCode) {
        try {
            // The model gets the code before the command is posted, so readers see it before
            // PAIRING_CODE_UPDATED.
            getInstance().getConference().setPairingCode(pairingCode);
            //-----------------------------------------------------------
            Bundle bundle = new Bundle();
            bundle.putSerializable("pairingCode", pairingCode);
            MainServiceController.getInstance().execute(MainServiceCommands.PAIRING_CODE, bundle);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    private void executePairingCodeUpdated(MainService serviceContext, String pairingCode) {
        // After the first update, my web user's linked audio user is removed when the role is not
        // "0", rights hide attendees and the user is paired. The event is raised in every case.
        if (firstTimePairing) {
            firstTimePairing = false;
        } else {
            VisionUser user = mConference.getMyWebUser();
            if (user != null) {
                if (!user.getUserRole().equals("0") && !VisionRightUtil.showAttendees() && user.IsPaired()) {
                    mConference.removeUser(user.getAudioUserID());
                }
            }
        }
        raisePairingCodeUpdatedEvent(serviceContext, pairingCode);
    }

    private void raiseEvent(MainService serviceContext, VisionMainServiceCallback callback) {
        serviceContext.raiseEvent(callback);
    }
    private void raiseEventWithUserId(MainService serviceContext, VisionMainServiceCallback callback, String userId) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("userId", userId);
        serviceContext.raiseEvent(callback, bundle);
    }
    /**
     * The state events share the "value"/"now" bundle layout, the same keys the execute methods
     * build by hand.
     */
    private void raiseEvent(MainService serviceContext, VisionMainServiceCallback callback, boolean value, boolean immediate) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("value", value);
        bundle.putSerializable("now", immediate);
        serviceContext.raiseEvent(callback, bundle);
    }
    private void raiseMergeUserEvent(MainService serviceContext, String userId, String mergedUserId) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("userId", userId);
        bundle.putSerializable("mergedUserID", mergedUserId);

        serviceContext.raiseEvent(VisionMainServiceCallback.MERGE_USER, bundle);
    }

    private void raisePairingCodeUpdatedEvent(MainService serviceContext, String pairingCode) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("pairingCode", pairingCode);
        serviceContext.raiseEvent(VisionMainServiceCallback.PAIRING_CODE_UPDATED, bundle);
    }

    void updateUserStatus(String userWebId, String userAudioId, int callType, boolean isMuted, boolean isHeldOn, boolean isMoving, boolean isInLobby) {
        try {
            // Primitives are boxed into the Bundle; handleCommandFromService unboxes them under
            // the same key names.
            Bundle bundle = new Bundle();
            bundle.putSerializable("userWebId", userWebId);
            bundle.putSerializable("userAudioId", userAudioId);
            bundle.putSerializable("callType", callType);
            bundle.putSerializable("isMuted", isMuted);
            bundle.putSerializable("isHeldOn", isHeldOn);
            bundle.putSerializable("isMoving", isMoving);
            bundle.putSerializable("isInLobby", isInLobby);

            MainServiceController.getInstance().execute(MainServiceCommands.UPDATE_USER_STATUS, bundle);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }

    }
    private void executeUpdateUserStatus(MainService serviceContext, String userWebId, String userAudioId, int callType, boolean isMuted, boolean isHeldOn, boolean isMoving, boolean isInLobby) {
    }

    /**
     * Set and cleared only inside a block synchronized on mHardPrivacyModeIsActiveToken, so start
     * and stop each run once per transition.
     */
    private boolean mHardPrivacyModeIsActive = false;
    private final String mHardPrivacyModeIsActiveToken = "hardPrivacyModeIsActiveToken";
    /**
     * Hold the mute and video states seen on entry to hard privacy mode; stopHardPrivacyMode reads
     * them to decide what to restore.
     */
    private boolean mHardPrivacyModeOldMuteState;
    private boolean mHardPrivacyModeOldVideoState;

    void sendAction_setdReconnectionString(String reconnectionString){
        // Stored straight on the model, with no command or event.
        getConference().setReconnectionString(reconnectionString);
    }

    private void raiseEvent(VisionMainServiceCallback callback) {
        // Uses the service instance held by MainServiceController, since the hard privacy methods
        // get only a Context and no MainService.
        MainServiceController.getInstance().getServiceInstance().raiseEvent(callback);
    }

    /**
     * Get the conference rights from the server
     */
    public void getConferenceRights(final MainService serviceContext, final Utils.Callback callback) {
        try {
            // On success the body is decoded with the platform default charset and parsed, then
            // the optional callback gets serviceContext. On failure CONNECTION_ON_FAILURE is
            // raised with cancelledLogin=false and the callback is not run.
            HttpRequestHelper httpRequestHelper = new HttpRequestHelper();
            String url_conf = String.format(URL_CONF, SettingsController.getInstance().settings.urlServer);
            Log.d(TAG, "Getting conference rights on " + url_conf);
            httpRequestHelper.getASync(url_conf, new HttpRequestHelper.Callbacks() {
                @Override
                public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] body) {
                    String response = new String(body);
                    // getInstance() returns the same singleton as this and also makes sure the
                    // listener is registered.
                    VisionConferenceController.getInstance().parseConferenceRights(response);

                    if(callback != null) {
                        callback.execute(serviceContext);
                    }
                }
                @Override
                public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] body, Throwable error) {
                    Log.e(TAG, "Connection failed", error);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("cancelledLogin", false);
                    serviceContext.raiseEvent(VisionMainServiceCallback.CONNECTION_ON_FAILURE, bundle);
                }
            });
        } catch (Exception e) {
            Log.e(TAG,"" + e);
        }

    }

    public void muteOnEntry(boolean muteOnEntry){
        if(muteOnEntry){
            // Only a currently unmuted web user is marked as waiting for mute; VoIP is muted
            // whenever the flag is true, even with no web user.
            if(this.getMyWebUser() != null && !this.getMyWebUser().isMuted()) {
                this.getMyWebUser().setWaitingForMuteState(true);
            }
            WebRTCController webRTCController = WebRTCController.getInstance();
            webRTCController.muteSelfVoIP();
        }
    }

    public void videoOnEntry(boolean videoOnEntry){
        if(videoOnEntry){
            // A true argument pauses local video; false leaves video as it is.
            WebRTCController webRTCController = WebRTCController.getInstance();
            webRTCController.pauseVideo();
        }
    }

    public boolean hardPrivacyModeIsActive() {
        return mHardPrivacyModeIsActive;
    }

    public void updateHardPrivacyModeState(Context context) {
        if (VisionTelephonyController.getInstance().isActive() &&
                getInstance().getMyAudioUser() == null &&
                WebRTCController.getInstance().isConnected()) {
            synchronized (mHardPrivacyModeIsActiveToken) {
                // The flag is checked again inside the lock so concurrent callers start or stop
                // the mode only once.
                if (!mHardPrivacyModeIsActive) {
                    mHardPrivacyModeIsActive = true;
                    startHardPrivacyMode(context);
                }
            }
        } else if (!VisionBackgroundController.getInstance().isInBackground()) {
            synchronized (mHardPrivacyModeIsActiveToken) {
                if (mHardPrivacyModeIsActive) {
                    mHardPrivacyModeIsActive = false;
                    stopHardPrivacyMode(context);
                }
            }
        }
    }

    private void startHardPrivacyMode(Context context) {
        // With no video user, mHardPrivacyModeOldMuteState keeps its earlier value (false until
        // first set).
        VisionUser user = getInstance().getMyVideoUser();
        if (user != null)  {
            if (user.isMuted()) {
                mHardPrivacyModeOldMuteState = true;
            } else {
                mHardPrivacyModeOldMuteState = false;

                // The local VoIP mute is paired with a server self-mute so both sides agree.
                WebRTCController.getInstance().muteSelfVoIP();
                VisionServerCommandsHelper.selfMuteToggle(true);
            }
        }
        // The speaker is muted in every case, whatever the earlier mute state.
        WebRTCController.getInstance().muteSpeaker();

        if (WebRTCController.getInstance().isVideoEnabled()) {
            mHardPrivacyModeOldVideoState = true;
            WebRTCController.getInstance().pauseVideo();
        } else {
            mHardPrivacyModeOldVideoState = false;
        }

        raiseEvent(VisionMainServiceCallback.VISION_CONFERENCE_START_HARD_PRIVACY_MODE);
    }

    private void stopHardPrivacyMode(Context context) {
        // A server unmute is sent only when the user was unmuted on entry and a video user still
        // exists.
        if (!mHardPrivacyModeOldMuteState) {
            if (getInstance().getMyVideoUser() != null) {
                VisionServerCommandsHelper.selfMuteToggle(false);
            }
        }
        WebRTCController.getInstance().unmuteSpeaker();
        // Video resumes only when it was enabled on entry, so video the user had paused stays
        // paused.
        if (mHardPrivacyModeOldVideoState) {
            WebRTCController.getInstance().resumeVideo();
        }

        raiseEvent(VisionMainServiceCallback.VISION_CONFERENCE_STOP_HARD_PRIVACY_MODE);
    }

    public boolean isWaitingForModerator() {
        if(getConference() != null){
            return getConference().isWaitingForModerator();
        }
        return false;
    }

    /**
     * True when my audio user id is not empty, as Utils.isEmpty judges it; this throws if no
     * conference exists.
     */
    public final boolean myUserHasAudioUser() { return !Utils.isEmpty(getMyAudioUserId()); }
    public final VisionUser getMyVideoUser() { return getConference().getMyVideoUser(); }
    public final String getMyVideoUserId() { return getConference().getMyVideoUserId(); }

    /**
     * The IUserListener callbacks are required by the interface; this controller takes no action
     * on them.
     */
    @Override
    public void onUserUpdatedPreCall(MainService serviceContext, Bundle args) { }
    @Override
    public void onUserUpdated(Bundle args) { }
    @Override
    public void onUserPropertyChangePreCall(MainService serviceContext, Bundle args) { }
    @Override
    public void onUserPropertyChange(Bundle args) { }
}
