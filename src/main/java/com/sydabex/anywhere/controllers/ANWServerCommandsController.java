/*
 * Queues numbered conference actions through the main service and posts each one as a form to the
 * server's action page. A caller invokes sendAction on the shared instance, which packs the code
 * and arguments into a Bundle and hands it to MainServiceController as SEND_ACTION. The service
 * then calls handleCommandFromService, which unpacks the Bundle and runs executeSendAction. That
 * method builds the form, posts it asynchronously and, once the request finishes, raises a success
 * or failure event on the service that issued the command.
 */
package com.sydabex.anywhere.controllers;

import android.os.Bundle;
import android.util.Log;

import com.sydabex.anywhere.service.ANWMainServiceCallback;
import com.sydabex.anywhere.service.IControllerUsedByMainService;
import com.sydabex.anywhere.service.MainService;
import com.sydabex.anywhere.service.MainServiceCommands;
import com.sydabex.anywhere.service.MainServiceController;
import com.sydabex.common.tools.network.HttpRequestHelper;
import com.sydabex.common.util.ANWDebug;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ANWServerCommandsController implements IControllerUsedByMainService {

    private static final String TAG = "ANWServerCommandsController";
    /**
     * The %1$s slot is filled with ANWHttpClient's current server address on every send, so a
     * changed address applies from the next action.
     */
    private final static String URL_ACTION_POST = "https://%1$s/docShare_Action.aspx";

    /**
     * The holder class, and with it the single instance, is initialized on the first call, and
     * class initialization makes that thread-safe.
     */
    public static ANWServerCommandsController getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Only SEND_ACTION is acted on; any other sub-command is ignored. inData must be a Bundle with
     * the "ActionCode" and "param" keys that sendAction writes, or the casts fail.
     */
    @Override
    public void handleCommandFromService(final MainService serviceContext, MainServiceCommands subCommand,
                                         final Object inData, int arg1, int arg2) {
        switch (subCommand) {
            case SEND_ACTION:
                Bundle input = (Bundle) inData;
                executeSendAction(
                        serviceContext,
                        (ANWServerCommandsController.ActionCode) input.get("ActionCode"),
                        (Object[]) input.get("param")
                );
                break;
        }

    }

    /**
     * Does no network work itself but defers to the service. Any exception while building or
     * dispatching is logged and swallowed, so the caller gets no sign that the action was not
     * queued.
     */
    public void sendAction(ANWServerCommandsController.ActionCode actionCode, final Object... params) {
        try {
            Bundle inputData = new Bundle();
            inputData.putSerializable("ActionCode", actionCode);
            inputData.putSerializable("param", (Serializable) params);
            MainServiceController.getInstance().execute(MainServiceCommands.SEND_ACTION, inputData);
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    private void executeSendAction(final MainService serviceContext,
                                   ANWServerCommandsController.ActionCode actionCode, final Object... params) {
        // Read once up front, so the gate below uses the disconnect state as it stood when this
        // command ran.
        boolean isDisconnecting = AnywhereConnectionController.getInstance().getDisconnectingIsInProgress();
        String extraInfo = "";
        String debugText = "";
        // Joins the non-null arguments with " & " for the debug log only; ("*", "1") gives "* &
        // 1".
        for (Object param: params) {
            if (param != null) {
                debugText += extraInfo + param.toString();
                extraInfo = " & ";
            }
        }

        // While disconnecting, only the disconnect action is still sent.
        if (actionCode == ActionCode.ACTION_DISCONNECT || !isDisconnecting) {
            final String sec_key = ANWHttpClient.HTTP_CLIENT.getSecurityKey();
            final String url = String
                    .format(URL_ACTION_POST, ANWHttpClient.HTTP_CLIENT.getServerAddress());
            final Map<String, String> stringMap = new HashMap<String, String>();
            stringMap.put("action", String.valueOf(actionCode.getValue()));
            // Parameter names are positional: "param", then "param2", "param3" and so on. A null
            // argument is left out but still uses up its position, so ("*", null, "1") gives
            // param="*" and param3="1", with no param2.
            int countParams = 1;
            for (Object param: params) {
                final String key = "param" + (countParams == 1 ? "" : countParams);
                if (param != null) {
                    stringMap.put(key, param.toString());
                }
                countParams++;
            }

            // The key is sent only when the HTTP client holds one.
            if (sec_key != null) {
                stringMap.put("securityKey", sec_key);
            }
            Log.d(TAG, String.format("Request (action: %1$d, param: %2$s) ", actionCode.getValue(), debugText));
            Log.d(TAG, String.format("Request url  %1$s", url));
            // The post is asynchronous, so this method returns before either callback fires.
            new HttpRequestHelper().postAsync(url, stringMap, new HttpRequestHelper.Callbacks() {
                Bundle outputData = new Bundle();

                @Override
                public void onSuccess(final int statusCode, final Map<String, List<String>> headers, final byte[] body) {
                    // The success event echoes the action code and every form field sent,
                    // including securityKey when present, so listeners can tell which request
                    // succeeded.
                    outputData.putSerializable("actionCode", actionCode.getValue());
                    for (Map.Entry<String, String> entry : stringMap.entrySet()) {
                        outputData.putSerializable(entry.getKey(), entry.getValue());
                    }

                    // The body is decoded with the platform default charset and handed to the
                    // communication parser before the success event is raised.
                    ANWParserCommunication.parseHttpResponse(1, new String(body), url, actionCode.getValue(), params);
                    serviceContext.raiseEvent(ANWMainServiceCallback.SERVER_COMMANDS_ACTION_ON_SUCCESS, outputData);
                }

                @Override
                public void onFailure(final int statusCode, final Map<String, List<String>> headers, final byte[] body, final Throwable error) {
                    outputData.putSerializable("actionCode", actionCode.getValue());
                    // On failure only the code and the raw argument array are reported, not the
                    // form fields.
                    outputData.putSerializable("param", (Serializable) params);
                    serviceContext.raiseEvent(ANWMainServiceCallback.SERVER_COMMANDS_ACTION_ON_FAILED, outputData);
                }
            });
        }
    }

    /**
     * Each constant's number is the value sent in the action field; two are negative and none is
     * 66.
     */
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
        ACTION_REQUESTHISTORY(68),;

        private int value;

        private ActionCode(int _value) {
            value = _value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Scans the constants in declaration order; an unknown number yields ACTION_NONE, so 66
         * and 0 both return ACTION_NONE.
         */
        public static ANWServerCommandsController.ActionCode getActionCodeFromValue(int value) {
            for (ANWServerCommandsController.ActionCode actionCode : ANWServerCommandsController.ActionCode.values()) {
                if (actionCode.getValue() == value) {
                    return actionCode;
                }
            }
            return ANWServerCommandsController.ActionCode.ACTION_NONE;
        }
    }

    private static class LazyHolder {
        static final ANWServerCommandsController INSTANCE = new ANWServerCommandsController();
    }

}
