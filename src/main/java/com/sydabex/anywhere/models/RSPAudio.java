package com.sydabex.anywhere.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON message of the VoIP server: a new leg {"incomingStream": "<stream to play>"}, a leg
 * update {"status": "leg.state.ring"} or a connection status {"level": "status", "value":
 * "NetConnection.Connect.Closed"}. A member that the message lacks is "".
 */
public class RSPAudio {

    public String incomingStream;
    public String status;
    public String value;

    public RSPAudio(String json) throws JSONException {
        JSONObject message = new JSONObject(json);
        incomingStream = message.optString("incomingStream");
        status = message.optString("status");
        value = message.optString("value");
    }
}
