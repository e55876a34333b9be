/*
 * Holds one conference attendee's display state (name, role, mute and talking flags) together with
 * up to three identifiers: web, audio and video. getMainId picks one of these identifiers as the
 * attendee's key, and toString prints it for a compact log line. merge folds another record into
 * this one by filling in identifiers that are still empty. The identifier setters and two of the
 * getters are package-private, so only code in this package can change them.
 */
package com.sydabex.vision.models;

import android.content.Context;

import com.sydabex.common.tools.Utils;
import com.sydabex.vision.R;

public class Attendee {

    private final static String TAG = Attendee.class.getSimpleName();

    private String userName;
    private boolean isMuted;
    private boolean isTalking;
    private boolean isMe;
    private boolean isWaitingForMuteState;
    private boolean isHoldOn;
    private boolean isMoving;
    private boolean isOpen;
    private int callType;

    private String arrival;
    private boolean isInLobby;
    private String userRole;

    public String getUserRole() {
        return userRole;
    }

    // User Identifiers
    private boolean isPaired;
    private String webUserId;
    private String audioUserId;
    private String videoUserId;

    private String phone;
    private String comment;
    private String translatedPexipConnectionMode;

    public String getTranslatedPexipConnectionMode() {
        return translatedPexipConnectionMode;
    }

    public void setTranslatedPexipConnectionMode(String translatedPexipConnectionMode) {
        this.translatedPexipConnectionMode = translatedPexipConnectionMode;
    }

    void setWebUserId(String userId) {
        this.webUserId = userId;
    }

    void setAudioUserId(String userId) {
        this.audioUserId = userId;
    }

    void setVideoUserId(String userId) {
        this.videoUserId = userId;
    }

    String getWebUserId() {
        return webUserId;
    }

    String getVideoUserId() {
        return videoUserId;
    }

    public String getAudioUserId() {
        return audioUserId;
    }

    public void setUserName(String name) {
        this.userName = name;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isWaitingForMuteState() {
        return isWaitingForMuteState;
    }

    public boolean isMuted() {
        return isMuted;
    }

    public boolean isTalking() {
        return isTalking;
    }

    /**
     * Maps the role code to a localized label: "0" gives the moderator string, "2" the presenter
     * string and "1" the participant string. Any other code returns an empty string. The code must
     * be non-null, because a switch on a null String throws NullPointerException.
     */
    public static String getUserRoleString(Context context, String userRole) {
        String userRoleString = "";

        switch (userRole) {
            case "0":
                userRoleString = context.getString(R.string.common_moderator);
                break;

            case "2":
                userRoleString = context.getString(R.string.common_presenter);
                break;

            case "1":
                userRoleString = context.getString(R.string.common_participant);
                break;
        }

        return userRoleString;
    }

    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

    public void setWaitingForMuteState(boolean isWaitingForMuteState) {
        this.isWaitingForMuteState = isWaitingForMuteState;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void setMuted(boolean isMuted) {
        this.isMuted = isMuted;

    }

    public void setTalking(boolean isTalking) {
        this.isTalking = isTalking;

    }

    public boolean isMe() {
        return isMe;
    }

    public void setMe(boolean isMe) {
        this.isMe = isMe;
    }

    /**
     * Returns the first non-empty identifier in the order web, audio, video, or an empty string
     * when all three are empty. For example, with web empty, audio "a7" and video "v3" the result
     * is "a7"; once a web id is set, it takes over as the main id.
     */
    public String getMainId() {
        String id = "";
        if (!Utils.isEmpty(webUserId))
            id = webUserId;
        else if (!Utils.isEmpty(audioUserId))
            id = audioUserId;
        else if (!Utils.isEmpty(videoUserId))
            id = videoUserId;
        return id;
    }


    @Override
    public String toString() {
        // Prints the chosen main id first and then each raw id as stored, so an unset id appears
        // as "null"; the suffixes mark muted and local attendees.
        return  "Main ID: " + getMainId() +
                " - A:" + audioUserId +
                " - W:" + webUserId +
                " - V:" + videoUserId +
                " - TranslatedPexipConnectionMode:" + translatedPexipConnectionMode +
                (isMuted() ? " (muted)" : "") +
                (isMe() ? " (me)" : "");
    }

    /**
     * Copies into this attendee only what it lacks, and c must be non-null. isMe can become true
     * but is never cleared here. The web id, video id and translated connection mode are taken
     * from c only when c's value is non-empty and this one's is empty, so values already present
     * are kept.
     */
    public void merge(Attendee c) {
        if (c.isMe())
            this.isMe = true;
        if (!Utils.isEmpty(c.webUserId) && Utils.isEmpty(this.webUserId))
            this.webUserId = c.webUserId;
        if (!Utils.isEmpty(c.videoUserId) && Utils.isEmpty(this.videoUserId))
            this.videoUserId = c.videoUserId;
        if (!Utils.isEmpty(c.translatedPexipConnectionMode) && Utils.isEmpty(this.translatedPexipConnectionMode))
            this.translatedPexipConnectionMode = c.translatedPexipConnectionMode;
    }
}
