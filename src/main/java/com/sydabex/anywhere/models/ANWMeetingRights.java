/*
 * Parses the settings page's answer once, at construction, and answers each right by looking its
 * key up on demand. Every getter goes through one private lookup, so a key that is absent or can't
 * be read as a boolean reads as a denied right rather than as an error.
 */
package com.sydabex.anywhere.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The participants' rights of the meeting, as the anw_Settings.aspx page answers them: a JSON
 * object of the fourteen "ParticipantsCan..." booleans (a missing one is false).
 */
public class ANWMeetingRights {

    private final JSONObject rights;

    /**
     * Throws JSONException when the text is not a JSON object, so a bad answer fails here and not
     * later in the getters.
     */
    public ANWMeetingRights(String json) throws JSONException {
        rights = new JSONObject(json);
    }

    private boolean right(String name) {
        // optBoolean returns false for a missing key and for a value it cannot read as a boolean.
        return rights.optBoolean(name);
    }

    /**
     * Each key string must match the JSON member name exactly; a misspelt key is never reported
     * and simply reads as false.
     */
    public boolean getParticipantsCanUsePublicChat() {
        return right("ParticipantsCanUsePublicChat");
    }

    public boolean getParticipantsCanUsePrivateChat() {
        return right("ParticipantsCanUsePrivateChat");
    }

    public boolean getParticipantsCanChatToModerators() {
        return right("ParticipantsCanChatToModerators");
    }

    public boolean getParticipantsCanChatToPresenters() {
        return right("ParticipantsCanChatToPresenters");
    }

    public boolean getParticipantsCanDialToThemselves() {
        return right("ParticipantsCanDialToThemselves");
    }

    public boolean getParticipantsCanAnnotateContent() {
        return right("ParticipantsCanAnnotateContent");
    }

    public boolean getParticipantsCanPrintContent() {
        return right("ParticipantsCanPrintContent");
    }

    public boolean getParticipantsCanSaveContent() {
        return right("ParticipantsCanSaveContent");
    }

    public boolean getParticipantsCanViewParticipantList() {
        return right("ParticipantsCanViewParticipantList");
    }

    public boolean getParticipantsCanViewContentList() {
        return right("ParticipantsCanViewContentList");
    }

    public boolean getParticipantsCanViewThumbnails() {
        return right("ParticipantsCanViewThumbnails");
    }

    public boolean getParticipantsCanViewContentNotBeingShared() {
        return right("ParticipantsCanViewContentNotBeingShared");
    }

    public boolean getParticipantsCanUsePublicFileTransfer() {
        return right("ParticipantsCanUsePublicFileTransfer");
    }

    public boolean getParticipantsCanUsePrivateFileTransfer() {
        return right("ParticipantsCanUsePrivateFileTransfer");
    }
}
