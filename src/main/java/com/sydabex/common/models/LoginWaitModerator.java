package com.sydabex.common.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's answer while a participant waits for the moderator, in the form of LoginResponse.
 */
public class LoginWaitModerator {
    public boolean ErrorStatus;
    public boolean ModeratorIsArrived;
    public String ErrorMessage;

    public LoginWaitModerator(String json) throws JSONException {
        JSONObject answer = LoginResponse.unwrap(json);
        ErrorStatus = answer.optBoolean("ErrorStatus");
        ModeratorIsArrived = answer.optBoolean("ModeratorIsArrived");
        ErrorMessage = LoginResponse.text(answer, "ErrorMessage");
    }
}
