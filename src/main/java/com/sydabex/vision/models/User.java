/*
 * Models a conference user whose state changes through setters that each report whether anything
 * changed. Most setters compare the new value with the stored one and return false when they
 * match. Otherwise they store the value and raise isUpdated, which stays true until setIsUpdated
 * clears it. Name and mute state are not always read from this object: getUserName and isMuted
 * look up related users in the VisionConferenceController singleton, so their results depend on
 * that controller's current users. Constants give names to call-type and role values.
 */
package com.sydabex.vision.models;

import android.content.Context;

import com.sydabex.common.tools.Utils;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.R;
import com.sydabex.vision.controllers.VisionConferenceController;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class User {

    private static final String TAG = "User";

    static public final int CALL_TYPE_NO_CALL = 0;
    static public final int CALL_TYPE_INCOMING_CALL = 1;
    static public final int CALL_TYPE_OUTGOING_CALL = 2;
    static public final int CALL_TYPE_CALL_IN_PROGRESS = 3;

    static public final String USER_ROLE_MODERATOR = "0";
    static public final String USER_ROLE_PARTICIPANT = "1";
    static public final String USER_ROLE_PRESENTER = "2";

    /**
     * The different state of a participants
     */
    public enum UserIcon {
        SPEAKING, CALLING, WEB, AUDIO, MUTED, HOLDON, PUBLICCHAT, WAITING, NONE
    }

    protected boolean isPaired = false;
    /**
     * Raised by the change-detecting setters and never lowered by them; only setIsUpdated resets
     * it.
     */
    protected boolean isUpdated = false;

    protected String userID;
    protected String audioUserID;
    /**
     * Receives the previous userID each time setUserId actually changes it. bakupAudioUserID
     * likewise receives the previous audio id and is returned by getBackupAudioUserID.
     */
    protected String bakupUserID;
    protected String bakupAudioUserID;

    protected String userName;
    protected boolean isInLobby;
    protected boolean isTalking;
    protected boolean isHoldOn;
    protected boolean isMoving;
    protected boolean isMuted;
    protected boolean isMe;

    private String userRole;
    private String arrival;
    private int callType;

    protected String comment;
    protected String phone;

    public boolean getIsUpdated() {
        return isUpdated;
    }

    public void setIsUpdated(boolean value) {
        isUpdated = value;
    }

    public String getUserRole() {
        return userRole;
    }

    /**
     * Uses the same codes as the role constants; any other value returns an empty string, and null
     * must not be passed to the switch.
     */
    public static String getUserRoleString(Context context, String userRole) {
        String userRoleString = "";

        switch (userRole) {
            case User.USER_ROLE_MODERATOR:
                userRoleString = context.getString(R.string.common_moderator);
                break;

            case User.USER_ROLE_PRESENTER:
                userRoleString = context.getString(R.string.common_presenter);
                break;

            case User.USER_ROLE_PARTICIPANT:
                userRoleString = context.getString(R.string.common_participant);
                break;
        }

        return userRoleString;
    }

    /**
     * The constant is the receiver of equals, so a null role returns false instead of throwing.
     */
    public final boolean isModerator() {
        try {
            return USER_ROLE_MODERATOR.equals(userRole);
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }

        return false;
    }

    public final boolean isPresenter() {
        try {
            return USER_ROLE_PRESENTER.equals(userRole);
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }

        return false;
    }

    public final boolean isParticipant() {
        try {
            return USER_ROLE_PARTICIPANT.equals(userRole);
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }

        return false;
    }

    /**
     * Two nulls count as equal, so setting null on a user with no role returns false. Any real
     * change raises isUpdated.
     */
    public boolean setUserRole(String userRole) {
        if ((this.userRole != null && this.userRole.equals(userRole)) ||
                (this.userRole == null && userRole == null)) {
            return false;
        }
        // Update user
        this.userRole = userRole;
        this.isUpdated = true;
        return true;
    }

    public final int getCallType() {
        return callType;
    }

    public boolean setCallType(int callType) {
        if (this.callType == callType) {
            return false;
        }
        // Update user
        this.callType = callType;
        this.isUpdated = true;
        return true;
    }

    public String getUserID() {
        return userID;
    }

    /**
     * Asks the controller for this user's reference user and returns that user's id, or null when
     * the controller returns no user.
     */
    public String getReferenceUserId()
    {
        VisionUser user = VisionConferenceController.getInstance().getReferenceUserWithId(userID);

        return user == null ? null : user.userID;
    }

    /**
     * The old id moves to bakupUserID only when the id actually changes, so a repeated call with
     * the same id keeps the earlier backup.
     */
    public boolean setUserId(String userId) {
        if ((userID != null && userID.equals(userId)) || (userID == null && userId == null)) {
            return false;
        }
        // Update user
        bakupUserID = userID;
        this.userID = userId;
        this.isUpdated = true;
        return true;
    }

    public String getAudioUserID() {
        return audioUserID;
    }

    public String getBackupAudioUserID() {
        return bakupAudioUserID;
    }

    public boolean setAudioUserID(String audioUserId) {
        if ((audioUserID != null && audioUserID.equals(audioUserId)) || (audioUserID == null && audioUserId == null)) {
            return false;
        }
        ANWDebug.log(TAG, "Set audio user id: " + audioUserId);
        // Update user
        bakupAudioUserID = audioUserID;
        this.audioUserID = audioUserId;
        this.isUpdated = true;
        return true;
    }

    /**
     * haveAudioUser is true when the audio id is set and differs from the user id, so the audio
     * side is a separate entry; isAudioUser is true when the two ids match. With user "w1", audio
     * "a1" makes this true and isAudioUser false, audio "w1" gives the reverse, and an empty audio
     * id makes both false.
     */
    public boolean haveAudioUser() {
        return !Utils.isEmpty(getAudioUserID()) && !getAudioUserID().equals(getUserID());
    }

    public boolean isAudioUser() {
        return !Utils.isEmpty(getAudioUserID()) && getAudioUserID().equals(getUserID());
    }

    public boolean setIsPaired(Boolean value) {
        if (isPaired == value) {
            return false;
        }
        isPaired = value;
        isUpdated = true;
        return true;
    }

    public Boolean IsPaired() {
        return isPaired;
    }

    /**
     * When the reference id differs from this user's id, the name comes from the referenced user
     * if the controller finds one; otherwise, or when the ids match, this object's own name is
     * returned. userID must be non-null, since equals is called on it.
     */
    public String getUserName() {

        String referencedUserId = getReferenceUserId();

        if (!userID.equals(referencedUserId)) {
            VisionUser user = VisionConferenceController.getInstance().getUserById(referencedUserId);

            return user != null ? user.getUserName() : userName;
        }

        return userName;
    }

    public boolean setUserName(String name) {
        if ((userName != null && userName.equals(name)) || (userName == null && name == null)) {
            return false;
        }

        ANWDebug.log(TAG, "Change name of user " + userID + " - " + name);

        // Update user
        this.userName = name;
        this.isUpdated = true;
        return true;
    }

    public boolean isMe() {
        return isMe;
    }

    public boolean setMe(boolean value) {
        if (isMe == value) {
            return false;
        }
        isMe = value;
        isUpdated = true;
        return true;
    }

    /**
     * With a linked audio user that the controller holds, the mute state is read from that entry
     * and the local isMuted is ignored.
     */
    public boolean isMuted() {
        // equals is called on getUserID, so a user with a non-empty audio id needs a non-null user
        // id here.
        if (!Utils.isEmpty(getAudioUserID()) && !getUserID().equals(getAudioUserID())) {
            VisionUser audioUser = VisionConferenceController.getInstance().getUserById(getAudioUserID());
            if (audioUser != null) {
                return audioUser.isMuted();
            }
        }
        return isMuted;
    }

    public boolean setMuted(boolean value) {
        if (isMuted == value) {
            return false;
        }
        isMuted = value;
        isUpdated = true;
        return true;
    }

    public boolean isInLobby() {
        return isInLobby;
    }

    public boolean setInLobby(boolean value) {
        if (isInLobby == value) {
            return false;
        }
        isInLobby = value;
        isUpdated = true;
        return true;
    }

    public boolean isTalking() {
        return isTalking;
    }

    /**
     * Unlike most setters, this does not raise isUpdated, so a change in talking state shows only
     * in the return value.
     */
    public boolean setTalking(boolean value) {
        if (isTalking == value) {
            return false;
        }
        isTalking = value;
        return true;
    }

    public boolean isHoldOn() {
        return isHoldOn;
    }

    public boolean setHoldOn(boolean value) {
        if (isHoldOn == value) {
            return false;
        }
        isHoldOn = value;
        isUpdated = true;
        return true;
    }


    public boolean isMoving() {
        return isMoving;
    }

    public boolean setMoving(boolean value) {
        if (isMoving == value) {
            return false;
        }
        isMoving = value;
        isUpdated = true;
        return true;
    }

    public String getComment() {
        return comment;
    }

    public boolean setComment(String value) {
        if ((comment != null && comment.equals(value)) || (comment == null && value == null)) {
            return false;
        }
        this.comment = value;
        isUpdated = true;
        return true;
    }

    /**
     * Reformats an arrival stored as year, month, day, hour, minute and second joined by hyphens
     * into hour:minute:second. For example, a value whose last three fields are 14, 05 and 09
     * becomes "14:05:09". If parsing throws, the stored string is returned unchanged.
     */
    public String getArrival() {
        String resultDate = "";

        try {
            DateFormat fileDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            DateFormat consoleDateFormat = new SimpleDateFormat("HH:mm:ss");

            Date date = fileDateFormat.parse(arrival);

            resultDate = consoleDateFormat.format(date);
        } catch (Exception ex) {
            resultDate = arrival;
        }

        return resultDate;
    }

    public boolean setArrival(String value) {
        if ((arrival != null && arrival.equals(value)) || (arrival == null && value == null)) {
            return false;
        }
        this.arrival = value;
        isUpdated = true;
        return true;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Like setTalking, this returns whether the phone changed but leaves isUpdated untouched.
     */
    public boolean setPhone(String value) {
        if ((phone != null && phone.equals(value)) || (phone == null && value == null)) {
            return false;
        }
        this.phone = value;
        return true;
    }

    /**
     * Only the user id is set. Every flag starts false, callType starts at 0 (CALL_TYPE_NO_CALL),
     * and the role and other strings start null, so each role check returns false.
     */
    public User(String userID) {
        this.userID = userID;
    }

}
