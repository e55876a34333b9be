/*
 * Handles HTTP responses from the vision server by action code; only action 10 has an effect,
 * storing the response as the participant PIN in the shared settings.
 */
package com.sydabex.vision.controllers;

import android.content.Context;

import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.util.ANWDebug;

/**
 * Class used to handle communication with vision server.
 */
public final class VisionParserCommunication {

    private static final String TAG = "ANWParserCommunication";

    public static void parseHttpResponse(final int action, final String response, final String textResource) {
        parseHttpResponse(action, response, textResource, null);
    }

    /**
     * The context is accepted but not used, and any action code other than 10 is ignored.
     */
    public static void parseHttpResponse(final int action, final String response, final String textResource, final Context context) {
        // Action 10 delivers the participant PIN
        if (action == 10) {
            parseActionPartPIN(response, textResource);
        }
    }

    private static void parseActionPartPIN(final String response, final String textResource) {
        try {
            // The response is stored as received, with no check on its content.
            SettingsController.getInstance().settings.partPIN = response;
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

}
