/*
 * Sends numbered action codes to the server's docShare_Action.aspx endpoint as asynchronous form
 * posts. sendAction packs a code and its arguments into a Bundle under "ActionCode" and "param"
 * and passes it to MainServiceController as SEND_ACTION. handleCommandFromService unpacks those
 * same two keys and calls executeSendAction. executeSendAction builds the form fields, posts them,
 * and raises a success or failure event on the service with a result Bundle. While a disconnect is
 * in progress, every action except ACTION_DISCONNECT is dropped.
 */
package com.sydabex.vision.controllers;

import android.os.Bundle;
import android.util.Log;

import com.sydabex.common.controllers.ConnectionController;
import com.sydabex.common.tools.network.HttpRequestHelper;
import com.sydabex.vision.service.IControllerUsedByMainService;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceCommands;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.VisionMainServiceCallback;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VisionServerCommandsController implements IControllerUsedByMainService {
    private static final String TAG = "VisionServerCommandsController";

    /**
     * Initialization-on-demand holder: INSTANCE is built when getInstance first touches
     * LazyHolder, and class initialization runs once, so only one controller exists.
     */
    private static class LazyHolder {
        static final VisionServerCommandsController INSTANCE = new VisionServerCommandsController();
    }

    public static VisionServerCommandsController getInstance() {
        return LazyHolder.INSTANCE;
    }

    /* Action codes sent to the server's action endpoint. */
    public enum ActionCode {
        ACTION_NONE(0),
        ACTION_TERMINATE(-1),
        ACTION_TEST(-2),
        ACTION_CHATMESSAGE(1),
        ACTION_CHANGESLIDE(2),
        ACTION_ANNOTATION(3),
        ACTION_RENAMEUSER(4),
        ACTION_MAKEPARTICIPANTORPRESENTER(5),
        ACTION_ANNOTATIONRIGHTS(6),
        ACTION_DISCONNECT(7),
        ACTION_REQUESTATTENTION(8),
        ACTION_FILETRANSFERREMOVE(9),
        ACTION_RENAMECONTENT(10),
        ACTION_REMOVECONTENT(11),
        ACTION_SWITCHPARTICIPANTTOFULLSCREEN(12),
        ACTION_LOCK(13),
        ACTION_MUTESTATUS(14),
        ACTION_HOLDSTATUS(15),
        ACTION_INTERCEPTSTATUS(16),
        ACTION_TOSUBCONFERENCE(17),
        ACTION_TOMAINCONFERENCE(18),
        ACTION_CHANGECOMMENT(19),
        ACTION_RECORD(20),
        ACTION_SWITCHINTERFACE(21),
        ACTION_DIALUSERFROMADDRESSBOOK(22),
        ACTION_DIALGROUPFROMADDRESSBOOK(23),
        ACTION_QANDACLEARQUEUE(24),
        ACTION_QANDAGIVEFLOOR(25),
        ACTION_QANDACHANGEPOSITION(26),
        ACTION_QANDAPUTATTHEENDOFQUEUE(27),
        ACTION_QANDADELETEFROMQUEUE(28),
        ACTION_APPLICATIONSHARINGSTART(29),
        ACTION_APPLICATIONSHARINGSTOP(30),
        ACTION_APPLICATIONSHARINGREMOTECONTROL(31),
        ACTION_APPLICATIONSHARINGTRANSFERCONTROL(32),
        ACTION_APPLICATIONSHARINGREQUESTCONTROL(33),
        ACTION_CLEARCHATMESSAGES(34),
        ACTION_REQUESTMOVESLIDE(35),
        ACTION_INSERTFOLDER(36),
        ACTION_APPLICATIONSHARINGPLUGINRESTART(37),
        ACTION_CALLMEBACK(38),
        ACTION_SAVESTAT(39),
        ACTION_LINKTOLOUNGE(40),
        ACTION_REFRESHADDRESSBOOK(41),
        ACTION_RENEWCONFERENCETIMEOUT(42),
        ACTION_HEADLINE(43),
        ACTION_QANDASTART(44),
        ACTION_QANDASTOP(45),
        ACTION_SETBILLINGCODE(46),
        ACTION_ASKKEYFRAME(47),
        ACTION_RECORDINGDECISION(48),
        ACTION_REMOVEDOCUMENT(49),
        ACTION_REMOVEPAGE(50),
        ACTION_CANCELPRINTINGDOCUMENT(51),
        ACTION_RAISEFLAG(52),
        ACTION_ACCEPTSLOWMODE(53),
        ACTION_DELETEDOCCONTENTBANK(54),
        ACTION_ENTRYTONESTATUS(55),
        ACTION_GETUSERTOKEN(56),
        ACTION_VIDEOACTION(57),
        ACTION_ISINFIRSTPOSITIONINVIDEOVIEW(58),
        ACTION_SETSOCIALNETWORKID(59),
        ACTION_UNSETSOCIALNETWORKID(60),
        ACTION_SETSOCIALNETWORKREORDER(61),
        ACTION_MASKTHEMODERATORPHONENUMBERSTATUS(62),
        ACTION_JOINCONFERENCEWITHWEBBROWSER(63),
        ACTION_CHANGEPEXIPVIDEOLAYOUT(64),
        ACTION_LOCKPEXIPCONFERENCE(65),
        ACTION_RESTARTPEXIPSTREAM(67),
        ACTION_REQUESTHISTORY(68);

        private int value;

        ActionCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear scan over all constants; a value with no match, such as 66, yields ACTION_NONE
         * rather than null.
         */
        public static ActionCode getActionCodeFromValue(int value) {
            for (ActionCode code : ActionCode.values()) {
                if (code.getValue() == value)
                    return code;
            }
            return ActionCode.ACTION_NONE;
        }
    }

    /**
     * %1$s is filled with the address from VisionHttpClient.HTTP_CLIENT in executeSendAction.
     */
    private final static String URL_ACTION_POST = "https://%1$s/docShare_Action.aspx";

    @Override
    public void handleCommandFromService(MainService serviceContext, MainServiceCommands commandCode, Object param, int param1, int param2) {
        // Only SEND_ACTION is handled; any other command code falls through the switch and does
        // nothing.
        switch (commandCode) {
            case SEND_ACTION:
                Bundle bundleParam = (Bundle) param;
                // The keys must match the ones sendAction writes, and "param" must hold an
                // Object[].
                executeSendAction(serviceContext, (ActionCode) bundleParam.get("ActionCode"), (Object[]) bundleParam.get("param"));
                break;
        }
    }

    @SuppressWarnings("unchecked")
    public void sendAction(ActionCode eActionCode, Object... param) {
        try {
            Bundle bundle = new Bundle();
            bundle.putSerializable("ActionCode", eActionCode);
            bundle.putSerializable("param", param);
            MainServiceController.getInstance().execute(MainServiceCommands.SEND_ACTION, bundle);
        } catch (Exception ex) {
            Log.e(TAG, "" + ex);
        }
    }

    /**
     * Reads the disconnect flag first because that flag decides whether the request is sent at
     * all.
     */
    private void executeSendAction(final MainService serviceContext, final ActionCode eActionCode, final Object... param) {
        boolean disconnectingIsInProgress = VisionConnectionController.getInstance().getDisconnectingIsInProgress();

        // Builds a log-only summary that skips nulls and joins the rest with " & ", e.g. ("*",
        // "1") gives "* & 1".
        String paramStrForLog = "";
        String s = "";
        for (Object p : param) {
            if (p != null) {
                paramStrForLog = paramStrForLog.concat(s).concat(p.toString());
                s = " & ";
            }
        }

        // ACTION_DISCONNECT always passes, even mid-disconnect; other actions are silently skipped
        // then, and neither success nor failure is raised.
        if (eActionCode == ActionCode.ACTION_DISCONNECT
                || (!disconnectingIsInProgress)) {
            String securityKey = VisionHttpClient.HTTP_CLIENT.getSecurityKey();

            String url = String.format(URL_ACTION_POST, VisionHttpClient.HTTP_CLIENT.getServerAddress());
            final Map<String, String> stringMap = new HashMap<>();
            // The numeric code is sent, e.g. ACTION_MUTESTATUS becomes action=14.
            stringMap.put("action", String.valueOf(eActionCode.getValue()));


            // The first argument is keyed "param", later ones "param2", "param3" and so on, e.g.
            // ("*", "1") gives param=* and param2=1.
            int i = 1;
            for (Object p : param) {
                stringMap.put("param" + (i == 1 ? "" : i), p.toString());
                i++;
            }

            // The securityKey field is added only when the client holds a key.
            if (securityKey != null) {
                stringMap.put("securityKey", securityKey);
            }

            Log.d(TAG, String.format("Request (action: %1$d, param: %2$s) ", eActionCode.getValue(), paramStrForLog));
            Log.d(TAG, String.format("Request url  %1$s", url));

            HttpRequestHelper helper = new HttpRequestHelper();
            // Effectively final copy so the anonymous callback can capture the log summary.
            final String finalparamStrForLog = paramStrForLog;
            helper.postAsync(url, stringMap, new HttpRequestHelper.Callbacks() {
                // One Bundle per callback instance; each request gets its own callback, so results
                // never share a Bundle.
                Bundle bundle = new Bundle();

                @Override
                public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] responseBody) {
                    // The success Bundle carries the int code plus every posted form field,
                    // including securityKey when one was sent.
                    bundle.putSerializable("actionCode", eActionCode.getValue());
                    for (Map.Entry<String, String> entry : stringMap.entrySet()) {
                        bundle.putSerializable(entry.getKey(), entry.getValue());
                    }


                    Log.d(TAG, String.format("Response: success to (action: %1$d, param: %2$s)", eActionCode.getValue(), finalparamStrForLog));
                    serviceContext.raiseEvent(VisionMainServiceCallback.SERVER_COMMANDS_ACTION_ON_SUCCESS, bundle);
                }

                @Override
                public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] responseBody, Throwable error) {
                    bundle.putSerializable("actionCode", eActionCode.getValue());
                    // Unlike success, the failure Bundle carries the raw argument array rather
                    // than the form fields.
                    bundle.putSerializable("param", param);

                    Log.e(TAG, String.format("Response: failed to (action: %1$d, param: %2$s)", eActionCode.getValue(), finalparamStrForLog), error);
                    serviceContext.raiseEvent(VisionMainServiceCallback.SERVER_COMMANDS_ACTION_ON_FAILED, bundle);
                }
            });
        }
    }
}
