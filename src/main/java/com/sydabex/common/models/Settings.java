package com.sydabex.common.models;

import com.sydabex.common.controllers.Constants;

/**
 * This class stores all the settings used on the different fragments
 */
public class Settings {
    // Gui and intern states
    public boolean muteOnEntry;
    public boolean videoOnEntry;
    public boolean globalVideoTweakMode;
    public boolean loginFromLink = false;

    // Parameters related to authentication
    public boolean saveSettings;
    public boolean moderator;
    /**
     * Codes are kept as strings. Fields never assigned stay null, unlike RSPConferenceRights,
     * where missing strings become empty.
     */
    public String modPIN;
    public String partPIN;
    public String OTMCode;
    public String confRef;
    public LoginResponse loginResponse;
    public String customLogin;
    public String customPassword;

    // Parameters related to audio setup
    public boolean isOTMCapable = false;
    public Constants.AudioMode audioMode;

    // Url for the servers
    public String urlServer;
    public String mwpServer;
    public String userName;
}
