/*
 * Keeps the conference model and turns each change reported by the server into an event for the
 * screens, in two steps. The package-private setters and the public removeUser post a command with
 * a Bundle, and handleCommandFromService reads the same keys back before calling the private
 * execute* twin that raises the event. Most setters write into mConference before posting, while
 * mergeUser, removeUser and updateUserStatus leave the model alone until their execute* method
 * runs. createConference must run first, because the getters dereference mConference without a
 * null check. The lock and mute waiting flags are set by callers before a request and cleared when
 * the matching state arrives.
 */
package com.sydabex.anywhere.controllers;

import android.content.Context;
import android.os.Bundle;

import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.models.User;
import com.sydabex.anywhere.service.ANWMainServiceCallback;
import com.sydabex.anywhere.service.IControllerUsedByMainService;
import com.sydabex.anywhere.service.MainService;
import com.sydabex.anywhere.service.MainServiceCommands;
import com.sydabex.anywhere.service.MainServiceController;
import com.sydabex.anywhere.service.eventListeners.IUserListener;
import com.sydabex.anywhere.util.ANWRightUtil;
import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.models.RSPConferenceRights;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.util.ANWDebug;

import java.util.regex.Matcher;

/**
 * Singleton that holds the current ANWConference. The pull handlers update the conference and post
 * a MainServiceCommands entry; the matching execute* method runs when the command reaches
 * handleCommandFromService on the service thread, and raises the events there.
 */
public class ANWConferenceController implements IControllerUsedByMainService, IUserListener {
    private static final String TAG = "ANWConferenceController";

    private static final String URL_CONF = "https://%1$s/anw_Conf.aspx";
    /**
     * Null until createConference runs; each call there replaces it, so the users and state of an
     * earlier conference are dropped.
     */
    private ANWConference mConference = null;

    public ANWConference getConference() { return mConference; }

    /**
     * Like the other plain getters, this throws NullPointerException if called before
     * createConference.
     */
    public User getUserById(String user_id) {
        return getConference().getUserById(user_id);
    }

    public final User getWebUserWithId(String user_id) {
        return getConference().getWebUserWithId(user_id);
    }

    /** For an id that is either a web or an audio id. */
    public User getReferenceUserWithId(String user_id) {
        // A web id is tried first. Otherwise the user found by the id is followed once through its
        // audio id when that id differs: an id "a" whose audio id is "b" returns the user stored
        // under "b", which may be null.
        User user = getWebUserWithId(user_id);
        if (user == null) {
            user = getUserById(user_id);
            if (user != null && user.getAudioUserID() != null && !user.getAudioUserID().equals(user_id)) {
                user = getUserById(user.getAudioUserID());
            }
        }
        return user;
    }

    public User getMyWebUser() {
        return getConference().getMyWebUser();
    }

    public String getMyWebUserId() {
        return getConference().getMyWebUserId();
    }

    String getMyAudioUserId() {
        return getConference().getMyAudioUserId();
    }

    /**
     * Cleared by executeAudioLockedChange once the server reports the lock state.
     */
    private boolean mWaitingForLockState = false;
    public boolean isWaitingForLockState() { return mWaitingForLockState; }
    void setWaitingForLockState() { mWaitingForLockState = true; }

    /**
     * Cleared by executeAudioMutedChange once the server reports the mute state.
     */
    private boolean mWaitingForMuteAllState = false;
    public boolean isWaitingForMuteAllState() { return mWaitingForMuteAllState; }
    void setWaitingForMuteAllState() { mWaitingForMuteAllState = true; }

    private boolean mWaitingForRecordingState = false;
    public boolean isWaitingForRecordingState() { return mWaitingForRecordingState; }
    void setWaitingForRecordingState() { mWaitingForRecordingState = true; }

    /**
     * INSTANCE is created when the holder class is first used, and class initialization runs only
     * once even when several threads call getInstance together.
     */
    private static class LazyHolder {
        static final ANWConferenceController INSTANCE = new ANWConferenceController();
    }

    /**
     * The instance obtained here registers itself once as a service listener.
     */
    public static ANWConferenceController getInstance() {
        ANWConferenceController controller = LazyHolder.INSTANCE;
        // The listener is registered on the first getInstance call, not when the instance is
        // built.
        controller.checkServiceListener();
        return controller;
    }

    private boolean mServiceListenerLoaded = false;

    /**
     * The flag is set before addServiceListener is called, so a getInstance reached from inside
     * that call does not register the listener a second time.
     */
    private void checkServiceListener() {
        if (!mServiceListenerLoaded) {
            mServiceListenerLoaded = true;
            MainServiceController.getInstance().addServiceListener(this);
        }
    }

    @Override
    public void handleCommandFromService(MainService mainService, MainServiceCommands cmd, Object object, int parmOne, int parmTwo) {
        // Each case casts object to the Bundle built by the matching poster. The Boolean casts are
        // unboxed into boolean parameters, so a missing key would throw NullPointerException.
        // CONFERENCE_TITLE_CHANGE carries no bundle, and commands this class does not post fall to
        // default.
        Bundle bundle;
        switch (cmd) {
            case REMOVE_USER:
                bundle = (Bundle) object;
                executeRemoveUser(mainService, (String) bundle.get("userId"));
                break;
            case MERGE_USER:
                bundle = (Bundle) object;
                executeMergeUser(mainService, (String) bundle.get("userId"), (String) bundle.get("mergedUserId"));
                break;
            case UPDATE_USER_STATUS:
                executeUpdateUserStatus(mainService, (Bundle) object);
                break;
            case PAIRING_CODE:
                bundle = (Bundle) object;
                executePairingCodeUpdated(mainService, (String) bundle.get("pairingCode"));
                break;
            case CONFERENCE_MUTE_CHANGE:
                bundle = (Bundle) object;
                executeAudioMutedChange(mainService, (Boolean) bundle.get("audioMuted"));
                break;
            case CONFERENCE_LOCK_CHANGE:
                bundle = (Bundle) object;
                executeAudioLockedChange(mainService, (Boolean) bundle.get("audioLocked"));
                break;
            case CONFERENCE_ONHOLD_CHANGE:
                bundle = (Bundle) object;
                executeAudioOnHoldChange(mainService, (Boolean) bundle.get("audioOnHold"));
                break;
            case CONFERENCE_TITLE_CHANGE:
                executeSetMeetingTitle(mainService);
                break;
            default:
                break;
        }
    }

    /**
     * Replaces any previous conference and asks the server for the conference rights, then for the
     * content bank's list when the conference has one; callback runs once the rights are read
     * (ANWController.getConferenceRights).
     */
    public void createConference(MainService serviceContext, Utils.Callback callback) {
        ANWDebug.log(TAG, "Creating anywhere conference");
        // The conference is created before the rights request, so the callback below and the
        // execute* methods find one.
        mConference = new ANWConference();
        String url = String.format(URL_CONF, SettingsController.getInstance().settings.urlServer);
        ANWController.getInstance().getConferenceRights(serviceContext, url, new Utils.Callback() {
            @Override
            public void execute(Object service) {
                // The content bank's list, for the sharing popup.
                if (RSPConferenceRights.isContentBankEnabled) {
                    // mConference is read when the callback runs, so it is whichever conference is
                    // current at that moment, not necessarily the one created above.
                    mConference.getContentBank((Context) service);
                }
                callback.execute(service);
            }

            @Override
            public void failed(Object service, Throwable throwable) {
                callback.failed(service, throwable);
            }
        });
        // Raised once getConferenceRights returns, whether or not callback has run yet.
        serviceContext.raiseEvent(ANWMainServiceCallback.CONFERENCE_CREATED);
    }

    /**
     * Reads the object literal assigned to jsonInformations in the page; without it the rights stay
     * as they were.
     */
    public final void parseConferenceRights(String page) {
        try {
            // Each \s matches exactly one whitespace character. The lazy .*? ends at the first
            // closing brace: for `var jsonInformations = {"a":{"b":1}}` group 1 is `{"a":{"b":1}`.
            Matcher matchRights = Utils.regexPattern("var\\sjsonInformations\\s=\\s(\\{(.*?)\\})", page);
            if (matchRights != null && matchRights.find() && matchRights.groupCount() > 0) {
                ANWDebug.log(TAG, "Conference rights " + matchRights.group(1));
                RSPConferenceRights.Initialize(matchRights.group(1));
            }
        } catch (Exception e) {
            // Failures from matching or from Initialize are only logged, so the caller never sees
            // them.
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * The model is updated before the command is posted, so a reader of getConference sees the new
     * value before CONFERENCE_MUTE_UPDATED is raised. The lock and on-hold setters below follow
     * the same order.
     */
    void audioMutedChange(boolean value) {
        try {
            getConference().setAudioMuted(value);
            Bundle bundle = new Bundle();
            bundle.putSerializable("audioMuted", value);
            MainServiceController.getInstance().execute(MainServiceCommands.CONFERENCE_MUTE_CHANGE, bundle);
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    private void executeAudioMutedChange(MainService serviceContext, boolean value) {
        // Cleared before the event, so a listener that checks isWaitingForMuteAllState sees the
        // request as answered.
        mWaitingForMuteAllState = false;
        raiseEvent(serviceContext, ANWMainServiceCallback.CONFERENCE_MUTE_UPDATED, value, true);
    }

    void audioLockedChange(boolean value) {
        try {
            getConference().setAudioLocked(value);
            Bundle bundle = new Bundle();
            bundle.putSerializable("audioLocked", value);
            MainServiceController.getInstance().execute(MainServiceCommands.CONFERENCE_LOCK_CHANGE, bundle);
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    private void executeAudioLockedChange(MainService serviceContext, boolean value) {
        // Cleared before the event for the same reason as the mute flag.
        mWaitingForLockState = false;
        raiseEvent(serviceContext, ANWMainServiceCallback.CONFERENCE_LOCK_UPDATED, value, true);
    }

    void audioOnHoldChange(boolean value) {
        try {
            getConference().setAudioOnHold(value);
            Bundle bundle = new Bundle();
            bundle.putSerializable("audioOnHold", value);
            MainServiceController.getInstance().execute(MainServiceCommands.CONFERENCE_ONHOLD_CHANGE, bundle);
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    private void executeAudioOnHoldChange(MainService serviceContext, boolean value) {
        // The on-hold state has no waiting flag, so only the event is raised.
        raiseEvent(serviceContext, ANWMainServiceCallback.CONFERENCE_ONHOLD_UPDATED, value, true);
    }

    void setMeetingTitle(String title) {
        try {
            getConference().setMeetingTitle(title);
            // The title is not sent with the command; listeners read it from the conference after
            // CONFERENCE_PROPERTY_CHANGE.
            MainServiceController.getInstance().execute(MainServiceCommands.CONFERENCE_TITLE_CHANGE);
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    private void executeSetMeetingTitle(MainService serviceContext) {
        serviceContext.raiseEvent(ANWMainServiceCallback.CONFERENCE_PROPERTY_CHANGE);
    }

    /**
     * With NONE, createUserIfNotExist calls only the one-argument addUserById; any other value
     * also passes the id and this type to the two-argument form.
     */
    public enum AttendeeIdType {
        NONE,
        AUDIO,
        VIDEO,
        WEB
    }

    /**
     * Returns the stored user, or adds a new one (PARTICIPANT_ADDED is raised only then); null when
     * that fails.
     */
    public User createUserIfNotExist(Context context, String userId, AttendeeIdType idType) {
        User ret = null;
        try {
            ANWConference conference = getConference();
            User existingUser = conference.getUserById(userId);
            if (existingUser == null) {
                // The user from this first add is what gets returned; the typed add that may
                // follow is not returned.
                ret = conference.addUserById(userId);
                if (idType != AttendeeIdType.NONE) {
                    conference.addUserById(userId, idType);
                }
                // ret is already set here, so if raising the event throws, the new user is still
                // returned and only the event is lost.
                raiseEventWithUserId(MainServiceController.getInstance().getServiceInstance(), ANWMainServiceCallback.PARTICIPANT_ADDED, userId);
            } else {
                ret = existingUser;
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return ret;
    }

    /**
     * Unlike most setters, this leaves the conference unchanged until executeMergeUser runs, so
     * lookups made before then still see the users unmerged.
     */
    void mergeUser(String idUserToKeep, String idUserToMerge) {
        try {
            Bundle bundle = new Bundle();
            bundle.putSerializable("userId", idUserToKeep);
            bundle.putSerializable("mergedUserId", idUserToMerge);
            MainServiceController.getInstance().execute(MainServiceCommands.MERGE_USER, bundle);
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * The conference merge happens before the event, so listeners see the merged state.
     */
    private void executeMergeUser(MainService serviceContext, String idUserToKeep, String idUserToMerge) {
        getConference().mergeUser(idUserToKeep, idUserToMerge);
        Bundle bundle = new Bundle();
        bundle.putSerializable("userId", idUserToKeep);
        bundle.putSerializable("mergedUserId", idUserToMerge);
        serviceContext.raiseEvent(ANWMainServiceCallback.MERGE_USER, bundle);
    }

    /**
     * The user stays in the conference until executeRemoveUser runs, so lookups made in between
     * still find it.
     */
    public void removeUser(String userId) {
        try {
            Bundle bundle = new Bundle();
            bundle.putSerializable("userId", userId);
            MainServiceController.getInstance().execute(MainServiceCommands.REMOVE_USER, bundle);
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * The user is removed before PARTICIPANT_LEAVE is raised.
     */
    private void executeRemoveUser(MainService serviceContext, String userId) {
        getConference().removeUser(userId);
        raiseEventWithUserId(serviceContext, ANWMainServiceCallback.PARTICIPANT_LEAVE, userId);
    }

    /**
     * True until the first PAIRING_CODE command is executed. Nothing in this class sets it back,
     * including createConference.
     */
    private boolean firstTimePairing = true;

    void pairingCodeUpdated(String pairingCode) {
        try {
            getConference().setPairingCode(pairingCode);
            Bundle bundle = new Bundle();
            bundle.putSerializable("pairingCode", pairingCode);
            MainServiceController.getInstance().execute(MainServiceCommands.PAIRING_CODE, bundle);
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * After the first code, a new code for a paired user who is no moderator and may not see the
     * attendees drops its audio user.
     */
    private void executePairingCodeUpdated(MainService serviceContext, String pairingCode) {
        if (firstTimePairing) {
            firstTimePairing = false;
        } else {
            User user = mConference.getMyWebUser();
            // All four conditions must hold. For example, a paired web user with role "1", while
            // ANWRightUtil.showAttendees() is false, loses its audio user.
            if (user != null && !user.getUserRole().equals("0") && !ANWRightUtil.showAttendees() && user.IsPaired()) {
                // The audio user is removed from the model without a PARTICIPANT_LEAVE event,
                // unlike executeRemoveUser.
                mConference.removeUser(user.getAudioUserID());
            }
        }
        // The event is raised for every code, including the first one.
        Bundle bundle = new Bundle();
        bundle.putSerializable("pairingCode", pairingCode);
        serviceContext.raiseEvent(ANWMainServiceCallback.PAIRING_CODE_UPDATED, bundle);
    }

    void updateUserStatus(String userWebId, String userAudioId, int callType, boolean isMuted, boolean isHeldOn, boolean isMoving, boolean isInLobby) {
        try {
            // All seven values go in under their parameter names, with the int and booleans boxed
            // by putSerializable.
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
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * As in vision, the status row changes nothing here: the user rows (iU) carry the same state.
     */
    private void executeUpdateUserStatus(MainService serviceContext, Bundle status) {
    }

    /**
     * Only stores the string; no event is raised.
     */
    void sendAction_setdReconnectionString(String reconnectionString) {
        // Unlike the setters above, this has no try/catch, so calling it before createConference
        // throws to the caller.
        getConference().setReconnectionString(reconnectionString);
    }

    /**
     * Listeners of PARTICIPANT_ADDED and PARTICIPANT_LEAVE read the id under "userId", the same
     * key the REMOVE_USER command uses.
     */
    private void raiseEventWithUserId(MainService serviceContext, ANWMainServiceCallback callback, String userId) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("userId", userId);
        serviceContext.raiseEvent(callback, bundle);
    }

    /**
     * The state goes under "value" and the flag under "now"; every caller in this class passes
     * true for immediate.
     */
    private void raiseEvent(MainService serviceContext, ANWMainServiceCallback callback, boolean value, boolean immediate) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("value", value);
        bundle.putSerializable("now", immediate);
        serviceContext.raiseEvent(callback, bundle);
    }

    /**
     * The four IUserListener callbacks are empty, so user updates raise nothing here.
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
