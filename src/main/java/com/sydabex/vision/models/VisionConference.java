package com.sydabex.vision.models;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.util.SortedList;
import android.text.TextUtils;
import android.util.Log;

import com.sydabex.common.controllers.MWPController;
import com.sydabex.common.models.Countries.CountryCodes;
import com.sydabex.common.models.Countries.CountryObject;
import com.sydabex.common.models.DDIPhoneNumber.DDIPhoneNumber;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.AttendeeSortedListCallback;
import com.sydabex.vision.R;
import com.sydabex.vision.adapters.ParticipantsAdapter;
import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.controllers.VisionStreamingController;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.VisionMainServiceCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Conference class
 */
@SuppressWarnings({"JavadocReference", "FieldCanBeLocal"})
public class VisionConference {

    private final static String TAG = VisionConference.class.getSimpleName();

    protected static final int DDI_PHONE_NUMBER_DIALOG = 6;

    //Token for sync on users list
    protected final String usersToken = "usersToken";
    protected final String attendeesToken = "attendeesToken";

    //user conference data
    protected String myUserName;
    protected String myWebUserID;

    //conference data
    protected String meetingTitle;
    private boolean muteState;
    private boolean holdState;
    private boolean lockState;

    private String pairingCode;

    protected boolean mIsConnected = false;

    private String mCountryCode = null;

    // users holds every user by ID. usersWithoutMergedUsers holds the entries the participant list
    // shows. The mergedUsers maps link a web user ID to its audio or video user ID.
    protected HashMap<String, VisionUser> users;
    protected HashMap<String, VisionUser> usersWithoutMergedUsers;
    protected HashMap<String, String> mergedUsersAudio;
    protected List<CountryObject> countriesList = null;
    private List<CountryObject> countriesListForDialIn = null;
    protected List<DDIPhoneNumber> phoneNumberDDI;

    //header
    private String mMeetingHeaderLine;

    private String mReconnectionString;

    protected Attendee mSelfAttendee;
    protected SortedList<Attendee> attendeesToDisplay;
    protected HashMap<String, String> mergedUsersVideo;

    /**
     * Constructor
     */
    public VisionConference() {
        myWebUserID = "";

        // A new conference starts with the audio lock set; cleanInstance resets it to false
        // instead.
        setAudioLocked(true);

        // usersToken and attendeesToken are string literals, so Java interns them and every
        // instance of this class locks the same two objects.
        synchronized (usersToken) {
            users = new HashMap<>();
            usersWithoutMergedUsers = new HashMap<>();
            mergedUsersAudio = new HashMap<>();
            mSelfAttendee = null;
            if(attendeesToDisplay == null) {
                attendeesToDisplay = new SortedList<Attendee>(Attendee.class, new AttendeeSortedListCallback());
            }
            synchronized (usersToken) {
                mergedUsersVideo = new HashMap<>();
            }
        }
    }

    public ParticipantsAdapter createParticipantsAdapter(Context ctx) {
        return new ParticipantsAdapter(ctx, usersWithoutMergedUsers);
    }

    /**
     * Refresh the ParticipantAdapter
     */
    public void refreshParticipantAdapter(final Activity act, final ParticipantsAdapter adp, final boolean isOnUIThread) {
        // With true, the call reposts itself through runOnUiThread with false, so the dump and
        // adp.refresh run on the UI thread. Exceptions raised there are only logged.
        if(isOnUIThread) {
            act.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        refreshParticipantAdapter(act, adp, false);
                    } catch (Exception e) {
                        Log.e(TAG, "" + e);
                    }
                }
            });
        } else {
            try {
                synchronized (usersToken) {
                    for (String key : users.keySet()) {
                        VisionUser aux = users.get(key);
                        ANWDebug.log(TAG, "XXX User: " + aux.getUserID() + " - A:" + aux.getAudioUserID() + " - V:" + aux.getVideoUserID() + " - " + aux.getUserName());
                    }
                    for (HashMap.Entry<String, String> entry : mergedUsersAudio.entrySet()) {
                        ANWDebug.log(TAG, "XXX User(mergedUsersAudio) key: " + entry.getKey() + " - Value :" + entry.getValue());
                    }
                    for (HashMap.Entry<String, String> entry : mergedUsersVideo.entrySet()) {
                        ANWDebug.log(TAG, "XXX User(mergedUsersVideo) key: " + entry.getKey() + " - Value :" + entry.getValue());
                    }
                    for (String key : usersWithoutMergedUsers.keySet()) {
                        VisionUser aux = usersWithoutMergedUsers.get(key);
                        ANWDebug.log(TAG, "XXX User(usersWithoutMergedUsers): " + aux.getUserID() + " - V:" + aux.getVideoUserID() + " - A:" + aux.getAudioUserID() + " - " + aux.getUserName());
                    }
                }
            } catch (Exception e) {
                ANWDebug.log(TAG, e);
            }

            adp.refresh(usersWithoutMergedUsers);
        }
    }

    /**
     * Set the reconnection string
     *
     * @param reconnectionString reconnection string
     */
    public void setReconnectionString(String reconnectionString) {
        mReconnectionString = reconnectionString;
    }

    /**
     * Get the reconnection string
     *
     * @return reconnection string
     */
    public String getReconnectionString() {
        return mReconnectionString;
    }

    /**
     * Get my web user Id
     *
     * @return my web user Id
     */
    public final String getMyWebUserId() {
        return myWebUserID;
    }

    /**
     * Set my userId
     *
     * @param userID new userId name
     */
    public final void setMyWebUserId(String userID) {
        myWebUserID = userID;
    }

    /**
     * Get my user object
     *
     * @return my userData object
     */
    public final VisionUser getMyWebUser() {
        String id = getMyWebUserId();

        if (users != null && id != null) {
            return users.get(id);
        }

        return null;
    }

    public final String getMyAudioUserId() {

        final VisionUser visionUser = getMyWebUser();

        if (visionUser != null) {
            return visionUser.getAudioUserID();
        } else {
            return null;
        }
    }

    public final VisionUser getMyAudioUser() {
        // Resolves my web user's audio ID back to an entry in users. Returns null if there is no
        // web user, no audio ID, or no user with that ID.
        String audioUserId = getMyAudioUserId();

        if (audioUserId != null) {
            return getUserById(audioUserId);
        } else {
            return null;
        }
    }

    public final String getMyVideoUserId() {
        String userId = null;

        try {
            final VisionUser visionUser = getMyWebUser();
            if (visionUser != null) {
                userId = visionUser.getVideoUserID();
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }

        return userId;
    }

    public final VisionUser getMyVideoUser() {
        final String videoUserId = getMyVideoUserId();

        if (videoUserId != null) {
            return getUserById(videoUserId);
        } else {
            return null;
        }
    }

    public boolean isMe(String userID) {
        // Goes through getWebUserWithId, so an audio or video ID linked to my web user also counts
        // as me.
        VisionUser u = getWebUserWithId(userID);
        if (u != null) {
            return u.isMe();
        } else {
            return false;
        }
    }

    /**
     * Get my user name
     *
     * @return my userData name
     */
    public String getMyUserName() {
        return myUserName;
    }

    /**
     * Set my user name
     *
     * @param newUserName new userData name
     */
    public void setMyUserName(String newUserName) {
        myUserName = newUserName;
    }


    /**
     * Check if the connection with the server is established
     *
     * @return true : connected
     */
    public boolean isConnected() {
        // Both the local flag and the streaming controller must report connected.
        return mIsConnected && VisionStreamingController.getInstance()
                .isConnected();
    }

    /**
     * Set the conference state
     *
     * @param isConnected true : conference is connected
     */
    public void setIsConnected(boolean isConnected) {
        mIsConnected = isConnected;
        Log.d(TAG, "Conference set to connected " + isConnected);
    }
    /**
     * Get the list of attendees
     *
     * @return list of attendees
     */
    public String getListParticipants() {
        String part = "";
        synchronized (usersToken) {
            // Each user can be listed twice, once from each map; only the users map lines show the
            // moderator flag.
            for (String key : users.keySet()) {
                VisionUser aux = users.get(key);
                part += "User: " + aux.getUserID() + " - A:" + aux.getAudioUserID() + " - V:" + aux.getVideoUserID() + " - " + aux.getUserName() + (aux.isMuted() ? " (muted)" : "") + (aux.isMe() ? " (me)" : "") + " moderator ? " + (aux.isModerator() ? "yes" : "no")+ "\r\n";
            }
            for (String key : usersWithoutMergedUsers.keySet()) {
                VisionUser aux = usersWithoutMergedUsers.get(key);
                part += "User(usersWithoutMergedUsers): " + aux.getUserID() + " - A:" + aux.getAudioUserID() + " - V:" + aux.getVideoUserID() + " - " + aux.getUserName() + (aux.isMuted() ? " (muted)" : "") + (aux.isMe() ? " (me)" : "") + "\r\n";
            }
        }

        return part;
    }

    /**
     * Create a new user
     *
     * @param userId ID of the user to create
     */
    private VisionUser createNewUser(String userId) {
        VisionUser result;
        result = new VisionUser(userId);

        return result;
    }

    /**
     * Get an user by its ID
     *
     * @param userId id of the user
     * @return the user found
     */
    public final VisionUser getUserById(String userId) {
        VisionUser result = null;
        if (users != null && userId != null) {
            result = users.get(userId);
        }

        return result;
    }

    public Attendee getAttendee(String id) {
        synchronized (attendeesToken) {
            for (int i = 0; i < attendeesToDisplay.size(); i++) {
                Attendee a = attendeesToDisplay.get(i);
                // Empty IDs on the attendee are skipped, so an empty or null id never matches. The
                // first match in sorted order wins.
                if((!Utils.isEmpty(a.getWebUserId()) && a.getWebUserId().equals(id)) || (!Utils.isEmpty(a.getVideoUserId()) && a.getVideoUserId().equals(id)) || (!Utils.isEmpty(a.getAudioUserId()) && a.getAudioUserId().equals(id))) {
                    return a;
                }
            }
        }
        return null;
    }

    /**
     * Add an user to the conference
     *
     * @param userId ID of the user to add
     * @return the user added
     */
    public final VisionUser addUserById(String userId) {
        VisionUser newUser;
        Log.d(TAG, "User creation: " + userId);
        newUser = createNewUser(userId);
        // Always true in this class; it is public and not final, so an override can keep new users
        // out of both maps. The new user is returned either way.
        if (withUsersList()) {
            try {
                synchronized (usersToken) {
                    // put replaces any existing user with the same ID in both maps.
                    users.put(newUser.getUserID(), newUser);
                    Log.d(TAG, "XXX putting user " + newUser.getUserID() + " to usersWithoutMergedUsers");
                    usersWithoutMergedUsers.put(newUser.getUserID(), newUser);
                }
            } catch (Exception e) {
                Log.e(TAG, "" + e);
            }
        }

        return newUser;
    }

    public final void addUserById(String userId, VisionConferenceController.AttendeeIdType userType) {

    }

    /**
     * Remove an user from the conference
     *
     * @param userID ID of the user to remove
     */
    public void removeUser(String userID) {
        try {
            synchronized (usersToken) {
                if (users != null && users.containsKey(userID)) {
                    users.remove(userID);
                }
                if (usersWithoutMergedUsers != null && usersWithoutMergedUsers.containsKey(userID)) {
                    usersWithoutMergedUsers.remove(userID);
                }
                if (mergedUsersAudio != null && mergedUsersAudio.containsKey(userID)) {
                    mergedUsersAudio.remove(userID);
                }
                // unpair the web user whose merged audio user is the removed one
                if (mergedUsersAudio.containsValue(userID)) {
                    // The break right after remove is required: iterating keySet further after
                    // removing would throw ConcurrentModificationException. So only the first web
                    // user paired to this audio ID is unpaired.
                    for (String key : mergedUsersAudio.keySet()) {
                        if (mergedUsersAudio.get(key).equals(userID)) {
                            VisionUser u = users.get(key);
                            u.setAudioUserID("");
                            u.setIsPaired(false);
                            mergedUsersAudio.remove(key);
                            // Putting the web user back into usersWithoutMergedUsers makes it show
                            // again in the participant list once its audio side is gone.
                            usersWithoutMergedUsers.put(key, u);
                            break;
                        }
                    }
                }
            }
            synchronized (attendeesToken) {
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    public void removeAttendee(Attendee a) {
        synchronized (attendeesToken) {
            boolean b = attendeesToDisplay.remove(a);
            ANWDebug.log(TAG, "XXX Removed attendee " + a.toString() + " succeeded: " + b);
        }
    }

    public final boolean userExists(String userId) {
        VisionUser result;
        result = users.get(userId);

        return (result != null);
    }

    /**
     * Return the user with the audio ID matching the ID in parameter
     * @param audioId Audio ID used to find the user
     * @return the user with the matching ID, null otherwise
     */
    public VisionUser getUserWithAudioID(String audioId) {
        try {
            if (TextUtils.isEmpty(audioId)) {
                return null;
            }
            VisionUser uR = null;
            // Prefers a web user carrying audioId as its merged audio ID over the audio user
            // itself. Example: web user w1 with audio a7 and user a7 with audio a7 returns w1. An
            // empty or null audioId returns null.
            for (HashMap.Entry<String, VisionUser> entry : users.entrySet()) {
                VisionUser u = entry.getValue();
                if (u != null && u.getAudioUserID() != null) {
                    if (u.getAudioUserID().equals(audioId)) {
                        if (!u.getUserID().equals(u.getAudioUserID())) {
                            uR = u;
                            break;
                        } else {
                            uR = u;
                        }
                    }
                }
            }
            if (uR != null) {
                return uR;
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }

        return null;
    }

    /**
     * Return the user with the user ID matching the ID in parameter
     * @param userWebId Web user ID used to find the user
     * @return the user with the matching ID, null otherwise
     */
    public VisionUser getWebUserWithId(String userWebId) {
        try {
            if (TextUtils.isEmpty(userWebId) || users == null) {
                return null;
            }
            VisionUser uR = null;
            // Matches on a user's own ID or its audio ID. A match on a user whose own ID differs
            // from its audio ID stops the search; other matches are kept, and later ones overwrite
            // earlier ones.
            for (HashMap.Entry<String, VisionUser> entry : users.entrySet()) {
                VisionUser u = entry.getValue();
                if (u == null) {
                    continue;
                }
                if (u.getUserID().equals(userWebId)) {
                    if (!u.getUserID().equals(u.getAudioUserID())) {
                        uR = u;
                        break;
                    } else {
                        uR = u;
                    }
                }
                else if (u.getAudioUserID() != null && u.getAudioUserID().equals(userWebId)) {
                    if (!u.getUserID().equals(u.getAudioUserID())) {
                        uR = u;
                        break;
                    } else {
                        uR = u;
                    }
                }
            }
            if (!TextUtils.isEmpty(userWebId) && users != null) {
                if (users != null) {
                    // Also matches video IDs. A match on a user whose own ID differs from the
                    // matched ID, or an own-ID match that equals neither its audio nor its video
                    // ID, ends the search. With several fallback matches the result follows
                    // HashMap iteration order.
                    for (HashMap.Entry<String, VisionUser> entry : users.entrySet()) {
                        VisionUser u = entry.getValue();
                        if (u == null) {
                            continue;
                        }
                        if (u.getUserID().equals(userWebId)) {
                            if (!u.getUserID().equals(u.getAudioUserID()) && !u.getUserID().equals(u.getVideoUserID())) {
                                uR = u;
                                break;
                            } else {
                                uR = u;
                            }
                        }
                        if (u.getAudioUserID() != null && u.getAudioUserID().equals(userWebId)) {
                            if (!u.getUserID().equals(u.getAudioUserID())) {
                                uR = u;
                                break;
                            } else {
                                uR = u;
                            }
                        }
                        if (u.getVideoUserID() != null && u.getVideoUserID().equals(userWebId)) {
                            if (!u.getUserID().equals(u.getVideoUserID())) {
                                uR = u;
                                break;
                            } else {
                                uR = u;
                            }
                        }
                    }
                    if (uR != null) {
                        return uR;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }

        return null;
    }

    public boolean withUsersList() {
        return true;
    }

    /**
     * Check whether there is any active user on the audio bridge
     *
     * @return true if at least one user has an audio user ID or a phone
     */
    public final boolean audioUsersConnected() {

        try {
            List<VisionUser> usersCopy;
            // The values are copied under the lock and scanned outside it, so concurrent adds or
            // removals cannot break the scan. A phone number counts as an audio presence too.
            synchronized (usersToken) {
                usersCopy = new ArrayList<>(users.values());
            }

            for (int i = usersCopy.size() - 1; i >= 0; i--) {

                final VisionUser visionUser = usersCopy.get(i);

                if (!TextUtils.isEmpty(visionUser.getAudioUserID()) || !TextUtils.isEmpty(visionUser.getPhone())) {
                    // at least 1 audio user is active
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Get the conference title
     *
     * @return the conference title
     */
    public final String getMeetingTitle() {
        return meetingTitle;
    }

    /**
     * Set the conference title
     *
     * @param newMeetingTitle the conference title
     */
    public final void setMeetingTitle(String newMeetingTitle) {
        meetingTitle = newMeetingTitle;
        Log.d(TAG, "Set meeting title : " + meetingTitle);
    }

    /**
     * Get the conference header line
     *
     * @return conference header line
     */
    public final String getMeetingHeaderLine() {
        return mMeetingHeaderLine;
    }

    /**
     * Set the meeting header line
     *
     * @param newMeetingHeaderLine conference header line
     */
    public final void setMeetingHeaderLine(String newMeetingHeaderLine) {
        mMeetingHeaderLine = newMeetingHeaderLine;
        Log.d(TAG, "Set meeting header line : " + mMeetingHeaderLine);
    }

    /**
     * Get the country code
     *
     * @return country code
     */
    public final String getCountryCode() {
        return mCountryCode;
    }

    /**
     * Set the audio state (mute or unmute)
     * @param newMuteState new mute state
     */
    public void setAudioMuted(boolean newMuteState) {
        muteState = newMuteState;
        Log.d(TAG, "Set Mute State             : " + muteState);
    }

    /**
     * Get the mute state
     *
     * @return the mute state
     */
    public boolean isMuteState() {
        return muteState;
    }

    /**
     * Set the audio state (hold or unhold)
     *
     * @param newHoldState new state
     */
    public void setAudioOnHold(boolean newHoldState) {
        holdState = newHoldState;
        Log.d(TAG, "Set Hold State             : " + holdState);
    }

    /**
     * Get the hold state
     *
     * @return the hold state
     */
    public boolean isHoldState() {
        return holdState;
    }

    /**
     * Set the conference state (locked of unlocked)
     *
     * @param newConferenceLock new lock state
     */
    public final void setAudioLocked(boolean newConferenceLock) {
        lockState = newConferenceLock;
        Log.d(TAG, "Set audio locked           : " + lockState);
    }

    /**
     * Get the conference lock state
     *
     * @return the lock state
     */
    public boolean isLockState() {
        return lockState;
    }

    public boolean isAudioActivated() {
        return true;
    }

    private boolean mRecordingState;

    public boolean isRecordingState() {
        return mRecordingState;
    }

    public void setRecordingState(boolean newRecordingState) {
        // The event fires only on an actual change. The field starts false, so a first call with
        // false raises nothing.
        if (mRecordingState != newRecordingState) {
            mRecordingState = newRecordingState;
            Log.d(TAG, "Set Recording State             : " + mRecordingState);

            final Bundle newRecordingStateExtras = new Bundle();
            newRecordingStateExtras.putSerializable("value", newRecordingState);
            newRecordingStateExtras.putSerializable("now", true);
            MainServiceController.getInstance().raiseEvent(VisionMainServiceCallback.CONFERENCE_RECORDING_UPDATED, newRecordingStateExtras);
        }
    }

    /**
     * Merge the 2 user with the ID in parameters
     *
     * @param userID1 1st user
     * @param userID2 2nd user
     */
    public void mergeUser(String userID1, String userID2) {
        // Merges web user userID1 with user userID2, the audio or video endpoint. user2 takes
        // user1's name and role because user2's entry is the one that stays visible; user1 always
        // leaves usersWithoutMergedUsers.
        try {
            VisionUser user1 = users.get(userID1);
            VisionUser user2 = users.get(userID2);

            Log.d(TAG, "XXX Merge user " + userID1 + " (isMe?"+(user1 != null && user1.isMe)+") with " + userID2 + " (isMe?"+(user2 != null && user2.isMe)+")");
            if (user2 != null) {
                user2.setUserName(user1.getUserName());
                user2.setUserRole(user1.getUserRole());
            }
            // The audio link is made only when userID2 is user2's own audio ID, i.e. user2 is
            // itself the audio endpoint. mergedUsersAudio then maps web ID to audio ID, which
            // removeUser uses to unpair later.
            if (user2 != null && userID2.equals(user2.getAudioUserID())) {
                String newAudio = user2.getAudioUserID();
                user1.setAudioUserID(newAudio);
                user1.setIsPaired(true);
                synchronized (usersToken) {
                    mergedUsersAudio.put(userID1, newAudio);
                }
            }

            Log.d(TAG, "XXX Size of users before merge: " + usersWithoutMergedUsers.size());
            synchronized (usersToken) {
                usersWithoutMergedUsers.remove(userID1);
            }
            Log.d(TAG, "XXX Size of users after merge: " + usersWithoutMergedUsers.size());
            if (user2 != null && userID2.equals(user2.getVideoUserID())) {
                String newVideo = user2.getVideoUserID();
                users.get(userID1).setVideoUserID(newVideo);
                synchronized (usersToken) {
                    mergedUsersVideo.put(userID1, newVideo);
                }
            }
            // Once the web user holds both an audio and a video ID, only one displayed entry is
            // kept. Example: w1 merged with a2 and v3, both still listed, leaves a2 and drops v3.
            synchronized (usersToken) {
                VisionUser user = getUserById(userID1);
                if (user.haveAudioUser() && user.haveVideoUser()) {
                    if (usersWithoutMergedUsers.containsKey(user.getAudioUserID()) && usersWithoutMergedUsers.containsKey(user.getVideoUserID())) {
                        usersWithoutMergedUsers.remove(user.getVideoUserID());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    /**
     * Get the pairing code
     * @return the pairing code
     */
    public String getPairingCode() {
        return pairingCode;
    }

    /**
     * Set the pairing code
     * @param newPairingCode new pairing code
     */
    public final void setPairingCode(String newPairingCode) {
        pairingCode = newPairingCode;
        Log.d(TAG, "Set pairing code           : " + pairingCode);
    }

    public final List<CountryObject> getListCountryCodes() {
        // phoneNumberDDI must be loaded before the first call. Countries unknown to CountryCodes
        // are left out. The list is cached until cleanInstance clears it.
        if (countriesList == null) {
            countriesList = new ArrayList<>();

            for (int i = 0, size = phoneNumberDDI.size(); i < size; i++) {
                CountryObject co = CountryCodes.getByCode(phoneNumberDDI.get(i).getCountryCode());

                if (null != co && !countriesList.contains(co)) {
                    countriesList.add(co);
                }
            }
        }

        return countriesList;
    }

    /**
     * Show the progress dialog
     *
     * @param messageId message id
     */
    public void showProgressDialog(Context context, final int messageId, final int typeOfDialog, final DialogInterface.OnCancelListener callbackCancel) {
        if (context != null) {
            String message = context.getString(messageId);
            showProgressDialog(context, message, typeOfDialog, callbackCancel);
        }
    }

    public void showProgressDialog(Context context, final String messageId, final int typeOfDialog, final DialogInterface.OnCancelListener callbackCancel) {

    }

    public void hideProgressDialog(final int idDialog) {

    }

    /**
     * Get the list of countries of the DDI phone numbers
     *
     * @return the list of countries for the DDI phone numbers
     */
    public final List<CountryObject> getListCountryCodesForDialIn() {

        // Uses its own cache, separate from getListCountryCodes. Unknown country codes get a
        // CountryObject built from the DDI entry. containsTable keeps one entry per country code
        // even when two objects do not compare equal.
        if (countriesListForDialIn == null) {
            countriesListForDialIn = new ArrayList<>();
            List<String> containsTable = new ArrayList<>();

            for (int i = 0, size = phoneNumberDDI.size(); i < size; i++) {
                DDIPhoneNumber ddiNum = phoneNumberDDI.get(i);
                CountryObject co = CountryCodes.getByCode(ddiNum.getCountryCode());

                if (null == co) {
                    co = new CountryObject(ddiNum.getCountry(), "", "", ddiNum.getCountryCode());
                }

                if (!countriesListForDialIn.contains(co) && !containsTable.contains(co.getCountryCode())) {
                    countriesListForDialIn.add(co);
                    containsTable.add(co.getCountryCode());
                }
            }
        }

        return countriesListForDialIn;
    }

    /**
     * Get the list of phone numbers for the ddi
     * @param context context
     * @return list of available ddi numbers
     */
    public final List<DDIPhoneNumber> getDDIPhoneNumberList(Context context) {
        return getDDIPhoneNumberList(context, null);
    }

    public final List<DDIPhoneNumber> getDDIPhoneNumberList(Context context, final Utils.Callback callback) {
        // First call while the list is unloaded: it starts an async fetch and returns null. The
        // callback runs only after the list is stored. On failure the callback hears of it and the
        // list stays null, so the next call fetches again.
        if (phoneNumberDDI == null) {
            // The same dialog id is given to the show and hide calls so the matching dialog is
            // closed.
            showProgressDialog(context, R.string.wait_for_ddi_phone_number, DDI_PHONE_NUMBER_DIALOG, null);

            MWPController.getInstance().getDDIPhoneNumberList(context, new Utils.Callback() {

                @Override
                public void execute(Object object) {
                    setDDIPhoneNumberList((List<DDIPhoneNumber>) object);
                    hideProgressDialog(DDI_PHONE_NUMBER_DIALOG);

                    if (callback != null) {
                        callback.execute(null);
                    }

                }

                @Override
                public void failed(Object object, Throwable e) {
                    hideProgressDialog(DDI_PHONE_NUMBER_DIALOG);
                    if (callback != null) {
                        callback.failed(object, e);
                    }
                }
            });
        } else {
            // Once the list is loaded, the callback runs synchronously before the deduplicated
            // list is returned.
            if (callback != null) {
                callback.execute(null);
            }
            return getDDIPhoneNumberUnique();
        }

        return null;
    }

    /**
     * Build the list of ddi numbers, keeping one number per country code
     *
     * @return the ddi numbers with a unique country code
     */
    private List<DDIPhoneNumber> getDDIPhoneNumberUnique() {
        // Keeps the first number per country code, in list order. Example: FR a, GB b, FR c gives
        // FR a, GB b.
        List<DDIPhoneNumber> uniqueDdiNumber = new ArrayList<>();
        List<String> containsTable = new ArrayList<>();

        for (int i = 0, isize = phoneNumberDDI.size(); i < isize; i++) {
            DDIPhoneNumber ddiNum = phoneNumberDDI.get(i);
            if (!containsTable.contains(ddiNum.getCountryCode())) {
                uniqueDdiNumber.add(ddiNum);
                containsTable.add(ddiNum.getCountryCode());
            }
        }

        containsTable.clear();

        return uniqueDdiNumber;
    }

    /**
     * Set the ddi phone number
     *
     * @param newPhoneNumberDDI the DDI phone number to set
     */
    public final void setDDIPhoneNumberList(List<DDIPhoneNumber> newPhoneNumberDDI) {

        // The list is stored by reference, so cleanInstance later clears the caller's list object
        // as well.
        phoneNumberDDI = newPhoneNumberDDI;

        // use the country code of the first displayed number
        if (phoneNumberDDI != null) {
            // If no number is displayed, or the list is null, mCountryCode keeps its previous
            // value.
            for (DDIPhoneNumber ddiPhoneNumber : phoneNumberDDI) {
                if (ddiPhoneNumber.getDisplayed()) {
                    mCountryCode = ddiPhoneNumber.getCountryCode();
                    break;
                }
            }
        }

    }

    /**
     * Return the list of the ddi number for a country code
     *
     * @param countryCodeIso country code
     * @return the list of ddi number available for the country code
     */
    public final List<DDIPhoneNumber> getDDIPhoneNumberFromCountryCode(final String countryCodeIso) {
        // Returns null when the numbers are not loaded or the code is null, and an empty list when
        // no number matches.
        List<DDIPhoneNumber> returnValue = null;

        if (phoneNumberDDI != null && countryCodeIso != null) {
            returnValue = new ArrayList<>();

            for (DDIPhoneNumber ddi : phoneNumberDDI) {
                if (countryCodeIso.equals(ddi.getCountryCode())) {
                    returnValue.add(ddi);
                }
            }
        }

        return returnValue;
    }

    /**
     * Clean the actual conference Instance
     */
    public void cleanInstance() {
        synchronized (usersToken) {
            myWebUserID = "";
            myUserName = "";
            lockState = false;
            muteState = false;
            holdState = false;
            pairingCode = "";

            // The maps are set to null, not just emptied. Afterwards getUserById and getMyWebUser
            // return null, and isWaitingForModerator returns true. mergedUsersVideo,
            // attendeesToDisplay, mIsConnected, recording state, title and header are kept.
            if (users != null) {
                users.clear();
                users = null;
            }

            if (mergedUsersAudio != null) {
                mergedUsersAudio.clear();
                mergedUsersAudio = null;
            }

            if (usersWithoutMergedUsers != null) {
                usersWithoutMergedUsers.clear();
                usersWithoutMergedUsers = null;
            }

            if (countriesList != null) {
                countriesList.clear();
                countriesList = null;
            }

            if (countriesListForDialIn != null) {
                countriesListForDialIn.clear();
                countriesListForDialIn = null;
            }

            // With phoneNumberDDI null, the next getDDIPhoneNumberList call fetches the numbers
            // again.
            if (phoneNumberDDI != null) {
                phoneNumberDDI.clear();
                phoneNumberDDI = null;
            }
        }
    }

    public boolean needProximitySensor() {
        // True only when there is no audio user of mine but there is a video user.
        return ((getMyAudioUser() == null) ? (getMyVideoUser() != null) : false);
    }

    public SortedList<Attendee> getAttendeesToDisplay() {
        return attendeesToDisplay;
    }

    public int getAttendeesToDisplayCount() {
        synchronized (attendeesToken) {
        }
        return 0;
    }

    public void setSelfAttendee(Attendee a) {
        mSelfAttendee = a;
    }

    // Returns true when no user in either map is a moderator, including when both maps are empty
    // or null.
    public boolean isWaitingForModerator() {
        synchronized (usersToken) {
            if (users != null) {
                for (VisionUser u : users.values()) {
                    if (u.isModerator()) {
                        return false;
                    }
                }
            }
            if (usersWithoutMergedUsers != null) {
                for (VisionUser u : usersWithoutMergedUsers.values()) {
                    if (u.isModerator()) {
                        return false;
                    }
                }
            }
            return true;
        }
    }
}
