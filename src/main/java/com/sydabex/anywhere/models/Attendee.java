package com.sydabex.anywhere.models;

import android.content.Context;

import com.sydabex.anywhere.R;
import com.sydabex.common.tools.Utils;

/**
 * Representation of a User in the participants list.
 */
public class Attendee
{
    /**
     * App component name string.
     */
    private static final String TAG = "Attendee";

    private int callType;
    private String comment;
    private boolean isMoving;
    private boolean isMe;
    private boolean isHoldOn;
    private boolean isPaired;
    private boolean isInLobby;
    private String arrival;
    private String phone;
    private boolean isOpen;
    private boolean isTalking;
    private boolean isMuted;
    private boolean isWaitingForMuteState;

    private String userRole;

    private String translatedPexipConnectionMode;

    /**
     * The id of the account used by this user to connect via Web Share; NULL if the user is not using this type of sharing
     */
    private String webUserId;

    /**
     * The id used to identify an audio-only user in the Pexip conference
     */
    private String audioUserId;

    /**
     * The id used to identify a video user in the Pexip conference
     */
    private String videoUserId;
    private String userName;

    /**
     * Set the id of the user connected via Web Share
     * @param id the web share id of the user
     */
    void setWebUserId(String id)
    {
        webUserId = id;
    }

    /**
     * Set the id of the user connected via Pexip using audio
     * @param id the audio id of the user
     */
    void setAudioUserId(String id)
    {
        audioUserId = id;
    }

    /**
     * Set the id of the user connected via Pexip using video
     * @param id the video id of the user
     */
    void setVideoUserId(String id)
    {
        videoUserId = id;
    }

    /**
     * Returns the id of the user connected via Web Share
     * @return the web share id of the user.
     */
    String getWebUserId()
    {
        return  webUserId;
    }

    /**
     * Returns the id of the user connected to Pexip with video
     * @return the video id of the user.
     */
    String getVideoUserId()
    {
        return videoUserId;
    }

    /**
     * Returns the id of the user connected to Pexip with audio
     * @return the audio id of the user.
     */
    public String getAudioUserId()
    {
        return audioUserId;
    }

    /**
     * Sets the user name.
     *
     * @param name the new user name
     */
    public void setUserName(String name)
    {
        this.userName = name;
    }

    /**
     * Returns the user name.
     *
     * @return the user name.
     */
    public String getUserName()
    {
        return userName;
    }

    public boolean isWaitingForMuteState()
    {
        return isWaitingForMuteState;
    }

    public boolean isMuted()
    {
        return isMuted;
    }

    public boolean isTalking()
    {
        return isTalking;
    }

    public String getUserRole()
    {
        return userRole;
    }

    /**
     * The role must not be null, because a switch on a null String throws NullPointerException.
     * Any value other than the three User role constants gives an empty string. This matches
     * User.getUserRoleString.
     */
    public static String getUserRoleString(Context context, String role)
    {
        switch (role)
        {
            case User.USER_ROLE_MODERATOR:
                return context.getString(R.string.common_moderator);
            case User.USER_ROLE_PARTICIPANT:
                return context.getString(R.string.common_participant);
            case User.USER_ROLE_PRESENTER:
                return context.getString(R.string.common_presenter);

        }

        return "";
    }

    public String getTranslatedPexipConnectionMode()
    {
        return translatedPexipConnectionMode;
    }

    public void setUserRole(String userRole)
    {
        this.userRole = userRole;
    }

    public void setTranslatedPexipConnectionMode(String translatedPexipConnectionMode)
    {
        this.translatedPexipConnectionMode = translatedPexipConnectionMode;
    }

    public void setWaitingForMuteState(boolean waitingForMuteState)
    {
        isWaitingForMuteState = waitingForMuteState;
    }

    public boolean isOpen()
    {
        return isOpen;
    }

    public void setMuted(boolean muted)
    {
        isMuted = muted;
    }

    public void setTalking(boolean talking)
    {
        isTalking = talking;
    }

    /**
     * User is the local attendee
     * @return true if user is local attendee
     */
    public boolean isMe()
    {
        return isMe;
    }

    public void setMe(boolean isMe)
    {
        this.isMe = isMe;
    }

    /**
     * Picks one id to identify this attendee, in fixed priority: Web Share id, then audio id, then
     * video id. Utils.isEmpty is used for each check, so an id that Utils.isEmpty rejects falls
     * through to the next one. For example, with web "", audio "a7" and video "v3", the result is
     * "a7".
     */
    public String getMainId()
    {
        if (!Utils.isEmpty(webUserId))
        {
            return webUserId;
        }

        if (!Utils.isEmpty(audioUserId))
        {
            return audioUserId;
        }

        if (!Utils.isEmpty(videoUserId))
        {
            return videoUserId;
        }

        // When no id is set, an empty string comes back rather than null, so callers can use the
        // result in string operations without a null check.
        return "";
    }

    @Override
    public String toString()
    {
        // The main id comes first and is followed by each raw id, so a null id prints as "null".
        return "Main ID: " + getMainId()
                + " - A:" + audioUserId
                + " - W:" + webUserId
                + " - V:" + videoUserId
                + " - TranslatedPexipConnectionMode:" + translatedPexipConnectionMode
                + (isMuted() ? " (muted)" : "")
                + (isMe() ? " (me)" : "");
    }

    /**
     * Folds a second record for the same person into this one. Values already present here always
     * win. Fields from other only fill gaps, and other is never changed.
     */
    public void merge(Attendee other)
    {
        // isMe can only be turned on by a merge, never cleared, so once either record is the local
        // attendee the merged one is too.
        if (other.isMe())
        {
            isMe = true;
        }

        // An existing non-empty Web Share id is kept. The id from other is copied only when this
        // one is empty.
        if (! Utils.isEmpty(other.webUserId))
        {
            if (Utils.isEmpty(webUserId))
            {
                webUserId = other.webUserId;
            }
        }

        if (! Utils.isEmpty(other.audioUserId))
        {
            if (Utils.isEmpty(audioUserId))
            {
                audioUserId = other.audioUserId;
            }
        }

        if (! Utils.isEmpty(other.videoUserId))
        {
            if (Utils.isEmpty(videoUserId))
            {
                videoUserId = other.videoUserId;
            }
        }

        // The connection mode follows the same fill-only rule as the ids.
        if (! Utils.isEmpty(other.translatedPexipConnectionMode))
        {
            if (Utils.isEmpty(translatedPexipConnectionMode))
            {
                translatedPexipConnectionMode = other.translatedPexipConnectionMode;
            }
        }
    }
}
