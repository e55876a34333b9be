/*
 * Turns a JSON string of conference rights into process-wide static fields that any code can read
 * once Initialize has run. Initialize parses the string once, then reads each key through one of
 * three helpers, each of which catches its own lookup failure and returns a fallback instead: ""
 * for strings, false for booleans and -1 for ints. A key that is missing or has an incompatible
 * type therefore affects only its own field and does not stop the others from loading. Each call
 * overwrites every field with the new values, so the fields always reflect the most recent
 * successful parse.
 */
package com.sydabex.common.models;

import android.util.Log;

import org.json.JSONObject;

/**
 * There is no instance state: every field is static, so all callers share one copy and one
 * Initialize call serves the whole process.
 */
public class RSPConferenceRights {
    private static final String TAG = "RSPConferenceRights";
    /**
     * Any class can write these public static fields directly, so a value may differ from what the
     * last JSON payload held.
     */
    public static String hostHeader;
    public static String brandingGUID;
    public static String masterBrandingID;
    public static boolean isWebConference;
    public static boolean isAudioConference;
    public static boolean isAudioConsoleEnabled;
    public static boolean isAudioDialOutEnabled;
    public static boolean isAudioPopupEnabled;
    public static boolean isCallMeBackPopupEnabled;
    public static boolean isBillingCodeButtonDisplayed;
    public static boolean isCSButtonDisplayed;
    public static boolean isDialOutButtonDisplayed;
    public static boolean isHelpSectionDisplayed;
    public static boolean isInviteEnabled;
    public static boolean isPairingOptional;
    public static boolean isScheduled;
    public static boolean isVoipAllowed;
    public static boolean isChatAllowed;
    public static boolean isModeratorInvitationAllowed;
    public static boolean isPresenterApplicationSharingAllowed;
    public static boolean isModeratorApplicationSharingAllowed;
    public static boolean isPrivateFileTransferAllowed;
    public static boolean isPublicFileTransferAllowed;
    public static boolean isRecordingAllowed;
    public static boolean isVoipServerLinkedToGroup;
    public static boolean isVideoServerLinkedToGroup;
    public static boolean isPromotionalMessageActive;
    public static boolean isBrowserFlushable;
    public static boolean isSocialNetworkEnabled;
    public static boolean disconnectAllWhenModeratorExits;
    public static boolean isBridgeVoIpAvailable;
    public static String conferenceRef;
    public static String urlReferrer;
    public static String redirectionUrl;
    public static String redirectionParticipantUrl;
    public static String videoLayoutMode;
    public static boolean startInterfaceInWebConference;
    public static String swfFile;
    public static boolean isAutoStartVoip;
    public static boolean isDesktopSharingEnabled;
    public static boolean isDocumentSharingEnabled;
    public static boolean isContentBankEnabled ;
    /**
     * Set through getInt, so it is -1 when the key is absent or not numeric, which is distinct
     * from a real 0.
     */
    public static int appShareCurrentQuality;
    public static String securityKey;
    public static String reconString;
    public static boolean isVideoAllowedForParticipants;
    /**
     * Set through getInt, so a payload without "sharingTimeout" leaves -1 here rather than 0.
     */
    public static int sharingTimeout;
    public static int timeOfCountdownBeforeAnimation;
    public static int promotionalMessageId;
    public static String cookieDomain;
    public static boolean isWhiteLabel;
    public static String browserName;
    public static String browserVersion;
    public static String platformName;
    public static String platformVersion;
    public static boolean isPhoneExtensionManaged;
    public static boolean isRemoteControlAllowed;
    public static boolean isVideoAllowed;
    /**
     * This field's default differs from every other boolean: it is true when the key is absent, as
     * set at the end of Initialize.
     */
    public static boolean isVisionVideoAllowed;

    /**
     * Assigns every field in a fixed order. Only the JSONObject constructor can throw out of the
     * try block, so a bad or null string leaves all fields untouched. A valid string leaves every
     * field assigned, using helper fallbacks where needed.
     */
    public static void Initialize(String jsonString) {
        try {
            // Once parsing succeeds, every later lookup goes through the helpers or has(), so none
            // of them can jump to the catch block and skip the remaining assignments.
            JSONObject json = new JSONObject(jsonString);

            brandingGUID = getString(json, "brandingGUID");

            masterBrandingID = getString(json, "masterBrandingID");
            hostHeader = getString(json, "hostHeader");
            isAudioConference = getBoolean(json, "isAudioConference");
            isAudioConsoleEnabled = getBoolean(json, "isAudioConsoleEnabled");
            isAudioPopupEnabled = getBoolean(json, "isAudioPopupEnabled");
            isAudioDialOutEnabled = getBoolean(json, "isAudioDialOutEnabled");
            isAutoStartVoip = getBoolean(json, "isAutoStartVoip");
            isBillingCodeButtonDisplayed = getBoolean(json, "isBillingCodeButtonDisplayed");
            isBrowserFlushable = getBoolean(json, "isBrowserFlushable");
            isCallMeBackPopupEnabled = getBoolean(json, "isCallMeBackPopupEnabled");
            isContentBankEnabled = getBoolean(json, "isContentBankEnabled");
            isCSButtonDisplayed = getBoolean(json, "isCSButtonDisplayed");
            isDesktopSharingEnabled = getBoolean(json, "isDesktopSharingEnabled");
            isRemoteControlAllowed = getBoolean(json, "isRemoteControlAllowed");
            isDialOutButtonDisplayed = getBoolean(json, "isDialOutButtonDisplayed");
            isDocumentSharingEnabled = getBoolean(json, "isDocumentSharingEnabled");
            isHelpSectionDisplayed = getBoolean(json, "isHelpSectionDisplayed");
            isInviteEnabled = getBoolean(json, "isInviteEnabled");
            isPairingOptional = getBoolean(json, "isPairingOptional");
            isRecordingAllowed = getBoolean(json, "isRecordingAllowed");
            isScheduled = getBoolean(json, "isScheduled");
            isWebConference = getBoolean(json, "isWebConference");
            isPromotionalMessageActive = getBoolean(json, "isPromotionalMessageActive");
            // The ID is read separately from the active flag, so a payload that enables the
            // message but omits "promotionalMessageId" gives true here and -1 for the ID.
            promotionalMessageId = getInt(json, "promotionalMessageId");

            isModeratorInvitationAllowed = getBoolean(json, "isModeratorInvitationAllowed");
            isModeratorApplicationSharingAllowed = getBoolean(json, "isModeratorApplicationSharingAllowed");
            isPresenterApplicationSharingAllowed = getBoolean(json, "isPresenterApplicationSharingAllowed");
            isPrivateFileTransferAllowed = getBoolean(json, "isPrivateFileTransferAllowed");
            isPublicFileTransferAllowed = getBoolean(json, "isPublicFileTransferAllowed");
            isVideoAllowed = getBoolean(json, "isVideoAllowed");
            isVideoAllowedForParticipants = getBoolean(json, "isVideoAllowedForParticipants");
            isVoipServerLinkedToGroup = getBoolean(json, "isVoipServerLinkedToGroup");
            isVideoServerLinkedToGroup = getBoolean(json, "isVideoServerLinkedToGroup");
            isBridgeVoIpAvailable = getBoolean(json, "isBridgeVoIpAvailable");

            isVoipAllowed = getBoolean(json, "isVoipAllowed");
            isSocialNetworkEnabled = getBoolean(json, "isSocialNetworkEnabled");
            isChatAllowed = getBoolean(json, "isChatAllowed");

            disconnectAllWhenModeratorExits = getBoolean(json, "disconnectAllWhenModeratorExits");
            conferenceRef = getString(json, "conferenceRef");
            urlReferrer = getString(json, "urlReferrer");
            redirectionUrl = getString(json, "redirectionUrl");
            redirectionParticipantUrl = getString(json, "redirectionParticipantUrl");
            videoLayoutMode = getString(json, "videoLayoutMode");
            startInterfaceInWebConference = getBoolean(json, "startInterfaceInWebConference");
            swfFile = getString(json, "swfFile");
            appShareCurrentQuality = getInt(json, "appShareCurrentQuality");
            // Like every other string field, this becomes "" when its key is missing, so an empty
            // value cannot be told apart from an absent one.
            securityKey = getString(json, "securityKey");
            reconString = getString(json, "reconString");
            sharingTimeout = getInt(json, "sharingTimeout");
            timeOfCountdownBeforeAnimation = getInt(json, "timeOfCountdownBeforeAnimation");
            cookieDomain = getString(json, "cookieDomain");
            isWhiteLabel = getBoolean(json, "isWhiteLabel");

            browserName = getString(json, "browserName");
            browserVersion = getString(json, "browserVersion");
            platformName = getString(json, "platformName");
            platformVersion = getString(json, "platformVersion");

            isPhoneExtensionManaged = getBoolean(json, "isPhoneExtensionManaged");

            // has() separates a missing key from a present one. Example: no key gives true,
            // "isVisionVideoAllowed": false gives false, and a non-boolean value such as 5 falls
            // through getBoolean's catch and gives false.
            if (json.has("isVisionVideoAllowed")) {
                isVisionVideoAllowed = getBoolean(json, "isVisionVideoAllowed");
            }
            else {
                isVisionVideoAllowed = true;
            }
        }
        catch (Exception e) {
            // Reached only when the string cannot be parsed as a JSON object. The error is logged
            // and not rethrown, so callers get no signal and keep the previous values.
            Log.e(TAG, ""+e);
        }
    }

    /**
     * Turns any lookup failure, such as a missing key, into "". Callers must therefore treat "" as
     * "not provided".
     */
    private static String getString(JSONObject jsonObj, String name){
        try {
            return jsonObj.getString(name);
        }
        catch (Exception e) {
            return "";
        }
    }

    /**
     * Turns any lookup failure into false, so an absent permission reads as denied. An exception
     * to this is isVisionVideoAllowed, whose absence Initialize handles before calling here.
     */
    private static boolean getBoolean(JSONObject jsonObj, String name) {
        try {
            return jsonObj.getBoolean(name);
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns -1 on any lookup failure. Every int field uses this as its "not provided" value, so
     * a real -1 in the payload cannot be told apart from a missing key.
     */
    private static int getInt(JSONObject jsonObj, String name){
        try {
            return jsonObj.getInt(name);
        }
        catch (Exception e) {
            return -1;
        }
    }
}
