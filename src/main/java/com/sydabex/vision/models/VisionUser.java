/*
 * Holds the state of one conference participant entity: its ids, name, role, call type and flags
 * such as mute, lobby, hold, moving and pairing. Most setters compare the new value with the
 * stored one, return false when nothing changes, and otherwise store it and raise isUpdated, so a
 * caller learns whether anything changed and can clear the flag later with setIsUpdated(false). An
 * entity can point by id to separate audio and video entities. Mute state is then read from the
 * linked entity through VisionConferenceController, and the pending-mute flag is written to every
 * linked entity.
 */
package com.sydabex.vision.models;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.sydabex.vision.R;
import com.sydabex.vision.controllers.VisionConferenceController;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VisionUser {

    /**
     * Log tag used by every Log call in this class.
     */
    private static final String TAG = "User";

    protected String userID;
    protected String audioUserID;
    /**
     * Previous userID, saved by setUserId just before the id is overwritten.
     */
    protected String bakupUserID;
    protected String userName;
    /**
     * Previous audioUserID, saved by setAudioUserID before overwriting and exposed through
     * getBackupAudioUserID.
     */
    protected String bakupAudioUserID;

    protected boolean isMe;

    protected boolean isTalking;
    protected boolean isHoldOn;
    protected boolean isMoving;
    // Current mute status.
    protected boolean isMuted;
    protected boolean isInLobby;
    protected boolean isPaired;
    protected String comment;
    private String arrival;
    protected String phone;
    private String videoUserID;
    private String translatedPexipConnectionMode;
    private String pexipConnectionMode;
    // Set by most setters when a value changes; not by setTalking or setPhone
    protected boolean isUpdated;
    private String userRole;

    /**
     * Role codes are compared with equals against whatever string setUserRole stored, so any other
     * value matches no role.
     */
    public static final String USER_ROLE_MODERATOR = "0";
    public static final String USER_ROLE_PRESENTER = "2";
    public static final String USER_ROLE_PARTICIPANT = "1";


    /**
     * Values stored by setCallType, which does not check that the argument is one of these four.
     */
    public static final int CALL_TYPE_NO_CALL = 0;
    public static final int CALL_TYPE_INCOMING_CALL = 1;
    public static final int CALL_TYPE_OUTGOING_CALL = 2;
    public static final int CALL_TYPE_CALL_IN_PROGRESS = 3;

    /**
     * Starts at 0, which is CALL_TYPE_NO_CALL.
     */
    private int callType;
    /**
     * User Icons
     */
    public enum UserIcon {
        SPEAKING,
        CALLING,
        WEB,
        AUDIO,
        MUTED,
        HOLDON,
        PUBLICCHAT,
        WAITING,
        NONE;

    }

    /** Set while a mute state change is pending.
     * Defaults to not waiting. */
    private boolean mWaitingForMuteState = false;

    /**
     * Only the id is set; every flag starts false and userRole starts null, so each role check
     * returns false until setUserRole is called.
     */
    public VisionUser(String _userID) {
        this.userID = _userID;

    }

    public boolean getIsUpdated() {
        return isUpdated;
    }

    public void setIsUpdated(boolean pIsUpdated) {
        isUpdated = pIsUpdated;
    }

    public String getUserRole() {
        return userRole;
    }

    /**
     * A switch on a String throws NullPointerException for a null code, and any unknown code gives
     * an empty string. For example, "2" resolves to the presenter resource text.
     */
    public static String getUserRoleString(Context context, String pUserRole) {
        switch (pUserRole) {
            case USER_ROLE_MODERATOR:
                return context.getString(R.string.common_moderator);
            case USER_ROLE_PRESENTER:
                return context.getString(R.string.common_presenter);
            case USER_ROLE_PARTICIPANT:
                return context.getString(R.string.common_participant);
            default:
                return "";
        }
    }

    /**
     * Calling equals on the constant means a null userRole gives false instead of throwing.
     */
    final public boolean isModerator() {
        try {
            //0 moderator
            //1 participant
            //2 presenter
            return USER_ROLE_MODERATOR.equals(userRole);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
            return false;
        }
    }

    final public boolean isPresenter() {
        try {
            return USER_ROLE_PRESENTER.equals(userRole);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
            return false;
        }
    }

    final public boolean isParticipant() {
        try {
            return USER_ROLE_PARTICIPANT.equals(userRole);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
            return false;
        }
    }

    final public int getCallType() {
        return callType;
    }

    /**
     * For example, with callType 0, setCallType(2) stores 2, raises isUpdated and returns true. A
     * second setCallType(2) then returns false.
     */
    public boolean setCallType ( final int pCallType ) {
        if ( callType == pCallType ) {
            return false;
        }
        callType = pCallType;
        isUpdated = true;
        return true;
    }

    public String getUserID() {
        return userID;
    }

    public boolean setUserId(String pUserID) {
        // Two nulls count as equal, and null against non-null counts as a change; the String
        // setters below repeat this same test.
        if (((userID != null && userID.equals(pUserID)) || (userID == null && pUserID == null))) {
            return false;
        }
        // The old id is kept before it is replaced, so it is still available after a change.
        bakupUserID = userID;
        userID = pUserID;
        isUpdated = true;
        return true;
    }

    public String getAudioUserID() {
        return audioUserID;
    }

    public String getBackupAudioUserID() {
        return bakupAudioUserID;
    }

    public boolean setAudioUserID(String pAudioUserID) {
        if (((audioUserID != null && audioUserID.equals(pAudioUserID)) || (audioUserID == null && pAudioUserID == null))) {
            return false;
        }
        Log.d(TAG, "Set audio user id: " + pAudioUserID);
        bakupAudioUserID = audioUserID;
        audioUserID = pAudioUserID;
        isUpdated = true;
        return true;
    }

    /**
     * Does this object have a V/P audio entity ?
     *
     * @return true if V/P has separate audio entity
     */
    public boolean haveAudioUser() {
        // Example: userID "A" with audioUserID "B" gives true. With audioUserID "A", this gives
        // false and isAudioUser gives true. A null or empty audio id makes both false.
        return (!TextUtils.isEmpty(getAudioUserID()) && !getAudioUserID().equals(getUserID()));
    }

    /**
     * Is this object an audio V/P entity
     *
     * @return true if this object is itself the audio entity
     */
    public boolean isAudioUser() {
        return (!TextUtils.isEmpty(getAudioUserID()) && getAudioUserID().equals(getUserID()));
    }

    /**
     * The Boolean argument is unboxed for the comparison, so passing null throws
     * NullPointerException.
     */
    public boolean setIsPaired(Boolean pIsPaired) {
        if (isPaired == pIsPaired){
            return false;
        }
        isPaired = pIsPaired;
        isUpdated = true;
        return true;
    }

    public Boolean IsPaired() { return isPaired; }

    public String getUserName() {
        String referenceId = getReferenceUserId();
        userID.equals(referenceId);

        return userName;
    }

    public boolean setUserName(String pUserName) {
        if (((userName != null && userName.equals(pUserName)) || (userName == null && pUserName == null))) {
            return false;
        }
        Log.d(TAG, "Change name of user " + userID + " - " + pUserName);
        userName = pUserName;
        isUpdated = true;
        return true;
    }

    public boolean isMe() {
        return isMe;
    }

    public boolean setMe(boolean pIsMe) {
        if (isMe == pIsMe){
            return false;
        }
        Log.d(TAG, "XXX User " + getUserID() + " is me");
        isMe = pIsMe;
        isUpdated = true;
        return true;
    }

    public boolean isMuted() {
        // A different linked audio entity takes precedence, then a different linked video entity.
        // Only when neither applies is the local field used, so setMuted on a linked entity may
        // not change what this returns.
        if (!com.sydabex.common.tools.Utils.isEmpty(getAudioUserID()) && !getUserID().equals(getAudioUserID())) {
            return VisionConferenceController.getInstance().getUserById(getAudioUserID()).isMuted();
        }
        if (!com.sydabex.common.tools.Utils.isEmpty(getVideoUserID()) && !getUserID().equals(getVideoUserID())) {
            return VisionConferenceController.getInstance().getUserById(getVideoUserID()).isMuted();
        }
        return isMuted;
    }

    public boolean setMuted(boolean pIsMuted) {
        if (isMuted == pIsMuted){
            return false;
        }
        isMuted = pIsMuted;
        isUpdated = true;
        return true;
    }

    /**
     *
     * @return mWaitingForMuteState true while a mute state change is pending.
     */
    public boolean isWaitingForMuteState() {
        return mWaitingForMuteState;
    }

    /**
     * The flag is written straight into the linked entities' fields rather than through this
     * setter, so the update does not fan out again from them.
     */
    public void setWaitingForMuteState(boolean waitingForMuteState) {
        // Linked entities that the controller cannot find are skipped through the null checks.
        if ( getVideoUserID() != null && !getVideoUserID().equals(getUserID()) ) {
            VisionUser videoUser = VisionConferenceController.getInstance().getUserById(getVideoUserID());
            if ( videoUser != null ) {
                videoUser.mWaitingForMuteState = waitingForMuteState;
            }
        }
        if ( getAudioUserID() != null && !getAudioUserID().equals(getUserID()) ) {
            VisionUser audioUser = VisionConferenceController.getInstance().getUserById(getAudioUserID());
            if ( audioUser != null ) {
                audioUser.mWaitingForMuteState = waitingForMuteState;
            }
        }
        // The web entity is resolved next. If this object is itself the video or audio entity, the
        // web user is looked up by that id; otherwise this object is the web entity. If the lookup
        // finds nothing, no flag is set here.
        VisionUser user = null;
        if ( isVideoUser() ) {
            user = VisionConferenceController.getInstance().getWebUserWithId(getVideoUserID());
        } else if ( isAudioUser() ) {
            user = VisionConferenceController.getInstance().getWebUserWithId(getAudioUserID());
        } else {
            user = this;
        }
        if ( user != null ) {
            user.mWaitingForMuteState = waitingForMuteState;
        }
    }

    /**
     * This is the video counterpart of isAudioUser: true only when the video id is non-empty and
     * equal to this entity's own id.
     */
    private boolean isVideoUser() {
        return (!TextUtils.isEmpty(getVideoUserID()) && getVideoUserID().equals(getUserID()));
    }

    public String getVideoUserID() {
        return videoUserID;
    }

    public boolean isInLobby() {
        return isInLobby;
    }

    public boolean setInLobby(boolean pIsInLobby) {
        if (isInLobby == pIsInLobby){
            return false;
        }
        isInLobby = pIsInLobby;
        isUpdated = true;
        return true;
    }

    public boolean isTalking() {
        return isTalking;
    }

    public boolean setTalking(boolean pIsTalking) {
        if (isTalking == pIsTalking ){
            return false;
        }
        isTalking = pIsTalking;
        return true;
    }

    public boolean isHoldOn() {
        return isHoldOn;
    }

    public boolean setHoldOn(boolean pIsHoldOn) {
        if (isHoldOn == pIsHoldOn){
            return false;
        }
        isHoldOn = pIsHoldOn;
        isUpdated = true;
        return true;
    }

    /**
     * isMoved
     *
     * @return true if user is moved
     */
    public boolean isMoving() {
        return isMoving;
    }

    public boolean setMoving(boolean pIsMoving) {
        if (isMoving == pIsMoving){
            return false;
        }
        isMoving = pIsMoving;
        isUpdated = true;
        return true;
    }

    public String getComment() {
        return comment;
    }

    public boolean setComment(String pComment) {
        if (( (comment != null && comment.equals(pComment)) || (comment == null && pComment == null) )){
            return false;
        }
        comment = pComment;
        isUpdated = true;
        return true;
    }

    public String getArrival() {
        try{
            // New formatters are built on every call, so no SimpleDateFormat instance is shared.
            // Both use the same default time zone, so the parsed time-of-day digits are printed
            // unchanged.
            DateFormat global_format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            DateFormat output_format = new SimpleDateFormat("HH:mm:ss");
            Date input = global_format.parse(arrival);
            // Render for View
            return output_format.format(input);
        } catch (Exception e){
            // Unparsable arrival is returned as stored
            return arrival;
        }
    }

    public boolean setArrival(String pArrival) {
        if (( (arrival != null && arrival.equals(pArrival)) || (arrival == null && pArrival == null) )){
            return false;
        }
        arrival = pArrival;
        isUpdated = true;
        return true;
    }

    public String getPhone() {
        return phone;
    }

    public boolean setPhone(String pPhone) {
        if (( (phone != null && phone.equals(pPhone)) || (phone == null && pPhone == null) )){
            return false;
        }
        phone = pPhone;
        return true;
    }

    /**
     * Unlike setUserId and setAudioUserID, no backup of the previous video id is kept.
     */
    public boolean setVideoUserID(String pVideoUserID) {
        if (( (videoUserID != null && videoUserID.equals(pVideoUserID)) || (videoUserID == null && pVideoUserID == null) )){
            return false;
        }
        Log.d(TAG, "XXX Set video user id: " + pVideoUserID);
        videoUserID = pVideoUserID;
        isUpdated = true;
        return true;
    }

    /**
     * Does this object have a V/P video entity ?
     *
     * @return true if V/P has separate video entity
     */
    public boolean haveVideoUser() {
        // Example: userID "A" with videoUserID "C" gives true; videoUserID "A" or an empty id
        // gives false.
        return (!TextUtils.isEmpty(getVideoUserID()) && !getVideoUserID().equals(getUserID()));
    }

    public String getTranslatedPexipConnectionMode() {
        return translatedPexipConnectionMode;
    }

    /**
     * The role is stored without comparison and without raising isUpdated.
     */
    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

    /**
     * Stored as given, with no change check and no isUpdated flag.
     */
    public void setTranslatedPexipConnectionMode(String pexipConnectionMode) {
        this.translatedPexipConnectionMode = pexipConnectionMode;
    }

    public String getPexipConnectionMode() {
        return pexipConnectionMode;
    }

    /**
     * Only the raw mode raises isUpdated when it changes; the translated form is set separately
     * and never does.
     */
    public boolean setPexipConnectionMode(String pPexipConnectionMode) {
        if (( (pexipConnectionMode != null && pexipConnectionMode.equals(pPexipConnectionMode)) || (pexipConnectionMode == null && pPexipConnectionMode == null) )){
            return false;
        }
        pexipConnectionMode = pPexipConnectionMode;
        isUpdated = true;
        return true;
    }

    /**
     * Id of the user this entity refers to
     *
     * @return the referenced user id, or an empty string if there is none
     */
    public String getReferenceUserId() {
        // No reference user
        return "";
    }
}
