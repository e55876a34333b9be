package com.sydabex.common.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's answer to a login: a JSON object whose keys are the member names, wrapped in "d"
 * as ASP.NET page methods answer.
 */
public class LoginResponse {

    public static class UrlRedirectElements {
        public String Host;
    }

    public boolean Logged;
    public boolean IsNVS;
    public boolean AwaitModerator;
    public boolean LoginError;
    public boolean RedirectionRequiredForZeusOrUrlBranding;
    public String ConferenceRef;
    public String PinCode;
    public String OTMCode;
    public String SecurityKey;
    public String ErrorMessage;
    public UrlRedirectElements urlRedirectElements = new UrlRedirectElements();

    public LoginResponse(String json) throws JSONException {
        JSONObject answer = unwrap(json);
        Logged = answer.optBoolean("Logged");
        IsNVS = answer.optBoolean("IsNVS");
        AwaitModerator = answer.optBoolean("AwaitModerator");
        LoginError = answer.optBoolean("LoginError");
        RedirectionRequiredForZeusOrUrlBranding = answer.optBoolean("RedirectionRequiredForZeusOrUrlBranding");
        ConferenceRef = text(answer, "ConferenceRef");
        PinCode = text(answer, "PinCode");
        OTMCode = text(answer, "OTMCode");
        SecurityKey = text(answer, "SecurityKey");
        ErrorMessage = text(answer, "ErrorMessage");
        JSONObject redirect = answer.optJSONObject("urlRedirectElements");
        if (redirect != null) {
            urlRedirectElements.Host = text(redirect, "Host");
        }
    }

    /** The answer's object, taken out of its "d" wrapper when it has one. */
    static JSONObject unwrap(String json) throws JSONException {
        JSONObject answer = new JSONObject(json);
        JSONObject d = answer.optJSONObject("d");
        return d != null ? d : answer;
    }

    /** A string member; null when it is missing or JSON null. */
    static String text(JSONObject answer, String key) {
        return answer.isNull(key) ? null : answer.optString(key);
    }
}
