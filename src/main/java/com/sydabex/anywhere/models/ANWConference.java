/*
 * Holds the live state of one meeting: the users and attendees, the pairing of web users with
 * their audio users, chats, slide folders with thumbnails and annotations, the queue of app-share
 * frames, cursor moves, dial-in numbers and the meeting's rights and flags. Server parsers and
 * controllers call the setters and add methods, and the activities read the state back through the
 * getters and through updateNavigationMenu and updateActionbarMenu. Each collection is guarded by
 * its own string token used as a monitor. App-share data is only accepted after a key frame. A
 * user pairing flows from addUserById through mergeUser and is undone by removeUser.
 */
package com.sydabex.anywhere.models;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.util.SortedList;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.sydabex.anywhere.AttendeeSortedListCallback;
import com.sydabex.anywhere.R;
import com.sydabex.anywhere.activities.ANWProgressDialog;
import com.sydabex.anywhere.controllers.ANWCallbackEvent;
import com.sydabex.anywhere.controllers.ANWConferenceController;
import com.sydabex.anywhere.controllers.ANWController;
import com.sydabex.anywhere.controllers.ANWOldAppShareController;
import com.sydabex.anywhere.controllers.ANWParserCommunication;
import com.sydabex.anywhere.controllers.ANWStreamingController;
import com.sydabex.anywhere.controllers.ANWViewManager;
import com.sydabex.anywhere.controllers.ImageController;
import com.sydabex.anywhere.models.AppShare.CacheCursor;
import com.sydabex.anywhere.service.ANWMainServiceCallback;
import com.sydabex.anywhere.service.MainServiceController;
import com.sydabex.anywhere.util.ANWRightUtil;
import com.sydabex.anywhere.util.ANWUtil;
import com.sydabex.common.controllers.MWPController;
import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.models.Countries.CountryCodes;
import com.sydabex.common.models.Countries.CountryObject;
import com.sydabex.common.models.DDIPhoneNumber.DDIPhoneNumber;
import com.sydabex.common.models.RSPConferenceRights;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.tools.network.CommonUrlRequests;
import com.sydabex.common.tools.network.HttpResponseHandler;
import com.sydabex.common.util.ANWDebug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;


public class ANWConference {

    private static final String TAG = "Conference";
    /**
     * These token strings and slideFoldersLock serve only as monitors: usersToken guards users,
     * usersWithoutMergedUsers, mergedUsersAudio and mAttendees, and attendeesToken guards
     * attendeesToDisplay. The others guard the slide, chat, recording, annotation and cursor
     * fields they are named after.
     */
    protected final String usersToken = "usersToken";
    protected final String attendeesToken = "attendeesToken";
    /**
     * This is only half of isConnected, which also needs the streaming controller to report a
     * connection.
     */
    protected boolean mIsConnected = false;
    protected List<CountryObject> countriesList = null;
    /**
     * Set by setDDIPhoneNumberList to the country code of the first number flagged as displayed.
     * It keeps its old value when no number is flagged.
     */
    private String mCountryCode = null;
    /**
     * Null until the dial-in list arrives. While it is null, getDDIPhoneNumberList starts a
     * download instead of answering.
     */
    protected List<DDIPhoneNumber> phoneNumberDDI = null;
    private final String slideIdToken = "slideIdToken";
    private final String slideToken = "slideToken";
    private final String chatsToken = "chatsToken";
    private final String recordingToken = "recordingToken";
    private final String slideFoldersLock = "slideFoldersLock";
    private final String annotationsToken = "annotationsToken";
    private final String cursorMovementsToken = "cursorMovementsToken";
    private ANWMeetingRights meetingRights;
    private String meetingID;
    private String welcomePageMeetingID;
    private boolean isSharingicon = false;
    private boolean isVideoicon = false;
    private boolean unreadMessage = false;
    private boolean hasToShowRecording = true;
    private boolean audioConsoleRight = false;
    private boolean webConferenceRight = false;
    protected String meetingTitle;
    private String pairingCode;
    private String mReconnectionString;
    protected String myWebUserID;
    protected String myUserName;
    private boolean muteState;
    private boolean holdState;
    private boolean lockState;
    private boolean mRecordingState;
    private boolean dialoutDisable;
    private boolean viewParticipantList;
    private boolean viewContent;
    private boolean viewThumbnails;
    private boolean isParticipantVideoShare;
    private int viewingRights;
    private boolean userAudioMode;
    private int recordingState;
    private int recordingType;
    /**
     * Every known user keyed by user id, web and audio alike. An audio-only user can have a user
     * id equal to its own audio id, and the lookups below use that to tell the two kinds apart.
     */
    protected HashMap<String, User> users;
    /**
     * Same users as users, except that mergeUser drops a web user once it is paired. removeUser
     * puts that web user back when its audio partner leaves.
     */
    protected HashMap<String, User> usersWithoutMergedUsers;
    /**
     * Maps a web user id to the audio user id it is paired with. amIPaired,
     * getWebUserIdWithAudioId and removeUser read it.
     */
    protected HashMap<String, String> mergedUsersAudio;
    /**
     * Participant list handed out by getParticipantsList. mergeUser removes a paired audio user
     * from it, so a paired person shows once.
     */
    protected List<ANWUser> mAttendees;
    /**
     * Set through setSelfAttendee. mergeUser uses it when the local web id has no display entry of
     * its own.
     */
    protected Attendee mSelfAttendee;
    /**
     * Display list sorted by AttendeeSortedListCallback. An entry can carry a web, an audio and a
     * video id at once after merging.
     */
    protected SortedList<Attendee> attendeesToDisplay;

    private List<ANWFolder> slideFolders;
    private String currentSlideID;
    private ImageController.BitmapWithKey currentSlide;
    /**
     * Annotations keyed by slide content id. The list for the current slide is found with
     * currentSlideID.
     */
    private HashMap<String, List<ANWAnnotation>> annotations;
    /**
     * App-share frames in arrival order. The consumer peeks and polls from the head, and a key
     * frame always starts a new run.
     */
    private ConcurrentLinkedQueue<ANWAppShareData> appShareData;
    /**
     * Becomes true with the first key frame. Until then, addAppShareData refuses every non-key
     * frame.
     */
    private boolean appShareHasKeyFrame;
    private List<ANWCursorMovement> cursorMovements;
    /**
     * Chats in insertion order, keyed "" for the public chat, by user id for private chats, and
     * "<id>_-1" or "<id>_-2" for moderator or presenter chats (see getChat).
     */
    private LinkedHashMap<String, ANWChat> chats;
    /**
     * User id to last known user name. Chat screens can still name a sender after that user has
     * left.
     */
    private LinkedHashMap<String, String> UserInfo;
    private ANWChatRights meetingChatRights;
    private List<ANWContentBank> contentBankFiles;

    {



        // The instance initializer runs before the empty constructor body and sets up every
        // collection, so a new conference is usable at once.
        myWebUserID = "";
        lockState = false;
        muteState = false;
        holdState = false;
        mRecordingState = false;
        dialoutDisable = false;
        viewingRights = 0;
        isParticipantVideoShare = false;
        meetingID = "";
        welcomePageMeetingID = "";
        meetingChatRights = new ANWChatRights();


        synchronized (slideFoldersLock) {
            slideFolders = new ArrayList<ANWFolder>();
        }

        synchronized (annotationsToken) {
            annotations = new HashMap<String, List<ANWAnnotation>>();
        }

        appShareData = new ConcurrentLinkedQueue<ANWAppShareData>();
        appShareHasKeyFrame = false;
        cursorMovements = new ArrayList<ANWCursorMovement>();

        synchronized (chatsToken) {
            chats = new LinkedHashMap<String, ANWChat>();
            // The public chat under key "" exists from the start, so addChatMessage never has to
            // create it for a non-private message.
            chats.put("", new ANWChat("", null, null, false, false, false));
        }

        UserInfo = new LinkedHashMap<String, String>();

        synchronized (usersToken) {
            users = new HashMap<String, User>();
            usersWithoutMergedUsers = new HashMap<String, User>();
            mergedUsersAudio = new HashMap<String, String>();
            // The null checks keep a list that a subclass may already have filled. The other user
            // maps are always replaced.
            if (mAttendees == null) {
                mAttendees = new ArrayList<ANWUser>();
            }
            mSelfAttendee = null;
            if (attendeesToDisplay == null) {
                attendeesToDisplay = new SortedList<Attendee>(Attendee.class, new AttendeeSortedListCallback());
            }
        }


    }

    /**
     * All setup happens in the instance initializer above.
     */
    public ANWConference() {
    }

    public void setReconnectionString(String reconnectionString) {
        this.mReconnectionString = reconnectionString;
    }

    public String getReconnectionString() {
        return mReconnectionString;
    }

    public final String getMyWebUserId() {
        return myWebUserID;
    }

    public final void setMyWebUserId(String myUserId) {
        this.myWebUserID = myUserId;
    }

    /**
     * Looks the local web user up in users by myWebUserID. It returns null before the id is set or
     * after cleanInstance has nulled the map.
     */
    public final User getMyWebUser() {
        User user = null;
        String userID = getMyWebUserId();
        if ((users != null) && (userID != null)) {
            user = users.get(userID);
        }
        return user;
    }

    public final String getMyAudioUserId() {
        String user_id = null;
        User localUser = getMyWebUser();
        if (localUser != null) {
            user_id = localUser.getAudioUserID();
        }
        return user_id;
    }

    /**
     * Follows the local web user to its audio id, then looks that id up as a user key. It is null
     * when the local user has no audio id.
     */
    public final User getMyAudioUser() {
        User user = null;
        String user_id = getMyAudioUserId();
        if (user_id != null) {
            user = getUserById(user_id);
        }
        return user;
    }


    /**
     * Uses getWebUserWithId, so an audio id also resolves to the web user paired with it before
     * isMe is asked.
     */
    public boolean isMe(String theUserId) {
        boolean hasRights = false;
        User user = getWebUserWithId(theUserId);
        if (user != null) hasRights = user.isMe();
        return hasRights;
    }



    public String getMyUserName() {
        return myUserName;
    }

    public void setMyUserName(String userName) {
        this.myUserName = userName;
    }

    /**
     * Both the conference flag and the streaming controller must report a connection; either one
     * false gives false.
     */
    public boolean isConnected() {
        if (mIsConnected == true && ANWStreamingController.getInstance().isConnected())
            return true;
        else
            return false;
    }

    public void setIsConnected(boolean isConnected) {
        this.mIsConnected = isConnected;
    }

    /**
     * Audio counts as active when the local web user has either an audio user id or a phone
     * number. A missing local user gives false.
     */
    public boolean isAudioActivated() {
        boolean retour = false;
        User localUser = getMyWebUser();
        if (localUser != null && (!ANWUtil.isEmpty(localUser.getAudioUserID()) || (!ANWUtil.isEmpty(localUser.getPhone())))) {
            retour = true;
        }
        return retour;
    }

    /**
     * Factory used by addUserById. A subclass can override it to create its own User type, and
     * only ANWUser instances enter mAttendees.
     */
    protected User createNewUser(String userId) {
        return new ANWUser(userId);
    }




    public final User getUserById(String theUserId) {
        User user = null;
        if ((users != null) && (theUserId != null)) {
            user = users.get(theUserId);
        }
        return user;
    }


    /**
     * Linear search that matches the given id against the web, video or audio id of each displayed
     * entry. It returns the first match in sorted order, or null.
     */
    public Attendee getAttendee(String UserID) {
        synchronized (attendeesToken) {
            for (int i =0; i< attendeesToDisplay.size(); i++) {
                Attendee attn = attendeesToDisplay.get(i);
                if (!Utils.isEmpty(attn.getWebUserId()) && attn.getWebUserId().equals(UserID) || !Utils.isEmpty(attn.getVideoUserId()) && attn.getVideoUserId().equals(UserID) || !Utils.isEmpty(attn.getAudioUserId()) && attn.getAudioUserId().equals(UserID))
                return attn;
            }
            return null;
        }
    }

    /**
     * Registers a user in users, usersWithoutMergedUsers and, for an ANWUser, in mAttendees, all
     * under usersToken. withUsersList returns true in this class, so here the maps are always
     * filled. Exceptions are logged, and the new user is returned anyway.
     */
    public final User addUserById(String theUserId) {
        ANWDebug.log(TAG, "User creation: " + theUserId);
        User retour = createNewUser(theUserId);
        if (withUsersList()) {
            try {
                synchronized (usersToken) {
                    // For an id already present, the maps replace the old user, but mAttendees
                    // gains a second entry.
                    users.put(retour.getUserID(), retour);
                    if (retour instanceof ANWUser) {
                        ANWDebug.log(TAG, "Inserting new user: " + theUserId);
                        mAttendees.add((ANWUser) retour);
                    }
                    usersWithoutMergedUsers.put(retour.getUserID(), retour);
                }
            } catch (Exception e) {
                ANWDebug.log(TAG, e);
            }

        }
        return retour;
    }


    /**
     * Adds a display entry carrying only the one id named by idType. An unknown type adds an entry
     * with no id set.
     */
    public final void addUserById(String theUserId, ANWConferenceController.AttendeeIdType idType) {
        Attendee attn = new Attendee();
        switch (idType) {
            case WEB:
                attn.setWebUserId(theUserId);
                break;
            case AUDIO:
                attn.setAudioUserId(theUserId);
                break;
            case VIDEO:
                attn.setVideoUserId(theUserId);
                break;
            default:
                break;
        }
        attendeesToDisplay.add(attn);
    }

    /**
     * Drops the user from every user map and list and from the display list. When the id was an
     * audio user paired to a web user, that web user is unpaired first, so it reappears as a
     * separate attendee.
     */
    public void removeUser(String theUserId) {
        try {
            synchronized (usersToken) {


                if (users != null && users.containsKey(theUserId)) {
                    users.remove(theUserId);
                }
                if (usersWithoutMergedUsers != null && usersWithoutMergedUsers.containsKey(theUserId)) {
                    usersWithoutMergedUsers.remove(theUserId);
                }
                if (mergedUsersAudio != null && mergedUsersAudio.containsKey(theUserId)) {
                    mergedUsersAudio.remove(theUserId);
                }
                // The map is keyed by web id, so an audio id is only found among the values, and
                // the loop hunts for its key.
                if (mergedUsersAudio.containsValue(theUserId)) {
                    Iterator it = mergedUsersAudio.keySet().iterator();
                    String key = "";
                    while (it.hasNext()) {
                        key = (String) it.next();
                        User user;
                        String currentAudioUserId = mergedUsersAudio.get(key);
                        if (currentAudioUserId.equals(theUserId)) {
                            user = users.get(key);
                            user.setAudioUserID("");
                            user.setIsPaired(false);
                            // The entry is removed while the key set is being iterated. The break
                            // right after it stops the iterator from touching the changed map
                            // again.
                            mergedUsersAudio.remove(key);
                            usersWithoutMergedUsers.put(key, user);
                            // findAttendee keeps the web user from being listed twice when it is
                            // already in mAttendees.
                            if ((user instanceof ANWUser) && (findAttendee(key) == null)) {
                                ANWDebug.log(TAG, "Adding user " + theUserId);
                                mAttendees.add((ANWUser) user);
                            }
                            break;
                        }
                    }
                }
                // This runs after the unpairing above. The unpaired web user's audio id is now "",
                // so findAttendee can no longer match it through that id.
                if (mAttendees != null) {
                    ANWUser existingUser = findAttendee(theUserId);
                    if (existingUser != null) {
                        mAttendees.remove(existingUser);
                    }
                }
            }
            // The display list is cleaned under its own lock. getAttendee takes the same monitor
            // again, which Java monitors allow.
            synchronized (attendeesToken) {
                if (attendeesToDisplay != null) {
                    Attendee attn = getAttendee(theUserId);
                    if (attn != null) {
                        attendeesToDisplay.remove(attn);
                    }
                }
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    public void removeAttendee(Attendee attn) {
        synchronized (attendeesToken) {
            attendeesToDisplay.remove(attn);
        }
    }

    /**
     * Returns the first attendee whose user id, or else whose audio id, equals the argument. It
     * does not lock, so callers here hold usersToken.
     */
    public ANWUser findAttendee(String theUserId) {

        ANWUser attendee;
        for (int i = 0; i < mAttendees.size(); i++) {
            attendee = mAttendees.get(i);
            if (attendee.getUserID().equals(theUserId)) {
                return attendee;
            } else if ((attendee.getAudioUserID() != null) && (attendee.getAudioUserID().equals(theUserId))) {
                return attendee;
            }
        }
        return null;
    }

    /**
     * Checks only the users keys, unlike findAttendee, which also matches audio ids.
     */
    public final boolean userExists(String userId) {
        return (users.get(userId) != null);
    }

    /**
     * Scans all users for the given audio id. A user whose own id differs from that audio id (a
     * paired web user) wins at once. An audio-only user, whose id equals its audio id, is kept
     * only as a fallback while the scan goes on. Example: web "w1" paired with "a1" and audio user
     * "a1" both match "a1", and "w1" is returned. An empty id or an exception gives null.
     */
    public User getUserWithAudioID(String audioId) {
        try {
            if (ANWUtil.isEmpty(audioId)) {
                return null;
            }
            User retour = null;
            Iterator iter = users.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, User> mEntry = (Map.Entry<String, User>) iter.next();
                User user = mEntry.getValue();
                if (user == null || user.getAudioUserID() == null) {
                    continue;
                }
                if (user.getAudioUserID().equals(audioId)) {
                    if (!user.getUserID().equals(user.getAudioUserID())) {
                        retour = user;
                        break;
                    } else {
                        retour = user;
                    }
                }
            }
            return retour;
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
            return null;
        }
    }

    /**
     * Resolves a web id or an audio id to the web-side user. A user whose id matches and is not
     * its own audio id returns at once. A user whose audio id matches returns at once if it is a
     * paired web user, and otherwise stays as a fallback. So for "a1", a web user paired to "a1"
     * beats the bare audio user "a1".
     */
    public User getWebUserWithId(String userId) {
        try {
            if (ANWUtil.isEmpty(userId) || users==null) {
                return null;
            }
            User retour = null;
            Iterator iter = users.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, User> mEntry = (Map.Entry<String, User>) iter.next();
                User user = mEntry.getValue();
                if (user == null) {
                    continue;
                }
                if (user.getUserID().equals(userId) && !user.getUserID().equals(user.getAudioUserID())) {
                    retour = user;
                    break;
                } else if ((user.getAudioUserID() != null && user.getAudioUserID().equals(userId))) {
                    if (user.getUserID().equals(user.getAudioUserID())) {
                        retour = user;
                    } else {
                        retour = user;
                        break;
                    }
                }
            }
            return retour;
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
            return null;
        }
    }

    /**
     * The values are copied under usersToken and scanned outside the lock. It is true as soon as
     * any user has an audio id or a phone number.
     */
    public final boolean audioUsersConnected() {
        try {
            List localValuesCopy;
            synchronized (usersToken) {
                localValuesCopy = new ArrayList(this.users.values());
            }
            for (int i = localValuesCopy.size() - 1; i >= 0; i--) {
                User localUser = (User) localValuesCopy.get(i);
                if ((!ANWUtil.isEmpty(localUser.getAudioUserID()) || (!ANWUtil.isEmpty(localUser.getPhone())))) {
                    return true;
                }
            }
        } catch (Exception localException) {
            localException.printStackTrace();
        }
        return false;
    }

    public final String getMeetingTitle() {
        return meetingTitle;
    }

    public final void setMeetingTitle(String theMeetingTitle) {
        this.meetingTitle = theMeetingTitle;
        ANWDebug.log(TAG, "Set meeting title : " + this.meetingTitle);
    }



    public final String getCountryCode() {
        return mCountryCode;
    }



    public void setAudioMuted(boolean theMuteState) {
        this.muteState = theMuteState;
        ANWDebug.log(TAG, "Set Mute State             : " + this.muteState);
    }


    public boolean isMuteState() {
        return muteState;
    }


    public void setAudioOnHold(boolean theHoldState) {
        this.holdState = theHoldState;
        ANWDebug.log(TAG, "Set Hold State             : " + this.holdState);
    }


    public boolean isHoldState() {
        return holdState;
    }


    public final void setAudioLocked(boolean theLockState) {
        this.lockState = theLockState;
        ANWDebug.log(TAG, "Set audio locked           : " + this.lockState);
    }


    public boolean isLockState() {
        return lockState;
    }


    public boolean isRecordingState() {
        return mRecordingState;
    }


    /**
     * Only a real change is stored, logged and raised as CONFERENCE_RECORDING_UPDATED with "value"
     * and "now" in the bundle, so repeated equal calls send no events.
     */
    public void setRecordingState(boolean mRecordingState) {
        if (this.mRecordingState != mRecordingState) {
            this.mRecordingState = mRecordingState;
            ANWDebug.log(TAG, "Set Recording State             : " + this.mRecordingState);
            Bundle bundle = new Bundle();
            bundle.putSerializable("value", mRecordingState);
            bundle.putSerializable("now", true);
            MainServiceController.getInstance().getServiceInstance().raiseEvent(ANWMainServiceCallback.CONFERENCE_RECORDING_UPDATED, bundle);
        }
    }


    /**
     * Pairs a web user with an audio user. The audio entry takes the web user's name and role, the
     * web user takes the audio id and the paired flag, and the display entries are merged. Any
     * exception, such as from an unknown web id, is logged and ends the merge early.
     */
    public void mergeUser(String theWebUserId, String theAudioUserId) {
        try {
            ANWDebug.log(TAG, "XXX Merge user " + theWebUserId + " with " + theAudioUserId);
            User localWebUser = users.get(theWebUserId);
            User localAudioUser = users.get(theAudioUserId);
            if (localAudioUser == null) {
                ANWDebug.log(TAG, "XXX Merged user doesn't exist :" + theAudioUserId);
            }
            // The name and role are copied even when the second check below fails, so an audio
            // entry shows the web identity in either case.
            if (localAudioUser != null) {
                localAudioUser.setUserName(localWebUser.getUserName());
                localAudioUser.setUserRole(localWebUser.getUserRole());
            }
            // Only an entry whose audio id equals its key is treated as the audio user to pair.
            // The mapping is then recorded and the audio user leaves mAttendees so it is not
            // listed twice.
            if (localAudioUser != null && theAudioUserId.equals(localAudioUser.getAudioUserID())) {
                String audioUserID = localAudioUser.getAudioUserID();
                localWebUser.setAudioUserID(audioUserID);
                localWebUser.setIsPaired(true);
                synchronized (usersToken) {
                    mergedUsersAudio.put(theWebUserId, audioUserID);
                    ANWUser audioUser = (ANWUser) getUserById(audioUserID);
                    if (audioUser != null) {
                        mAttendees.remove(audioUser);
                    }
                }
            }

            // When both display entries exist, the web entry absorbs the audio one and the audio
            // entry is dropped. When only the local user's own entry is involved, the audio entry
            // is just removed.
            Attendee webAttendee = getAttendee(theWebUserId);
            Attendee audioAttendee = getAttendee(theAudioUserId);
            Attendee attendeeToDelete;

            if (audioAttendee != null && webAttendee != null) {
                webAttendee.merge(audioAttendee);
                attendeeToDelete = audioAttendee;
                synchronized (attendeesToken) {
                    attendeesToDisplay.remove(attendeeToDelete);
                }
            } else if (mSelfAttendee != null && mSelfAttendee.getMainId().equals(theWebUserId)) {
                attendeeToDelete = getAttendee(theAudioUserId);
                if (attendeeToDelete != null) {
                    removeAttendee(attendeeToDelete);
                }
            }

            // This runs whether or not pairing happened above, so the web user leaves
            // usersWithoutMergedUsers in either case.
            synchronized (usersToken) {
                usersWithoutMergedUsers.remove(theWebUserId);
            }

        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }





    public final void setWebConferenceRight(boolean theRight) {
        this.webConferenceRight = theRight;
        ANWDebug.log(TAG, "Set Web Conference Right : " + this.webConferenceRight);
    }

    public final void setAudioConsoleRight(boolean theRight) {

        this.audioConsoleRight = theRight;
        ANWDebug.log(TAG, "Set Audio Console Right    : " + this.audioConsoleRight);
    }

    public void setDialoutDisable(boolean theDS) {
        this.dialoutDisable = theDS;
        ANWDebug.log(TAG, "Set dialout disable        : " + this.dialoutDisable);
    }

    public final boolean dialoutIsDisabled() {
        return dialoutDisable;
    }

    public String getPairingCode() {
        return pairingCode;
    }

    public final void setPairingCode(String pairingCode2) {
        this.pairingCode = pairingCode2;
        ANWDebug.log(TAG, "Set pairing code           : " + this.pairingCode);
    }


    /**
     * Builds, once, one CountryObject per distinct country code in phoneNumberDDI, skipping codes
     * CountryCodes does not know. It needs phoneNumberDDI to be set. The cache lives in
     * countriesList, and cleanInstance resets it.
     */
    public final List<CountryObject> getListCountryCodes() {
        if (countriesList == null) {
            countriesList = new ArrayList<CountryObject>();
            for (int i = 0, length = phoneNumberDDI.size(); i < length; i++) {
                CountryObject countryObject = CountryCodes.getByCode(phoneNumberDDI.get(i).getCountryCode());
                if (countryObject != null && !countriesList.contains(countryObject)) {
                    countriesList.add(countryObject);
                }
            }
        }
        return countriesList;
    }

    public final List<DDIPhoneNumber> getDDIPhoneNumberList(Context context) {
        return getDDIPhoneNumberList(context,null);
    }

    /**
     * Like getListCountryCodes, but an unknown code still gets an entry made from the number's own
     * country name, and duplicates are weeded out by code string as well as by equals. It uses the
     * same countriesList cache.
     */
    public final List<CountryObject> getListCountryCodesForDialIn() {
        if (countriesList == null) {
            countriesList = new ArrayList<CountryObject>();
            List<String> countries = new ArrayList<>();
            for (int i = 0, length = phoneNumberDDI.size(); i < length; i++) {
                DDIPhoneNumber dialPhone = phoneNumberDDI.get(i);
                CountryObject countryObject = CountryCodes.getByCode(dialPhone.getCountryCode());
                if (countryObject == null) {
                    countryObject = new CountryObject(dialPhone.getCountry(), "", "", dialPhone.getCountryCode());
                }
                if (!countriesList.contains(countryObject) && !countries.contains(countryObject.getCountryCode())) {
                    countriesList.add(countryObject);
                    countries.add(countryObject.getCountryCode());
                }
            }
        }
        return countriesList;
    }

    /**
     * When no list is loaded yet, it shows progress dialog 6, starts the download and returns null
     * at once. The callback runs after setDDIPhoneNumberList has stored the result. On failure,
     * only the dialog is hidden and the callback is not run.
     */
    public final List<DDIPhoneNumber> getDDIPhoneNumberList(Context context, final Utils.Callback callback) {
        if (phoneNumberDDI == null) {
            showProgressDialog(context, R.string.wait_for_ddi_phone_number, 6, null);
            MWPController.getInstance().getDDIPhoneNumberList(context, new Utils.Callback() {
                @Override
                public void execute(Object data) {
                    setDDIPhoneNumberList((List<DDIPhoneNumber>) data);
                    hideProgressDialog(6);
                    if(callback != null) {
                        callback.execute(null);
                    }
                }

                @Override
                public void failed(Object data, Throwable exception) {
                    hideProgressDialog(6);
                }
            });
        } else {
            // With a loaded list, the callback runs before the return, and the caller receives one
            // number per country code.
            if(callback != null) {
                callback.execute(null);
            }
            return getDDIPhoneNumberUnique();
        }
        return null;
    }

    public final void setIsOTMCapable(Context context) {
        setIsOTMCapable(context, null);
    }

    /**
     * Stores the server's answer in the shared settings. The callback runs on success and on
     * failure alike, so a waiting caller always goes on.
     */
    public final void setIsOTMCapable(Context context, final Utils.Callback callback) {
            MWPController.getInstance().isOTMCapable(context, new Utils.Callback() {
                @Override
                public void execute(Object data) {
                    SettingsController.getInstance().settings.isOTMCapable = (Boolean) data;
                    if(callback != null) {
                        callback.execute(null);
                    }
                }

                @Override
                public void failed(Object data, Throwable exception) {
                    Log.e(TAG, "Error setting IsOTMCapable " + exception);
                    if(callback != null) {
                        callback.execute(null);
                    }
                }
            });
    }

    /**
     * Keeps the first number seen for each country code in list order. Example: numbers with codes
     * FR, FR, DE give the first FR number and the DE number.
     */
    private List<DDIPhoneNumber> getDDIPhoneNumberUnique() {
        List<DDIPhoneNumber> retour = new ArrayList<>();
        List<String> countries = new ArrayList<>();
        for (int i = 0, length = phoneNumberDDI.size(); i < length; i++) {
            DDIPhoneNumber dialPhone = phoneNumberDDI.get(i);
            if (!countries.contains(dialPhone.getCountryCode())) {
                retour.add(dialPhone);
                countries.add(dialPhone.getCountryCode());
            }
        }
        countries.clear();
        return retour;
    }

    /**
     * Replaces the list without clearing countriesList, so a list cached from older numbers stays
     * until cleanInstance.
     */
    public final void setDDIPhoneNumberList(List<DDIPhoneNumber> phoneNumberServer) {
        this.phoneNumberDDI = phoneNumberServer;
        if (phoneNumberDDI != null) {
            for (DDIPhoneNumber ddiPhoneNumber : phoneNumberDDI) {
                if (ddiPhoneNumber.getDisplayed()) {
                    mCountryCode = ddiPhoneNumber.getCountryCode();
                    break;
                }
            }
        }
    }

    /**
     * Returns every number whose country code equals the argument, in list order. It returns an
     * empty list for no match, and null when the list or the code is null.
     */
    public final List<DDIPhoneNumber> getDDIPhoneNumberFromCountryCode(String theCountryCode) {
        if (phoneNumberDDI == null || theCountryCode == null) {
            return null;
        }
        List<DDIPhoneNumber> retour = new ArrayList<DDIPhoneNumber>();
        for (DDIPhoneNumber phone : phoneNumberDDI) {
            if (theCountryCode.equals(phone.getCountryCode())) {
                retour.add(phone);
            }
        }
        return retour;
    }


    /**
     * The conference is owned by ANWConferenceController, and every getInstance call returns that
     * controller's current object.
     */
    public static ANWConference getInstance() {
        return ANWConferenceController.getInstance().getConference();
    }

    /**
     * Resets the identity and audio flags and sets the user maps, the attendee list and the
     * dial-in data to null rather than empty. Lookups such as getUserById then return null. Chats,
     * slides, annotations, the display list and app-share data are left as they are.
     */
    public void cleanInstance() {
        synchronized (usersToken) {
            myWebUserID = "";
            myUserName = "";
            lockState = false;
            muteState = false;
            holdState = false;
            pairingCode = "";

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
            if (mAttendees != null) {
                mAttendees.clear();
                mAttendees = null;
            }
            if (countriesList != null) {
                countriesList.clear();
                countriesList = null;
            }
            if (phoneNumberDDI != null) {
                phoneNumberDDI.clear();
                phoneNumberDDI = null;
            }
        }
    }

    /**
     * Resolves the string resource and shows the dialog only when a context is given. The dialog
     * id is later passed to hideProgressDialog.
     */
    public void showProgressDialog(Context context, int resourceId, int dialogId, DialogInterface.OnCancelListener listener) {
        if (context != null) {
            showProgressDialog(context, context.getString(resourceId), dialogId, listener);
        }
    }

    public void showProgressDialog(Context context, String message, int dialogId, DialogInterface.OnCancelListener listener) {
        ANWProgressDialog.getInstance.showProgressDialog(context, message, dialogId, listener);
    }

    /**
     * Despite its name, the argument is the dialog id passed to showProgressDialog, not a string
     * resource. Errors are logged, not thrown.
     */
    public void hideProgressDialog(int resourceId) {
        try {
            ANWProgressDialog.getInstance.hideProgressDialog(resourceId);
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    public SortedList<Attendee> getAttendeesToDisplay() {
        return attendeesToDisplay;
    }

    public int getAttendeesToDisplayCount() {
        synchronized (attendeesToken) {
            return  attendeesToDisplay.size();
        }
    }

    public void setSelfAttendee(Attendee attn) {
        mSelfAttendee = attn;
    }

    public boolean getViewParticipantList() {
        return viewParticipantList;
    }


    public void setParticipantVideoShare(int theIsVideoShare) {
        isParticipantVideoShare = theIsVideoShare != 0;
    }


    public boolean isParticipantVideoShare() {
        return isParticipantVideoShare;
    }

    public ANWMeetingRights getMeetingRights() {
        return meetingRights;
    }

    public void setMeetingRights(ANWMeetingRights meetingRights) {
        this.meetingRights = meetingRights;
    }

    /**
     * Posts with no body to the server's content-bank page. A success is handed to the parser as
     * message type 13, and failures are only logged, so contentBankFiles keeps its old value.
     */
    public final void getContentBank(Context context) {
        try {
            final String url = String.format("https://%1$s/anw_GetContentBankList.aspx", ANWController.getInstance().getUrlServer());
            CommonUrlRequests.getInstance().postAsync(url, (JSONObject)null, new HttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] payload) {
                    try {
                        ANWParserCommunication.parseHttpResponse(13, new String(payload), url);
                    } catch (Exception e) {
                        ANWDebug.log(TAG, e);
                    }
                }

                @Override
                public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] payload) {
                    try {
                        ANWDebug.log(TAG, "Connection failed", ANWDebug.eSeverityType.ERROR);
                    } catch (Exception e) {
                        ANWDebug.log(TAG, e);
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    try {
                        ANWDebug.log(TAG, error);
                    } catch (Exception e) {
                        ANWDebug.log(TAG, e);
                    }
                }

            });

        } catch (Exception e) {
            ANWDebug.log(TAG, e.getMessage(), ANWDebug.eSeverityType.ERROR);
        }
    }

    public List<ANWContentBank> getContentBankFiles() {
        return contentBankFiles;
    }

    public void setContentBankFiles(List<ANWContentBank> contentBankFiles) {
        this.contentBankFiles = contentBankFiles;
    }

    /**
     * The progress dialog (id 12) is shown after the request is queued. The callback hears of the
     * rights once they are read (onFinish), or of a failed request (onFailed).
     */
    public final void initMeetingRights(Context context, final ANWCallbackEvent callback) {
        try {
            final String url = String.format("https://%1$s/anw_Settings.aspx", ANWController.getInstance().getUrlServer());
            CommonUrlRequests.getInstance().getAsync(url, new HttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] payload) {
                    try {
                        // The parser reads the settings response as type 12 before onFinish, so
                        // the rights are in place when the caller is told. A parser exception
                        // turns into onFailed.
                        ANWParserCommunication.parseHttpResponse(12, new String(payload), url);
                        callback.onFinish();
                    } catch (Exception e) {
                        ANWDebug.log(TAG, e);
                        callback.onFailed();
                    }
                }

                @Override
                public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] payload) {
                    callback.onFailed();
                }

                @Override
                public void onFailure(Throwable error) {
                    callback.onFailed();
                }

            });
            // The dialog is shown after the request is queued. Its id, 12, is what a later
            // hideProgressDialog must use.
            showProgressDialog(context, R.string.settings_update, 12, null);

        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }



    public final ANWChatRights getMeetingChatRights() {
        return meetingChatRights;
    }


    /**
     * The bit field is decoded by ANWChatRights. The log lines only report the four flags it
     * yields.
     */
    public void setMeetingChatRights(int rights) {
        meetingChatRights.setChatRights(rights);
        ANWDebug.log(TAG, "Set Chat Rights");
        ANWDebug.log(TAG, "Chat to moderator allowed  : " + meetingChatRights.isChatToModeratorsAllowed());
        ANWDebug.log(TAG, "Chat to presenters allowed : " + meetingChatRights.isChatToPresentersAllowed());
        ANWDebug.log(TAG, "Public chat allowed        : " + meetingChatRights.isPublicChatAllowed());
        ANWDebug.log(TAG, "Private chat allowed       : " + meetingChatRights.isPrivateChatAllowed());
    }

    /**
     * Reverse lookup in mergedUsersAudio: it returns the web id paired with the audio id, or ""
     * when none is paired or on error.
     */
    public final String getWebUserIdWithAudioId(String audioId) {
        try {
            synchronized (usersToken) {
                Iterator iter = mergedUsersAudio.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, String> mEntry = (Map.Entry<String, String>) iter.next();
                    String user = mEntry.getValue();
                    if (user.equals(audioId)) {
                        return mEntry.getKey();
                    }
                }
            }
            return "";
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
            return "";
        }
    }

    public final boolean userIsModerator() {
        User user = getMyWebUser();
        return (user != null && user.isModerator());
    }

    public final boolean userIsPresenter() {
        ANWUser user = (ANWUser) getMyWebUser();
        return (user != null && user.isPresenter());
    }

    public final boolean userIsParticipant() {
        ANWUser user = (ANWUser) getMyWebUser();
        return (user != null && user.isParticipant());
    }

    /**
     * The local user counts as paired when its web id is a key of mergedUsersAudio. It is false
     * after cleanInstance has nulled the map.
     */
    public final boolean amIPaired() {
        try {
            if (mergedUsersAudio != null) {
                return (mergedUsersAudio.containsKey(myWebUserID)) ? true : false;
            } else {
                return false;
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
            return false;
        }
    }

    /**
     * Caches the current name so getUserName can still show it after the user leaves.
     */
    public void addUserNameInUserInfo(String from) {
        ANWUser der = (ANWUser) getUserById(from);
        if (der != null) {
            UserInfo.put(from, der.getUserName());
        }
    }

    /**
     * A present user refreshes the cache and returns its name. A departed user with a cached name
     * gets the chat_user_disconnected format around that name. A user never seen gives null.
     */
    public final String getUserName(String from, Context context) {
        ANWUser der = (ANWUser) getUserById(from);
        if (der == null) {
            if (UserInfo.containsKey(from)) {
                return String.format(context.getString(R.string.chat_user_disconnected), UserInfo.get(from));
            }
            return null;
        } else {
            UserInfo.put(from, der.getUserName());
            return der.getUserName();
        }
    }


    public List<ANWUser> getParticipantsList() {
        try {
            return mAttendees;
        } catch (Exception e) {
            ANWDebug.log(TAG, e.toString(), ANWDebug.eSeverityType.ERROR);
            return null;
        }
    }


    /**
     * Nothing happens unless ANWIPCall already has an instance. The conference reference comes
     * from the settings and conf_num is passed last.
     */
    public void StartVoipCall(String conf_num, String accessCode, String options, String user, String proxyName) {
        if (ANWIPCall.getInstance() != null) {
            SettingsController settingsController = SettingsController.getInstance();
            ANWIPCall.getInstance(true).PlaceCall(accessCode, options, user,
                    settingsController.settings.confRef, conf_num);
        }
    }

    public void disconnectVoipCall() {
        ANWIPCall.getInstance().StopCall();
    }


    public void sendDTMF(String digit) {

        ANWIPCall.getInstance().SendDTMF(digit);
    }

    public int getRecordingType() {
        synchronized (recordingToken) {
            return recordingType;
        }

    }

    public void setRecordingType(int theReType) {
        ANWDebug.log(TAG, "Set dialog_recording type       : " + this.recordingType);
        recordingType = theReType;
    }





    /**
     * Public messages always go to the "" chat. Private ones go to the chat keyed by the message's
     * sender id, or to the recipient id when getChat is given one.
     */
    public final void addChatMessage(ANWMessage message, String sender, String recipient, boolean isPrivate,
                                     boolean isForModerator, boolean isForPresenter) {
        if (!isPrivate)
            getChat("", sender, recipient, isPrivate, false, false).addMessage(message);
        else
            getChat(message.GetUserID(), sender, recipient, isPrivate,
                    isForModerator, isForPresenter).addMessage(message);
    }

    /**
     * Finds or creates the chat for a message and returns null on error. Moderator chats are keyed
     * "<id>_-1" and presenter chats "<id>_-2", and ids "-1" and "-2" route there as well. Example:
     * isForModerator with a recipient "7" who is a moderator collapses to id "-1" and key "-1_-1",
     * while a non-moderator "7" gets key "7_-1".
     */
    public final ANWChat getChat(String userId, String sender, String recipient, boolean isPrivate,
                                 boolean isForModerator, boolean isForPresenter) {
        // The recipient, when present, decides the chat. Otherwise the given user id does.
        String alternateID = (recipient == null) ? userId : recipient;
        try {
            ANWUser user = (ANWUser) getUserById(alternateID);
            ANWChat chat;
            if (isForModerator || alternateID.equals("-1")) {
                // An unknown id also collapses to the group id when users holds exactly one entry.
                if ((user != null && user.isModerator()) || (user == null && users.size() == 1)) {
                    alternateID = "-1";
                }
                chat = chats.get(alternateID + "_-1");
                isForModerator = true;
            } else if (isForPresenter || alternateID.equals("-2")) {
                if ((user != null && user.isPresenter()) || (user == null && users.size() == 1)) {
                    alternateID = "-2";
                }
                chat = chats.get(alternateID + "_-2");
                isForPresenter = true;
            } else {
                chat = chats.get(alternateID);
            }
            // A chat is created only on a miss and stored under the same key form that was just
            // looked up. The check under chatsToken keeps a chat added meanwhile from being
            // replaced.
            if (chat == null) {
                chat = new ANWChat(alternateID, sender, recipient, isPrivate, isForModerator, isForPresenter);
                synchronized (chatsToken) {
                    if (isForModerator) {
                        chats.put(alternateID + "_-1", chat);
                    } else if (isForPresenter) {
                        chats.put(alternateID + "_-2", chat);
                    } else if (!chats.containsKey(alternateID)) {
                        chats.put(alternateID, chat);
                        if (user != null) {
                            UserInfo.put(alternateID, user.getUserName());
                        }
                    }
                }
            }
            return chat;
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
            return null;
        }
    }

    /**
     * Returns a copy of the chats in insertion order, so the public chat comes first. Callers may
     * change the list freely.
     */
    public final List<ANWChat> getChatList() {
        if (chats == null) {
            return new ArrayList<ANWChat>();
        }
        ANWDebug.log(TAG, "Get chat list (Chat size)  : " + chats.size());
        return new ArrayList<ANWChat>(chats.values());
    }

    public final void clearChatMessages() {
        try {
            synchronized (chatsToken) {
                for (ANWChat chat : chats.values()) {
                    chat.clear();
                }
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }


    public final String getCurrentSlideID() {
        synchronized (slideIdToken) {
            return currentSlideID;
        }
    }

    public final void setCurrentSlideID(String currentSlideID) {
        synchronized (slideIdToken) {
            this.currentSlideID = currentSlideID;
        }
    }

    /**
     * A null folder id makes insertFolder create a new folder with no id, so each such thumbnail
     * gets its own folder. A named folder must already exist, or the thumbnail is dropped with a
     * log line.
     */
    public final void addSlideThumbnail(String url, String folderID) {
        try {
            ANWDebug.log(TAG, "Add thumbnail for url      : " + url + " (in folder " + folderID + ")");
            ANWFolder folder;
            if (folderID == null) {
                folder = insertFolder(null, null);
            } else {
                folder = getFolder(folderID);
            }
            if (folder != null) {
                folder.addThumbnail(url, folderID);
            } else {
                ANWDebug.log(TAG, "Folder is null");
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * Sets the bitmap only on the first thumbnail, across all folders, whose url matches.
     */
    public final void updateSlideThumbnail(String url, ImageController.BitmapWithKey image) {
        ANWDebug.log(TAG, "Update thumbnail for url   : " + url);
        for (ANWThumbnail thumbnail : getSlideThumbnailsList()) {
            if (url.equals(thumbnail.getUrl())) {
                thumbnail.setBitmap(image);
                break;
            }
        }
    }

    /**
     * Works on a copy of the folder list. A thumbnail goes when its content id matches. When the
     * id names a folder, every thumbnail in it goes and the folder too. A folder also goes when
     * its only thumbnail is removed. Removed thumbnails lose their bitmap.
     */
    public final void removeSlideThumbnail(String theImageId) {
        try {
            ANWDebug.log(TAG, "Remove thumbnail ContentID : " + theImageId);
            ANWFolder[] folders;
            synchronized (slideFoldersLock) {
                folders = slideFolders.toArray(new ANWFolder[slideFolders.size()]);
            }
            for (ANWFolder folder : folders) {
                List<ANWThumbnail> thumbnails = folder.getThumbnailsList();
                boolean delFolder = false;
                for (ANWThumbnail thumbnail : thumbnails) {
                    if (theImageId.equals(thumbnail.getContentID())
                            || theImageId.equals(folder.getFolderID())) {
                        if (thumbnails.size() == 1 || theImageId.equals(folder.getFolderID())) {
                            delFolder = true;
                        }
                        folder.removeThumbnail(thumbnail);
                        thumbnail.setBitmap(null);
                    }
                }
                if (delFolder) {
                    removeFolder(folder);
                }
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * Only logs the move. The thumbnail order does not change.
     */
    public final void moveSlideThumbnail(String theImageId, int theOldIndex) {
        ANWDebug.log(TAG, "Move thumbnail contentID   : " + theImageId);
    }

    /**
     * Looks at the first thumbnail with that url only. It is false when there is none or its
     * bitmap is still null.
     */
    public final boolean slideThumbnailsBitmapAlreadyDownloaded(String url) {
        boolean retour = false;
        for (ANWThumbnail thumbnail : getSlideThumbnailsList()) {
            if (thumbnail.getUrl().equals(url)) {
                retour = thumbnail.getBitmap() != null;
                break;
            }
        }
        return retour;
    }

    /**
     * Flattens all folders into a new list, folder by folder. The folder array is copied under the
     * lock so the loop can run without it.
     */
    public final List<ANWThumbnail> getSlideThumbnailsList() {
        List<ANWThumbnail> retour = new ArrayList<ANWThumbnail>();
        ANWFolder[] folders;
        synchronized (slideFoldersLock) {
            folders = slideFolders.toArray(new ANWFolder[slideFolders.size()]);
        }
        for (ANWFolder folder : folders) {
            for (ANWThumbnail thumbnail : folder.getThumbnailsList()) {
                retour.add(thumbnail);
            }
        }
        return retour;
    }

    /**
     * Adds an annotation to its content's list, replacing an entry with the same annotation id. It
     * returns true when one was replaced, and false when the annotation is new.
     */
    public final boolean addAnnotation(ANWAnnotation the_notation) {
        boolean retour = false;
        List<ANWAnnotation> annotationList;
        synchronized (annotationsToken) {
            annotationList = annotations.get(the_notation.getContentID());
            if (annotationList != null) {
                for (ANWAnnotation annotation : annotationList) {
                    if (the_notation.getAnnotationID().equals(annotation.getAnnotationID())) {
                        annotationList.remove(annotation);
                        retour = true;
                        break;
                    }
                }
            } else {
                annotationList = new ArrayList<ANWAnnotation>();
            }
            annotationList.add(the_notation);
            annotations.put(the_notation.getContentID(), annotationList);
        }
        return retour;
    }

    /**
     * An empty annotation id clears every annotation of that content. Otherwise the list is
     * rebuilt without the matching id and stored again, even when nothing matched.
     */
    public final void deleteAnnotation(String theID, String theAnnotationID) {
        if (theAnnotationID.length() == 0) {
            synchronized (annotationsToken) {
                annotations.remove(theID);
            }
        } else {
            List<ANWAnnotation> remaining = new ArrayList<ANWAnnotation>();
            ArrayList<ANWAnnotation> annCopyToIter;
            synchronized (annotationsToken) {
                annCopyToIter = new ArrayList<ANWAnnotation>(annotations.get(theID));
                for (ANWAnnotation current : annCopyToIter) {
                    if (!theAnnotationID.equals(current.getAnnotationID())) {
                        remaining.add(current);
                    }
                }
                annotations.put(theID, remaining);
            }
        }
    }

    public final List<ANWAnnotation> getAnnotationForCurrentSlide() {
        return annotations.get(currentSlideID);
    }

    private String getWelcomePageMeetingID() {
        return welcomePageMeetingID;
    }

    public final void setWelcomePageMeetingID(String welcomePageMeetingID) {
        this.welcomePageMeetingID = welcomePageMeetingID;
        ANWDebug.log(TAG, "Set welcome page MeetingID : " + this.welcomePageMeetingID);
    }

    /**
     * The welcome page is shown when no slide is set, when the id is "0", or when the id equals
     * the stored welcome page meeting id.
     */
    public final boolean currentSlideIsTheWelcomePage() {
        String currentID = getCurrentSlideID();
        return ((currentID == null) || (currentID.equals("0"))
                || (currentID.equals(getWelcomePageMeetingID())));
    }

    /**
     * Returns the folder with that id, or creates and appends one under the same lock, so two
     * callers cannot add the same id twice. A null id always creates a new folder.
     */
    public final ANWFolder insertFolder(String folderID, String url) {
        ANWFolder retour = null;
        synchronized (slideFoldersLock) {
            if (folderID != null) {
                for (ANWFolder f : slideFolders) {
                    if (folderID.equals(f.getFolderID())) {
                        retour = f;
                        break;
                    }
                }
            }
            if (retour == null) {
                retour = new ANWFolder(folderID, url);
                slideFolders.add(retour);
            }
        }
        return retour;
    }

    public final void removeFolder(ANWFolder folder) {
        synchronized (slideFoldersLock) {
            slideFolders.remove(folder);
        }
    }

    /**
     * Searches a copy of the list so the lock is not held during the scan. Folders without an id
     * never match.
     */
    private ANWFolder getFolder(String folderID) {
        List<ANWFolder> iterateList;
        synchronized (slideFoldersLock) {
            iterateList = new ArrayList<ANWFolder>(slideFolders);
        }
        for (ANWFolder folder : iterateList) {
            if ((folder.getFolderID() != null) && (folder.getFolderID().equals(folderID))) {
                return folder;
            }
        }
        return null;
    }



    /**
     * Returns the first key frame in the queue, or null when none is queued or the flag is still
     * false.
     */
    private ANWAppShareData getKeyFrame() {
        if (appShareHasKeyFrame()) {
            Iterator<ANWAppShareData> iter = appShareData.iterator();
            ANWAppShareData data;
            while (iter.hasNext()) {
                data = iter.next();
                if (data.isKeyFrame()) {
                    return data;
                }
            }
        }
        return null;
    }

    public final void clearAppShareData() {
        this.clearAppShareData(true);
    }

    /**
     * Every queued frame is taken out under appShareDataToken. The cancel flags are set
     * afterwards, outside the lock, on the copy taken first.
     */
    public final void clearAppShareData(boolean clearKeyFrame) {
        if (appShareData == null) return;
        ANWDebug.log(TAG, "clearAppShareData: " + appShareData.size());
        ANWAppShareData[] toCancel = null;
        synchronized (appShareDataToken) {
            toCancel = this.getAppShareDataCopy();
            if (clearKeyFrame)
            {
                appShareData.clear();
            }
            else {
                // To keep the key frame, it is re-added through addAppShareData. That call clears
                // the now empty queue again and marks the flag, and the loop below then skips
                // cancelling that key frame.
                ANWAppShareData keyFrame = getKeyFrame();
                appShareData.clear();
                if (keyFrame != null) {
                    ANWDebug.log(TAG, "clearAppShareData: keep the KeyFrame");
                    addAppShareData(keyFrame);
                }
            }
        }
        if (toCancel != null) {
            for (ANWAppShareData data : toCancel) {
                if (clearKeyFrame || !data.isKeyFrame())
                    data.setCancelledValue();
            }
        }
    }

    /**
     * Blocks the calling thread until addAppShareData or appShareImageDownloaded calls notifyAll.
     * Callers must recheck the queue after waking.
     */
    public final void waitAppShareData() throws InterruptedException {
        synchronized (appShareDataToken) {
            appShareDataToken.wait();
        }
    }

    /**
     * Queues of 15 or more frames are logged as warnings, and smaller ones as verbose.
     */
    public final void logAppShareDataSize() {
        int size = appShareData.size();
        ANWDebug.log(TAG, "APPSHARE DATA COLLECTION SIZE = " + size, size<15? ANWDebug.eSeverityType.VERBOSE : ANWDebug.eSeverityType.WARN);
    }

    public final ANWAppShareData appShareDataPeek() {
        ANWAppShareData retour = appShareData.peek();
        ANWDebug.log(TAG, "Peek app share data", ANWDebug.eSeverityType.DEBUG);
        return retour;
    }

    public final ANWAppShareData appShareDataPoll() {
        ANWAppShareData retour = appShareData.poll();
        ANWDebug.log(TAG, "Poll app share data", ANWDebug.eSeverityType.DEBUG);
        return retour;
    }

    public final boolean appShareHasKeyFrame() {
        return appShareHasKeyFrame;
    }

    private void setAppShareHasKeyFrame(boolean hasKeyFrame) {
        this.appShareHasKeyFrame = hasKeyFrame;
    }

    public final String appShareDataToken = "appShareDataToken";

    public int appShareWidth = 0;
    public int appShareHeight = 0;

    /**
     * Decides whether a frame is queued and returns that choice. A key frame clears the queue and
     * is always taken. A frame with no key frame before it is refused. Later frames are thinned
     * once the queue passes ten entries, to bound the delay.
     */
    public final boolean addAppShareData(ANWAppShareData theData) {
        boolean add = false;

        if (theData.isKeyFrame()) {
            ANWDebug.log(TAG, "New KeyFrame (clear AppShareData): " + theData.getImgFileName());
            clearAppShareData();
            setAppShareHasKeyFrame(true);
            add = true;
        } else if (!appShareHasKeyFrame()) {
            ANWDebug.log(TAG, "Wait a KeyFrame, don't add this AppShare data: " + theData.getImgFileName());
            add = false;
        } else {
            // Example: with 11 to 20 queued frames and a known key frame size, the position test
            // can refuse a frame. With 21 or more, every non-key frame is refused until the
            // consumer catches up.
            int maxBufferSize = 10;
            if (appShareData.size() > maxBufferSize && appShareData.size() <= maxBufferSize * 2) {
                if (appShareWidth > 0 && appShareHeight > 0) {
                    if (theData.getX() > appShareWidth * 0 && theData.getY() > appShareHeight * 0) {
                        ANWDebug.log(TAG, "Don't add this AppShare data (bottom right of window is the default place of the preview) for latency ("
                                + appShareData.size() + "): " + theData.getImgFileName());
                        add = false;
                    } else {
                        add = true;
                    }
                } else {
                    add = true;
                }
            } else if (appShareData.size() > maxBufferSize * 2) {
                ANWDebug.log(TAG, "Don't add this AppShare data for latency (" + appShareData.size() + "): " + theData.getImgFileName());
                add = false;
            } else {
                add = true;
            }

        }
        // Adding and notifying under the same monitor wakes any thread blocked in
        // waitAppShareData.
        if (add) {
            ANWDebug.log(TAG, "Add AppShare data: " + theData.getImgFileName());
            synchronized (appShareDataToken) {
                appShareData.add(theData);
                appShareDataToken.notifyAll();
            }
        }
        return add;
    }

    /**
     * Attaches the bitmap to the first queued frame with that file name. A key frame also sets
     * appShareWidth and appShareHeight, which addAppShareData uses. Waiters are woken, and a name
     * not in the queue is only logged.
     */
    public final void appShareImageDownloaded(String imageFileName, ImageController.BitmapWithKey bitmap) {
        Iterator<ANWAppShareData> iterator = appShareData.iterator();
        while (iterator.hasNext()) {
            ANWAppShareData data = iterator.next();
            if (imageFileName.equals(data.getImgFileName())) {
                ANWDebug.log(TAG, "ADD IMAGE TO APPSHARE DATA = " + imageFileName, ANWDebug.eSeverityType.DEBUG);
                data.setBitmap(bitmap);
                if (data.isKeyFrame()) {
                    appShareWidth = bitmap.bitmap.getWidth();
                    appShareHeight = bitmap.bitmap.getHeight();
                }
                synchronized (appShareDataToken) {
                    appShareDataToken.notifyAll();
                }
                return;
            }
        }
        ANWDebug.log(TAG, "IMAGE NOT ADDED TO APPSHARE DATA = " + imageFileName, ANWDebug.eSeverityType.DEBUG);
    }

    /**
     * A failed key frame download is retried, since later frames depend on it. Any other frame
     * with that name is marked cancelled.
     */
    public final void appShareImageCanceled(String imageFileName) {
        Iterator<ANWAppShareData> iterator = appShareData.iterator();
        while (iterator.hasNext()) {
            ANWAppShareData data = iterator.next();
            if (imageFileName.equals(data.getImgFileName())) {
                if (data.isKeyFrame()) {
                    ANWDebug.log(TAG, "APPSHARE: Attempt new download of KeyFrame: " + data.getImgFileName());
                    ANWOldAppShareController.getInstance().downloadAppShareImage(data);
                } else {
                    ANWDebug.log(TAG, "APPSHARE: Cancel data: " + data.getImgFileName());
                    data.setCancelledValue();
                }
                return;
            }
        }
    }

    /**
     * Each added move is handled at once by updateCursorMovementData, which takes the oldest move
     * from the list.
     */
    public final void addCursorMovementData(ANWCursorMovement movementData) {
        ANWDebug.log(TAG, "Add cursor movement data");
        synchronized (cursorMovementsToken) {
            cursorMovements.add(movementData);
        }
        updateCursorMovementData();
    }

    /**
     * Handles one move at most, taken from the front of the list. Cursor states other than 0 and 2
     * drop the move.
     */
    public final void updateCursorMovementData() {
        ANWCursorMovement data = null;
        synchronized (cursorMovementsToken) {
            if (cursorMovements.size() > 0) {
                data = cursorMovements.remove(0);
            }
        }
        if (data == null) {
            return;
        }
        // 0: cursor already cached, 2: cursor has to be downloaded
        switch (CacheCursor.CACHE.getStateCursor(data.getCursorType())) {
            case 0:
                ANWDebug.log(TAG, "drawCursor");
                ANWOldAppShareController.getInstance().newCursorPosition(data.getCursorType(), data.getX(), data.getY());
                break;
            case 2:
                ANWDebug.log(TAG, "downloadCursor");
                ANWOldAppShareController.getInstance().downloadCursor(data.getCursorType());
                break;
            default:
                break;
        }
    }

    /**
     * The snapshot array lets callers walk the frames without holding the queue's monitor.
     */
    public final ANWAppShareData[] getAppShareDataCopy() {
        synchronized (appShareDataToken) {
            return appShareData.toArray(new ANWAppShareData[appShareData.size()]);
        }
    }

    /**
     * The conference owns the current slide bitmap. The previous one is recycled unless the same
     * object is set again, so a replaced slide must not be drawn afterwards.
     */
    public final void setSlide(ImageController.BitmapWithKey bitmap) {
        ANWDebug.log(TAG, "Set slide");
        synchronized (slideToken) {
            if (currentSlide != null && currentSlide != bitmap) {
                ImageController.getInstance().recycleBitmap(currentSlide, "setSlide");
            }
            currentSlide = bitmap;
        }
    }


    public final ImageController.BitmapWithKey getCurrentSlide() {
        ANWDebug.log(TAG, "Get slide");
        synchronized (slideToken) {
            return currentSlide;
        }
    }


    public String getMeetingID() {
        return meetingID;
    }

    public final void setMeetingID(String id) {
        this.meetingID = id;
        ANWDebug.log(TAG, "set meeting ID             : " + this.meetingID);
    }


    /**
     * This int status is separate from the boolean mRecordingState and raises no event.
     */
    public void setRecordingState(int theReState) {
        ANWDebug.log(TAG, "Set dialog_recording status       : " + this.recordingState);
        synchronized (recordingToken) {
            recordingState = theReState;
        }
    }

    public int getRecordingState() {
        return recordingState;
    }




    public void setSharingIconStatus(boolean sharingIconStatus) {
        isSharingicon = sharingIconStatus;
    }

    private boolean isThereSharingIcon() {
        return isSharingicon;
    }


    public void setnewMessage(boolean unreadMessage) {
        this.unreadMessage = unreadMessage;
    }

    private boolean isThereNewMessage() {
        return unreadMessage;
    }





    /**
     * Unpacks the message and calls the string overload on the controller's current conference,
     * with "" as the extra options.
     */
    public void StartVideo(ANWVideoStartMessage videoStartMessage) {
        getInstance().StartVideo(videoStartMessage.getUserID(),
                videoStartMessage.getProtocole(), videoStartMessage.getServerAddr(),
                videoStartMessage.getTokenID(), "",
                videoStartMessage.getMainSpeakerBandwidth(),
                videoStartMessage.getSecondarySpeakersBandwidth(),
                videoStartMessage.getHiddenUsersBandwidth(), videoStartMessage.getFramesPerSecond(),
                videoStartMessage.getWidth(), videoStartMessage.getHeight());
        return;
    }

    /**
     * Every argument is forwarded except extraOptions, and the settings' conference reference goes
     * first. Errors from the video layer are logged, not thrown.
     */
    public void StartVideo(String userID, String protocole, String serverAddr, String tokenID, String extraOptions, String mainSpeakerBandwidth, String secondarySpeakersBandwidth, String hiddenUsersBandwidth, String framesPerSecond, String width,
                           String height) {
        try {
            ANWVideo.getInstance().StartVideo(SettingsController.getInstance().settings.confRef, userID, protocole, serverAddr, tokenID, mainSpeakerBandwidth, secondarySpeakersBandwidth, hiddenUsersBandwidth, framesPerSecond, width, height);
        } catch (Exception localException) {
            ANWDebug.log(TAG, localException);
        }
    }

    public void PauseVideo(String tokenID) {
        try {
            ANWVideo.getInstance().PauseVideo(tokenID);
        } catch (Exception localException) {
            ANWDebug.log(TAG, localException);
        }
    }


    public void RefreshVideo(String tokenID) {
        try {
            ANWVideo.getInstance().RefreshVideo(tokenID);
        } catch (Exception localException) {
            ANWDebug.log(TAG, localException);
        }
    }

    public void StopVideo(String tokenID) {
        try {
            ANWVideo.getInstance().StopVideo(tokenID);
        } catch (Exception localException) {
            ANWDebug.log(TAG, localException);
        }
    }


    public boolean needProximitySensor() {
        return false;
    }


    /**
     * addUserById only fills the user maps when this is true, and a subclass can override it.
     */
    public boolean withUsersList() {
        return true;
    }

    public boolean getUserAudioMode() {
        return userAudioMode;
    }

    public void setUserAudioMode(boolean theUserAudioMode) {
        this.userAudioMode = theUserAudioMode;
    }


    public void setHasToShowRecording(boolean val) {
        this.hasToShowRecording = val;
    }

    public boolean hasToShowRecording() {
        return this.hasToShowRecording;
    }



    public enum activityName {
        ANWMainActivitySP,
        ANWAppShareActivitySP,
        ANWChatActivitySP,
        ANWMainActivityTB,
        ANWMainActivityVideoSP
    }

    /**
     * Sets the drawer items and floating buttons of the given activity from the rights and flags.
     * The context must be an Activity, and a failed cast or a missing view is logged and ends the
     * update.
     */
    public void updateNavigationMenu(Context context, activityName actName) {
        try {





            // The chat screen keeps its drawer untouched. Join-audio and invite are hidden on
            // app-share and video screens, and upload is hidden on the main and video phone
            // screens.
            if (actName != activityName.ANWChatActivitySP) {
                ((Activity) context).findViewById(R.id.drawer_list_attendees).setVisibility(ANWRightUtil.showAttendees() ? View.VISIBLE : View.GONE);
                ((Activity) context).findViewById(R.id.drawer_list_sharing).setVisibility(ANWRightUtil.showSharing() ? View.VISIBLE : View.GONE);
                ((Activity) context).findViewById(R.id.drawer_list_video).setVisibility(ANWRightUtil.showVideo() ? View.VISIBLE : View.GONE);
                ((Activity) context).findViewById(R.id.drawer_list_chat).setVisibility(ANWRightUtil.showChat() ? View.VISIBLE : View.GONE);



                ((Activity) context).findViewById(R.id.drawer_list_joinaudio).setVisibility(actName!= activityName.ANWAppShareActivitySP && actName!= activityName.ANWMainActivityVideoSP  && isDialoutAvailable() ? View.VISIBLE : View.GONE);
                ((Activity) context).findViewById(R.id.drawer_list_invite).setVisibility((actName!= activityName.ANWAppShareActivitySP && actName!= activityName.ANWMainActivityVideoSP && (ANWRightUtil.showInvitebyemail() || ANWRightUtil.showInvitebyphone()) && !isLockState()) ? View.VISIBLE : View.GONE);
                ((Activity) context).findViewById(R.id.drawer_list_upload).setVisibility((actName!= activityName.ANWMainActivitySP && actName!= activityName.ANWMainActivityVideoSP && (ANWRightUtil.showUpload() || ANWRightUtil.showContentBank())) ? View.VISIBLE : View.GONE);



                // The menu group header is hidden only when invite, sharing, video and chat are
                // all hidden. The attendees item does not count. Example: with only attendees
                // shown, the header is gone.
                boolean groupMenu1 = !(((Activity) context).findViewById(R.id.drawer_list_invite).getVisibility() != View.GONE || ((Activity) context).findViewById(R.id.drawer_list_sharing).getVisibility() != View.GONE || ((Activity) context).findViewById(R.id.drawer_list_video).getVisibility() != View.GONE || ((Activity) context).findViewById(R.id.drawer_list_chat).getVisibility() != View.GONE);
                ((Activity) context).findViewById(R.id.drawer_list_group_menu).setVisibility(groupMenu1 ? View.GONE : View.VISIBLE);

                // Likewise, the function group header is hidden only when join-audio, invite and
                // upload are all hidden.
                boolean groupFunction = !(((Activity) context).findViewById(R.id.drawer_list_joinaudio).getVisibility() != View.GONE || ((Activity) context).findViewById(R.id.drawer_list_invite).getVisibility() != View.GONE || ((Activity) context).findViewById(R.id.drawer_list_upload).getVisibility() != View.GONE);
                ((Activity) context).findViewById(R.id.drawer_list_group_function).setVisibility(groupFunction ? View.GONE : View.VISIBLE);





               ((ImageView) ((Activity) context).findViewById(R.id.drawer_list_video_icon)).setImageResource(ANWViewManager.getInstance().isVideoRunning() ? R.drawable.video_on : R.drawable.video);

            }


            // The floating sharing button needs both the sharing flag and the sharing right. The
            // floating chat button needs the chat right and an unread message.
            if (actName != activityName.ANWAppShareActivitySP) {
                ((Activity) context).findViewById(R.id.floating_sharing).setVisibility(getInstance().isThereSharingIcon() && ANWRightUtil.showSharing() ? View.VISIBLE : View.GONE);
            }

            ((Activity) context).findViewById(R.id.floating_video).setVisibility(getInstance().displayNotificationVideoButton() ? View.VISIBLE : View.GONE);

            if (actName != activityName.ANWChatActivitySP) {
                ((ImageView) ((Activity) context).findViewById(R.id.drawer_list_chat_icon)).setImageResource(getInstance().isThereNewMessage() ? R.drawable.chat_new : R.drawable.chat);
                ((Activity) context).findViewById(R.id.floating_chat).setVisibility((ANWRightUtil.showChat() && getInstance().isThereNewMessage()) ? View.VISIBLE : View.GONE);
            }


        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }



    /**
     * Updates the action bar items and some views of the given activity. The audio items are only
     * set when the local web user is known. Any exception is logged and ends the update.
     */
    public void updateActionbarMenu(Context context, Menu menu, activityName actName) {
        if (menu != null) {
            try {



                ANWConference instance = ANWConferenceController.getInstance().getConference();

                ANWUser currentUser = (ANWUser) instance.getMyWebUser();
                if(currentUser!=null) {
                    // Dial is shown when the user is not paired or the meeting is not an audio
                    // conference, VoIP or dial-out is usable, and audio is unlocked or the user is
                    // a moderator.
                    menu.findItem(R.id.top_bar_item_dial).setVisible((!RSPConferenceRights.isAudioConference || !getInstance().amIPaired()) && (RSPConferenceRights.isVoipAllowed && RSPConferenceRights.isBridgeVoIpAvailable || RSPConferenceRights.isAudioDialOutEnabled) && (!isLockState() || instance.userIsModerator()));




                    // Resolves the audio user paired with the local user, so the mute icon and
                    // phone come from the audio side when it exists and from the web user
                    // otherwise.
                    ANWUser self = (ANWUser) instance.getUserWithAudioID(currentUser.getAudioUserID());
                    ANWUser audioUser = (ANWUser) instance.getUserById(self != null ? self.getAudioUserID() : null);
                    Boolean isOurUser = (currentUser.getAudioUserID() != null && currentUser.isMe() && !ANWUtil.isEmpty(currentUser.getAudioUserID()));
                    if (!isOurUser) {
                        menu.findItem(R.id.top_bar_item_selfmute).setVisible(false);
                        menu.findItem(R.id.top_bar_item_voip).setVisible(false);

                    } else {
                        menu.findItem(R.id.top_bar_item_selfmute).setVisible(true);

                        if ((audioUser != null ? audioUser : currentUser).isMuted()) {
                            menu.findItem(R.id.top_bar_item_selfmute).setIcon(R.drawable.top_bar_selfmute_on);
                        } else {
                            menu.findItem(R.id.top_bar_item_selfmute).setIcon(R.drawable.top_bar_selfmute);
                        }

                        // The VoIP item is only ever turned on here, either for a connected VoIP
                        // call or for a phone address starting with "sip:". It is turned off only
                        // when the user has no audio id.
                        if(ANWIPCall.getInstance().GetVoipCallState() == ANWIPCall.VoIPCallState.CONNECTED) {
                            menu.findItem(R.id.top_bar_item_voip).setVisible(true);
                        }

                        String phone = audioUser != null ? audioUser.getPhone() : currentUser.getPhone();
                        if (phone.startsWith("sip:")) {
                            menu.findItem(R.id.top_bar_item_voip).setVisible(true);
                        }
                    }
                }

                if (actName == activityName.ANWMainActivityTB) {



                    menu.findItem(R.id.top_bar_item_video).setVisible(ANWRightUtil.showVideo());

                    // Invite needs an invite right and unlocked audio. Overflow appears when
                    // invite or upload is shown, and the stand-alone disconnect item appears
                    // exactly when neither is.
                    Boolean mainOptions = (!(ANWRightUtil.showInvitebyemail() || ANWRightUtil.showInvitebyphone()) || isLockState()) ? false : true;
                    menu.findItem(R.id.top_bar_item_invite).setVisible(mainOptions);
                    Boolean uploadOptions = (!(ANWRightUtil.showUpload()) && !(ANWRightUtil.showContentBank())) ? false : true;
                    menu.findItem(R.id.top_bar_item_upload).setVisible(uploadOptions);



                    menu.findItem(R.id.top_bar_item_overflow).setVisible(mainOptions || uploadOptions);



                    menu.findItem(R.id.top_bar_item_disconnect_alone).setVisible((mainOptions || uploadOptions) ? false : true);



                    ((Activity) context).findViewById(R.id.side_attendee_button).setVisibility(ANWRightUtil.showAttendees() ? View.VISIBLE : View.GONE);
                    ((Activity) context).findViewById(R.id.side_chat_button).setVisibility(ANWRightUtil.showChat() ? View.VISIBLE : View.GONE);
                    ImageView videoicon = (ImageView) ((Activity) context).findViewById(R.id.videoicon);
                    if (videoicon != null) {
                        boolean isVideoON = ANWViewManager.getInstance().isVideoRunning();
                        videoicon.setImageResource(isVideoON ? R.drawable.top_bar_video_on : R.drawable.top_bar_video);
                    }


                }

                // Both video buttons follow showVideoStart. The start button shows pause while the
                // local camera is on and play otherwise.
                if (actName == activityName.ANWMainActivityTB ||actName == activityName.ANWMainActivitySP){
                    ((Activity) context).findViewById(R.id.video_button_start_pause).setVisibility(ANWRightUtil.showVideoStart() ? View.VISIBLE : View.GONE);
                    ((Activity) context).findViewById(R.id.video_button_stop).setVisibility(ANWRightUtil.showVideoStart() ? View.VISIBLE : View.GONE);

                    if (ANWViewManager.getInstance().isMyCameraIsOn()){
                        ((ImageButton) ((Activity) context).findViewById(R.id.video_button_start_pause)).setImageResource(R.drawable.ic_action_pause);
                    }else{
                        ((ImageButton) ((Activity) context).findViewById(R.id.video_button_start_pause)).setImageResource(R.drawable.ic_action_play);
                    }

                }



            } catch (Exception e) {
                ANWDebug.log(TAG, e);
            }
        }
    }

    /**
     * Resets all four drawer items to a white background. The context must be an Activity.
     */
    public void cleandrawerlistSelected(Context context) {
        try {
            ((Activity) context).findViewById(R.id.drawer_list_attendees).setBackgroundColor(Color.WHITE);
            ((Activity) context).findViewById(R.id.drawer_list_sharing).setBackgroundColor(Color.WHITE);
            ((Activity) context).findViewById(R.id.drawer_list_video).setBackgroundColor(Color.WHITE);
            ((Activity) context).findViewById(R.id.drawer_list_chat).setBackgroundColor(Color.WHITE);
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }




    /**
     * Decodes the rights bit field: 0x01 allows the participant list, 0x02 the content and 0x08
     * the thumbnails. Example: 0x0B sets all three, and 0x04 sets none.
     */
    public void setViewingRights(int viewRights) {
        ANWDebug.log(TAG, "Set Viewing Rights         : " + this.viewingRights);
        viewingRights = viewRights;

        viewParticipantList = (viewingRights & 0x01) != 0;
        viewContent = (viewingRights & 0x02) != 0;
        viewThumbnails = (viewingRights & 0x08) != 0;
    }

    public final boolean userListAllowed() {
        ANWDebug.log(TAG, "User list allowed");
        return true;
    }

    /**
     * Dial-out is offered only in an audio conference when the local user is not yet paired.
     * Errors give false.
     */
    public final boolean isDialoutAvailable() {
        try {

            return RSPConferenceRights.isAudioConference && !amIPaired();
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
            return false;
        }
    }




    public void setVideoNotification(boolean value) {
        isVideoicon = value;
    }

    private boolean displayNotificationVideoButton() {
        return isVideoicon;
    }

    /**
     * Dumps mAttendees, users, usersWithoutMergedUsers and mergedUsersAudio under usersToken, one
     * CRLF-ended line per entry. It casts every user to ANWUser.
     */
    public String printParticipantsList() {
        String retour = "";
        synchronized (usersToken) {
            for(ANWUser user : mAttendees) {
                retour += "Attendee: " + user.getUserID() + " - A:" + user.getAudioUserID() + " - " + user.getUserName() + (user.isMuted() ? " (muted)" : "") + "\r\n";
            }
            for (String key : users.keySet()) {
                ANWUser user = (ANWUser) users.get(key);
                retour += "User: " + user.getUserID() + " - A:" + user.getAudioUserID() + " - " + user.getUserName() + (user.isMuted() ? " (muted)" : "") + "\r\n";
            }
            for (String key : usersWithoutMergedUsers.keySet()) {
                ANWUser user = (ANWUser) usersWithoutMergedUsers.get(key);
                retour += "User(usersWithoutMergedUsers): " + user.getUserID() + " - " + user.getUserName() + "\r\n";
            }
            for (Map.Entry<String, String> entry : mergedUsersAudio.entrySet()) {
                retour += "User(mergedUsersAudio): " + entry.getKey() + " - " + entry.getValue() + "\r\n";
            }
        }
        return retour;
    }

}
