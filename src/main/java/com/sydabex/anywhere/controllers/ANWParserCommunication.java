package com.sydabex.anywhere.controllers;

import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.models.ANWContentBank;
import com.sydabex.anywhere.models.ANWMeetingRights;
import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.util.ANWDebug;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the answers of the anywhere server's pages, by the action that asked for them: 1 the reply
 * to a posted action (docShare_Action.aspx), 10 the participant PIN (Authenticate.aspx), 12 the
 * meeting rights (anw_Settings.aspx), 13 the content bank list (anw_GetContentBankList.aspx).
 */
public final class ANWParserCommunication {

    private static final String TAG = "ANWParserCommunication";

    private ANWParserCommunication() {
    }

    public static void parseHttpResponse(final int action, final String response, final String url) {
        parseHttpResponse(action, response, url, 0);
    }

    public static void parseHttpResponse(final int action, final String response, final String url, int actionCode, Object... params) {
        try {
            switch (action) {
                case 1:
                    // The state that an action changes comes back through the pull; the reply is
                    // only logged.
                    ANWDebug.log(TAG, "Action " + actionCode + " answered: " + response, ANWDebug.eSeverityType.DEBUG);
                    break;
                case 10:
                    // The body is the participant PIN.
                    SettingsController.getInstance().settings.partPIN = response;
                    break;
                case 12:
                    parseMeetingRights(response);
                    break;
                case 13:
                    parseContentBank(response);
                    break;
                default:
                    ANWDebug.log(TAG, "No parser for action " + action + " (" + url + ")", ANWDebug.eSeverityType.WARN);
                    break;
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * The answer may be wrapped in "d", as ASP.NET page methods answer.
     */
    private static String unwrap(String response) throws Exception {
        String text = response.trim();
        if (text.startsWith("{")) {
            JSONObject object = new JSONObject(text);
            if (object.length() == 1 && object.has("d") && !object.isNull("d")) {
                return object.get("d").toString();
            }
        }
        return text;
    }

    private static void parseMeetingRights(String response) throws Exception {
        ANWConference conference = ANWConference.getInstance();
        try {
            conference.setMeetingRights(new ANWMeetingRights(unwrap(response)));
        } finally {
            conference.hideProgressDialog(12);
        }
    }

    private static void parseContentBank(String response) throws Exception {
        JSONArray items = new JSONArray(unwrap(response));
        List<ANWContentBank> files = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            files.add(new ANWContentBank(item.optString("Id"), item.optString("FileTitle")));
        }
        ANWConference.getInstance().setContentBankFiles(files);
    }
}
