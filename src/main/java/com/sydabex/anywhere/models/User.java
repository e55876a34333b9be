/*
 * Holds the state of one conference participant, where each setter compares the new value with the
 * stored one, returns false and changes nothing when they match, and otherwise stores it and, for
 * most fields, raises the isUpdated flag that callers read with getIsUpdated and clear with
 * setIsUpdated. Several getters (getReferenceUserId, getUserName, isMuted) consult the
 * ANWConferenceController singleton, so their result depends on which users the controller
 * currently holds. Identity is tracked through userID and audioUserID: equal ids mark an
 * audio-only record, different non-empty ids mark a linked audio user, and each id setter keeps
 * the previous value in a backup field.
 */
package com.sydabex.anywhere.models;

import android.content.Context;

import com.sydabex.anywhere.R;
import com.sydabex.anywhere.controllers.ANWConferenceController;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.util.ANWDebug;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class User
{
    private static final String TAG = "User";

    /**
     * Call states; setCallType accepts any int without checking it against these, and a new
     * instance starts at 0, which equals CALL_TYPE_NO_CALL.
     */
    public static final int CALL_TYPE_NO_CALL = 0;
    public static final int CALL_TYPE_INCOMING_CALL = 1;
    public static final int CALL_TYPE_OUTGOING_CALL = 2;
    public static final int CALL_TYPE_CALL_IN_PROGRESS = 3;

    public enum UserIcon
    {
        SPEAKING,
        CALLING,
        WEB,
        AUDIO,
        MUTED,
        HOLDON,
        PUBLICCHAT,
        WAITING,
        NONE
    }

    /**
     * Roles are kept as strings; getUserRoleString maps these three to localized labels and any
     * other value to "", while a null role throws NullPointerException because Java's switch on a
     * String rejects null.
     */
    public static final String USER_ROLE_MODERATOR = "0";
    public static final String USER_ROLE_PARTICIPANT = "1";
    public static final String USER_ROLE_PRESENTER = "2";

    private int callType;
    protected String comment;
    protected boolean isMoving;
    protected boolean isMe;
    protected boolean isHoldOn;
    /**
     * Change flag set by most setters and never cleared by this class itself; it stays true until
     * a caller resets it through setIsUpdated.
     */
    protected boolean isUpdated;
    protected boolean isPaired;
    protected boolean isInLobby;
    private String arrival;
    protected String phone;
    protected boolean isTalking;
    protected boolean isMuted;

    private String userRole;

    public boolean getIsUpdated()
    {
        return isUpdated;
    }

    public void setIsUpdated(boolean value)
    {
        isUpdated = value;
    }

    public String getUserRole()
    {
        return userRole;
    }

    public static String getUserRoleString(Context context, String role)
    {
        switch (role)
        {
            case USER_ROLE_MODERATOR:
                return context.getString(R.string.common_moderator);
            case USER_ROLE_PARTICIPANT:
                return context.getString(R.string.common_participant);
            case USER_ROLE_PRESENTER:
                return context.getString(R.string.common_presenter);

        }

        return "";
    }

    /**
     * Calling equals on the constant means a null userRole simply yields false rather than
     * throwing.
     */
    public final boolean isModerator()
    {
        try
        {
            return USER_ROLE_MODERATOR.equals(userRole);
        } catch (Exception ex)
        {
            ANWDebug.log(TAG, ex);
            return false;
        }
    }

    public final boolean isPresenter()
    {
        try
        {
            return USER_ROLE_PRESENTER.equals(userRole);
        } catch (Exception ex)
        {
            ANWDebug.log(TAG, ex);
            return false;
        }
    }

    public final boolean isParticipant()
    {
        try
        {
            return USER_ROLE_PARTICIPANT.equals(userRole);
        } catch (Exception ex)
        {
            ANWDebug.log(TAG, ex);
            return false;
        }
    }

    public boolean setUserRole(String value)
    {
        // Null-aware equality: two nulls count as unchanged, so setting null on a null role
        // returns false and leaves isUpdated untouched.
        if ((userRole != null && userRole.equals(value)) || (userRole == null && value == null))
        {
            return false;
        }

        isUpdated = true;

        userRole = value;

        return true;
    }

    public final int getCallType()
    {
        return callType;
    }

    public boolean setCallType(int value)
    {
        if (callType == value)
        {
            return false;
        }

        isUpdated = true;

        callType = value;

        return true;
    }

    public String getUserID()
    {
        return userID;
    }

    /**
     * Resolves this user's reference user through the controller; returns null when the controller
     * has no reference user for userID.
     */
    public String getReferenceUserId()
    {
        ANWConferenceController controller = ANWConferenceController.getInstance();
        User referenceUser = controller.getReferenceUserWithId(userID);

        if (referenceUser == null)
        {
            return null;
        }

        return referenceUser.userID;
    }

    public boolean setUserId(String value)
    {
        if ((userID != null && userID.equals(value)) || (userID == null && value == null))
        {
            return false;
        }

        isUpdated = true;

        // Only one earlier id is kept, so a second change overwrites the first backup.
        bakupUserID = userID;
        userID = value;

        return true;
    }

    /**
     * If the user is connected with audio only, this is the id that the user should have in the Video Conference.
     * For normal users or video users, this is equal to the UserID
     */
    protected String audioUserID;

    /**
     * The audio only user could become in one of these two states: <p/>
     * - paired to a regular user, this means that it is on hold <p/>
     * - on his own. This is like that the regular user disconnected from the conference, and it will shortly reconnect as audio only user <p/>
     */
    public String getAudioUserID()
    {
        return audioUserID;
    }

    protected String bakupAudioUserID;
    protected String bakupUserID;

    public String getBackupAudioUserID()
    {
        return bakupAudioUserID;
    }

    public boolean setAudioUserID(String value)
    {
        if ((audioUserID != null && audioUserID.equals(value)) || (audioUserID == null && value == null))
        {
            return false;
        }

        ANWDebug.log(TAG, "Set audio user id: " + value);

        isUpdated = true;

        // The replaced audio id is kept in bakupAudioUserID, readable through
        // getBackupAudioUserID; as with the user id, only the most recent previous value survives.
        bakupAudioUserID = audioUserID;
        audioUserID = value;

        return true;
    }

    protected String userID;

    /**
     * For userID "a": audioUserID "b" makes haveAudioUser true and isAudioUser false, audioUserID
     * "a" gives the reverse, and an empty audioUserID makes both false.
     */
    public boolean haveAudioUser()
    {
        return !Utils.isEmpty(getAudioUserID()) && !getAudioUserID().equals(getUserID());
    }

    public boolean isAudioUser()
    {
        return !Utils.isEmpty(getAudioUserID()) && getAudioUserID().equals(getUserID());
    }

    public boolean setIsPaired(Boolean value)
    {
        // The Boolean argument is unboxed for this comparison, so passing null throws
        // NullPointerException; callers must pass a non-null value.
        if ((isPaired == value))
        {
            return false;
        }

        isPaired = value;
        isUpdated = true;

        return true;
    }

    public Boolean IsPaired()
    {
        return isPaired;
    }

    protected String userName;

    public String getUserName()
    {
        // When the reference id differs from this user's id, including when it is null, the name
        // is taken from the controller's user with that id, and the local userName is returned
        // only if no such user is found; userID must be non-null here because equals is called on
        // it.
        String referenceUserId = getReferenceUserId();
        if (!userID.equals(referenceUserId))
        {
            User u = ANWConferenceController.getInstance().getUserById(referenceUserId);
            if (u != null)
            {
                return u.getUserName();
            }
        }

        return userName;
    }

    public boolean setUserName(String value)
    {
        if ((userName != null && userName.equals(value)) || (userName == null && value == null))
        {
            return false;
        }

        ANWDebug.log(TAG, "Change name of user " + userID + " - " + value);

        isUpdated = true;

        userName = value;

        return true;
    }

    public boolean isMe()
    {
        return isMe;
    }

    public boolean setMe(boolean value)
    {
        if (isMe == value)
        {
            return false;
        }

        isUpdated = true;

        isMe = value;

        return true;
    }

    /**
     * When a separate audio user is linked and the controller holds it, mute state is read from
     * that user's record in the controller rather than from this field.
     */
    public boolean isMuted()
    {
        // Only a separate linked audio user redirects the mute state; for an audio-only record
        // (equal ids) or an empty audio id the local field is used, as it is when the controller
        // no longer holds the audio user.
        if (!Utils.isEmpty(getAudioUserID()) && !getUserID().equals(getAudioUserID()))
        {
            User u = ANWConferenceController.getInstance().getUserById(getAudioUserID());
            if (u != null)
            {
                return u.isMuted();
            }
        }

        return isMuted;
    }

    public boolean setMuted(boolean value)
    {
        if (isMuted == value)
        {
            return false;
        }

        isUpdated = true;

        isMuted = value;

        return true;
    }

    public boolean isInLobby()
    {
        return isInLobby;
    }

    public boolean setInLobby(boolean value)
    {
        if (isInLobby == value)
        {
            return false;
        }

        isUpdated = true;

        isInLobby = value;

        return true;
    }

    public boolean isTalking()
    {
        return isTalking;
    }

    public boolean setTalking(boolean value)
    {
        // Unlike the other setters, a talking change does not raise isUpdated, so callers relying
        // on that flag will not see it; the true return value is the only signal.
        if (isTalking == value)
        {
            return false;
        }

        //Talking is not tracked
        isTalking = value;

        return true;
    }

    public boolean isHoldOn()
    {
        return isHoldOn;
    }

    public boolean setHoldOn(boolean value)
    {
        if (isHoldOn == value)
        {
            return false;
        }

        isUpdated = true;

        isHoldOn = value;

        return true;
    }

    public boolean isMoving()
    {
        return isMoving;
    }

    public boolean setMoving(boolean value)
    {
        if (isMoving == value)
        {
            return false;
        }

        isUpdated = true;

        isMoving = value;

        return true;
    }

    public String getComment()
    {
        return comment;
    }

    public boolean setComment(String value)
    {
        if ((comment != null && comment.equals(value)) || (comment == null && value == null))
        {
            return false;
        }

        isUpdated = true;

        comment = value;

        return true;
    }

    public String getArrival()
    {
        try
        {
            // The stored arrival is expected in the yyyy-MM-dd-HH-mm-ss pattern and is reduced to
            // its time of day as HH:mm:ss; both formatters use the default time zone, so the hour
            // is not shifted.
            DateFormat dateFormatSource = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            DateFormat dateFormatTarget = new SimpleDateFormat("HH:mm:ss");

            Date date = dateFormatSource.parse(arrival);

            return dateFormatTarget.format(date);


        } catch (Exception e)
        {
        }

        return arrival;
    }

    public boolean setArrival(String value)
    {
        if ((arrival != null && arrival.equals(value)) || (arrival == null && value == null))
        {
            return false;
        }

        isUpdated = true;

        arrival = value;

        return true;
    }

    public String getPhone()
    {
        return phone;
    }

    public boolean setPhone(String value)
    {
        // Same null-aware comparison as the other string setters, but a phone change leaves
        // isUpdated untouched.
        if ((phone != null && phone.equals(value)) || (phone == null && value == null))
        {
            return false;
        }

        //It looks this thing is not tracked by anything

        phone = value;

        return true;
    }

    /**
     * Only the id is set; every other field starts at null, false or 0, and audioUserID stays
     * null, so haveAudioUser and isAudioUser are both false until setAudioUserID is called.
     */
    public User(String id)
    {
        userID = id;
    }

}
