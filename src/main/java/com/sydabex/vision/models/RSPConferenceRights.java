/*
 * Holds the current conference's rights and settings as public static fields, filled in one pass
 * by Initialize from a JSON string. Each key is read through a helper that swallows lookup errors
 * and returns a fallback: "" for text, false for flags and -1 for numbers. This way one missing or
 * mistyped key leaves the rest of the parse intact. Because the fields are static, every reader in
 * the process sees the values from the most recent parse that got past the JSON constructor.
 * Before any call they hold Java's defaults: false, 0 and null.
 */
package com.sydabex.vision.models;

import android.util.Log;

import org.json.JSONObject;

public class RSPConferenceRights {

    private static final String TAG = "RSPConferenceRights";

    /**
     * These flags are written only by Initialize. A key that is absent from the JSON, or whose
     * value JSONObject cannot read as a boolean, sets the flag to false rather than keeping its
     * earlier value.
     */
    public static boolean isAudioConference;

    public static boolean isAudioConsoleEnabled;

    public static boolean isAudioDialOutEnabled;

    public static boolean isAudioPopupEnabled;

    public static boolean isAutoStartVoip;

    public static boolean isBillingCodeButtonDisplayed;

    public static boolean isCSButtonDisplayed;

    public static boolean isContentBankEnabled;

    public static boolean isDesktopSharingEnabled;

    public static boolean isRemoteControlAllowed;

    public static boolean isDialOutButtonDisplayed;

    public static boolean isDocumentSharingEnabled;

    public static boolean isHelpSectionDisplayed;

    public static boolean isInviteEnabled;

    public static boolean isPairingOptional;

    public static boolean isRecordingAllowed;

    public static boolean isScheduled;

    public static boolean isWebConference;

    public static boolean isModeratorInvitationAllowed;

    public static boolean isModeratorApplicationSharingAllowed;

    public static boolean isPresenterApplicationSharingAllowed;

    public static boolean isPrivateFileTransferAllowed;

    public static boolean isPublicFileTransferAllowed;

    public static boolean isChatAllowed;

    public static boolean isVoipAllowed;

    public static boolean isVideoAllowed;

    public static boolean isVoipServerLinkedToGroup;

    public static boolean isVideoServerLinkedToGroup;

    public static boolean isBridgeVoIpAvailable;

    public static boolean isSocialNetworkEnabled;

    public static boolean disconnectAllWhenModeratorExits;

    public static boolean startInterfaceInWebConference;

    /**
     * Set through getInt, so an absent or non-numeric key yields -1, which differs from a real 0.
     * Before the first Initialize the value is 0.
     */
    public static int promotionalMessageId;

    public static int sharingTimeout;

    public static int timeOfCountdownBeforeAnimation;

    public static boolean isCallMeBackPopupEnabled;

    public static boolean isBrowserFlushable;

    public static boolean isVideoAllowedForParticipants;

    public static boolean isPromotionalMessageActive;

    /**
     * Text settings fall back to an empty string rather than null when their key is missing. Only
     * before the first Initialize do they hold null.
     */
    public static String conferenceRef;

    public static String urlReferrer;

    public static String redirectionUrl;

    public static String redirectionParticipantUrl;

    public static String videoLayoutMode;

    public static String swfFile;

    public static int appShareCurrentQuality;

    public static String securityKey;

    public static String reconString;

    public static String cookieDomain;

    public static String hostHeader;

    public static String brandingGUID;

    public static String masterBrandingID;

    public static boolean isWhiteLabel;

    public static String browserName;

    public static String browserVersion;

    public static String platformName;

    public static String platformVersion;

    public static boolean isPhoneExtensionManaged;

    /**
     * Unlike the other flags, this one becomes true when its key is absent; the check is at the
     * end of Initialize.
     */
    public static boolean isVisionVideoAllowed;

    /**
     * Parses the JSON and overwrites every field in turn. If the string is not a valid JSON
     * object, the constructor throws before any assignment, the exception is logged and no field
     * changes, so the previous values remain. Otherwise the order of assignments does not affect
     * the result, since each helper reads one key independently.
     */
    public static void Initialize(String conferenceRightData) {

        try {
            JSONObject conferenceRightJson = new JSONObject(conferenceRightData);

            brandingGUID = getString(conferenceRightJson, "brandingGUID");

            masterBrandingID = getString(conferenceRightJson, "masterBrandingID");

            hostHeader = getString(conferenceRightJson, "hostHeader");

            isAudioConference = getBoolean(conferenceRightJson, "isAudioConference");

            isAudioConsoleEnabled = getBoolean(conferenceRightJson, "isAudioConsoleEnabled");

            isAudioPopupEnabled = getBoolean(conferenceRightJson, "isAudioPopupEnabled");

            isAudioDialOutEnabled = getBoolean(conferenceRightJson, "isAudioDialOutEnabled");

            isAutoStartVoip = getBoolean(conferenceRightJson, "isAutoStartVoip");

            isBillingCodeButtonDisplayed = getBoolean(conferenceRightJson, "isBillingCodeButtonDisplayed");

            isBrowserFlushable = getBoolean(conferenceRightJson, "isBrowserFlushable");

            isCallMeBackPopupEnabled = getBoolean(conferenceRightJson, "isCallMeBackPopupEnabled");

            isContentBankEnabled = getBoolean(conferenceRightJson, "isContentBankEnabled");

            isCSButtonDisplayed = getBoolean(conferenceRightJson, "isCSButtonDisplayed");

            isDesktopSharingEnabled = getBoolean(conferenceRightJson, "isDesktopSharingEnabled");

            isRemoteControlAllowed = getBoolean(conferenceRightJson, "isRemoteControlAllowed");

            isDialOutButtonDisplayed = getBoolean(conferenceRightJson, "isDialOutButtonDisplayed");

            isDocumentSharingEnabled = getBoolean(conferenceRightJson, "isDocumentSharingEnabled");

            isHelpSectionDisplayed = getBoolean(conferenceRightJson, "isHelpSectionDisplayed");

            isInviteEnabled = getBoolean(conferenceRightJson, "isInviteEnabled");

            isPairingOptional = getBoolean(conferenceRightJson, "isPairingOptional");

            isRecordingAllowed = getBoolean(conferenceRightJson, "isRecordingAllowed");

            isScheduled = getBoolean(conferenceRightJson, "isScheduled");

            isWebConference = getBoolean(conferenceRightJson, "isWebConference");

            isPromotionalMessageActive = getBoolean(conferenceRightJson, "isPromotionalMessageActive");

            // The id is read even when isPromotionalMessageActive is false; an absent id becomes
            // -1.
            promotionalMessageId = getInt(conferenceRightJson, "promotionalMessageId");

            isModeratorInvitationAllowed = getBoolean(conferenceRightJson, "isModeratorInvitationAllowed");

            isModeratorApplicationSharingAllowed = getBoolean(conferenceRightJson, "isModeratorApplicationSharingAllowed");

            isPresenterApplicationSharingAllowed = getBoolean(conferenceRightJson, "isPresenterApplicationSharingAllowed");

            isPrivateFileTransferAllowed = getBoolean(conferenceRightJson, "isPrivateFileTransferAllowed");

            isPublicFileTransferAllowed = getBoolean(conferenceRightJson, "isPublicFileTransferAllowed");

            isVideoAllowed = getBoolean(conferenceRightJson, "isVideoAllowed");

            isVideoAllowedForParticipants = getBoolean(conferenceRightJson, "isVideoAllowedForParticipants");

            isVoipServerLinkedToGroup = getBoolean(conferenceRightJson, "isVoipServerLinkedToGroup");

            isVideoServerLinkedToGroup = getBoolean(conferenceRightJson, "isVideoServerLinkedToGroup");

            isBridgeVoIpAvailable = getBoolean(conferenceRightJson, "isBridgeVoIpAvailable");

            isVoipAllowed = getBoolean(conferenceRightJson, "isVoipAllowed");

            isSocialNetworkEnabled = getBoolean(conferenceRightJson, "isSocialNetworkEnabled");

            isChatAllowed = getBoolean(conferenceRightJson, "isChatAllowed");

            disconnectAllWhenModeratorExits = getBoolean(conferenceRightJson, "disconnectAllWhenModeratorExits");

            conferenceRef = getString(conferenceRightJson, "conferenceRef");

            urlReferrer = getString(conferenceRightJson, "urlReferrer");

            redirectionUrl = getString(conferenceRightJson, "redirectionUrl");

            redirectionParticipantUrl = getString(conferenceRightJson, "redirectionParticipantUrl");

            videoLayoutMode = getString(conferenceRightJson, "videoLayoutMode");

            startInterfaceInWebConference = getBoolean(conferenceRightJson, "startInterfaceInWebConference");

            swfFile = getString(conferenceRightJson, "swfFile");

            // A missing quality, sharing timeout or countdown value becomes -1 rather than 0, so
            // code that uses these numbers directly sees a negative value.
            appShareCurrentQuality = getInt(conferenceRightJson, "appShareCurrentQuality");

            securityKey = getString(conferenceRightJson, "securityKey");

            reconString = getString(conferenceRightJson, "reconString");

            sharingTimeout = getInt(conferenceRightJson, "sharingTimeout");

            timeOfCountdownBeforeAnimation = getInt(conferenceRightJson, "timeOfCountdownBeforeAnimation");

            cookieDomain = getString(conferenceRightJson, "cookieDomain");

            isWhiteLabel = getBoolean(conferenceRightJson, "isWhiteLabel");

            browserName = getString(conferenceRightJson, "browserName");

            browserVersion = getString(conferenceRightJson, "browserVersion");

            platformName = getString(conferenceRightJson, "platformName");

            platformVersion = getString(conferenceRightJson, "platformVersion");

            isPhoneExtensionManaged = getBoolean(conferenceRightJson, "isPhoneExtensionManaged");

            // Defaults to allowed when the key is absent
            if (conferenceRightJson.has("isVisionVideoAllowed")) {
                // A present key goes through getBoolean, so a value that cannot be read as a
                // boolean yields false here, not the true default.
                isVisionVideoAllowed = getBoolean(conferenceRightJson, "isVisionVideoAllowed");
            } else {
                isVisionVideoAllowed = true;
            }

        } catch (Exception ex) {
            // Only the JSON constructor can reach this handler, since the helpers catch their own
            // errors. The message is logged and the method returns normally, so callers get no
            // signal that parsing failed.
            Log.e(TAG, ex + "");
        }
    }

    /**
     * Returns the value under key as text, or "" when the key is missing or the lookup throws for
     * any other reason.
     */
    private static String getString(JSONObject json, String key) {
        try {
            return json.getString(key);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Returns false whenever the key is missing or its value cannot be read as a boolean, so
     * absence and an explicit false look the same to callers.
     */
    private static boolean getBoolean(JSONObject json, String key) {
        try {
            return json.getBoolean(key);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Returns -1 for a missing or non-numeric key, so a stored -1 and a missing key look the same.
     */
    private static int getInt(JSONObject json, String key) {
        try {
            return json.getInt(key);
        } catch (Exception ex) {
            return -1;
        }
    }
}
