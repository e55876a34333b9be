/*
 * Static helpers that turn conference actions (mute, hold, lock, recording, interface switch,
 * disconnect) into VisionServerCommandsController.sendAction calls, mostly with "1"/"0" state
 * strings. Mute, lock and recording also set a waiting flag on VisionConferenceController and
 * raise update events whose Bundle holds "value" and "now" (false). For one user, mute and hold
 * send a separate action to the user's audio id and to the user's video id. Passing "*" as the
 * target applies mute or hold to everyone.
 */
package com.sydabex.vision.controllers;

import android.os.Bundle;

import com.sydabex.common.tools.Utils;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.models.VisionConference;
import com.sydabex.vision.models.VisionUser;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.VisionMainServiceCallback;

public class VisionServerCommandsHelper {
    private static final String TAG = "ServerCommandsHelper";

    /**
     * Sends the opposite of the current mute state, targeting the audio user id when there is one
     * and otherwise the web user id. If both are empty, nothing is sent.
     */
    public static void selfMuteToggle() {
        ANWDebug.log(TAG, "Toggle mute action on myself");

        VisionUser myWebUser = VisionConferenceController.
                getInstance().getMyWebUser();
        boolean currentMuteState = myWebUser.isMuted();

        String muteToTarget;
        if (!Utils.isEmpty(VisionConferenceController.
                getInstance().getMyAudioUserId())) {
            muteToTarget = VisionConferenceController.
                    getInstance().getMyAudioUserId();
        } else {
            muteToTarget = myWebUser.getUserID();
        }

        if (!Utils.isEmpty(muteToTarget)) {
            // Trace: a muted user gives currentMuteState=true, so muteToggle(target, false) posts
            // "0".
            muteToggle(muteToTarget, !currentMuteState);
        }
    }

    /**
     * Unlike the no-argument form, this always targets the web user id and uses the given state as
     * is.
     */
    public static void selfMuteToggle(boolean turnOffMute) {
        ANWDebug.log(TAG, "Toggle mute action on myself");

        String muteToTarget = VisionConferenceController.
                getInstance().getMyWebUser().getUserID();
        muteToggle(muteToTarget, turnOffMute);
    }

    /**
     * "value" records the requested state; "now" is false in every Bundle built here.
     */
    public static void muteToggle(String actionParam, boolean turnOffMute) {
        Bundle b = new Bundle();
        b.putSerializable("value", turnOffMute);
        b.putSerializable("now", false);

        //All
        if (actionParam.equals("*")) {
            // For everyone, the action is posted as param="*" and param2="1" or "0", and the
            // conference is marked as waiting for the mute-all result.
            VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_MUTESTATUS, "*", turnOffMute ? "1" : "0");
            VisionConferenceController.getInstance().setWaitingForMuteAllState();

            // The same update event is raised both through MainServiceController and through its
            // service instance.
            MainServiceController.getInstance().raiseEvent(VisionMainServiceCallback.CONFERENCE_MUTE_UPDATED, b);
            MainServiceController.getInstance().getServiceInstance().raiseEvent(VisionMainServiceCallback.CONFERENCE_MUTE_UPDATED, b);
        } else { //Individual user
            String userId = actionParam;
            // The web user is found by id, while the linked audio and video users are found with
            // getUserById.
            VisionUser user = VisionConferenceController.getInstance().getWebUserWithId(userId);
            user.isMe();
            VisionUser relatedUser = null;
            // A linked audio user is flagged as waiting and muted by its audio id.
            if (!Utils.isEmpty(user.getAudioUserID())) {
                relatedUser = VisionConferenceController.getInstance().getUserById(user.getAudioUserID());
                relatedUser.setWaitingForMuteState(true);
                VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_MUTESTATUS, user.getAudioUserID(), turnOffMute ? "1" : "0");
            }

            if (user instanceof VisionUser) {
                // The video user gets the action only if it resolves to a known user.
                String videoUserId = user.getVideoUserID();
                relatedUser = VisionConferenceController.getInstance().getUserById(videoUserId);

                if (relatedUser != null) {
                    relatedUser.setWaitingForMuteState(true);
                    VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_MUTESTATUS, relatedUser.getUserID(), turnOffMute ? "1" : "0");
                }
            }

            // After the sends, one USER_ON_PROPERTY_CHANGE for IS_MUTED is raised on the web user
            // id; the Bundle still holds "value" and "now".
            b.putSerializable("userId", userId);
            b.putSerializable("property", UserController.UserProperty.IS_MUTED);
            MainServiceController.getInstance().getServiceInstance().raiseEvent(VisionMainServiceCallback.USER_ON_PROPERTY_CHANGE, b);
        }
    }

    public static void muteAllToggle(boolean turnOffMute) {
        String actionParam = "*";
        muteToggle(actionParam, turnOffMute);
    }

    /**
     * A null target takes the individual branch. Unlike muteToggle, this sets no waiting flag and
     * raises no event.
     */
    public static void onHoldToggle(String actionParam, boolean turnOffOnHold) {
        if (actionParam != null && actionParam.equals("*")) { //All
            VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_HOLDSTATUS, "*", turnOffOnHold ? "1" : "0");
        } else {
            String userId = actionParam;
            VisionUser user = VisionConferenceController.getInstance().getWebUserWithId(userId);
            user.isMe();
            if (!Utils.isEmpty(user.getAudioUserID())) {
                VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_HOLDSTATUS, user.getAudioUserID(), turnOffOnHold ? "1" : "0");
            }

            if (user instanceof VisionUser) {
                VisionUser u = user;
                // The video id is sent as is; no lookup is done here, unlike in muteToggle.
                VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_HOLDSTATUS, u.getVideoUserID(), turnOffOnHold ? "1" : "0");
            }
        }
    }

    public static void onHoldAllToggle(boolean turnOffOnHold) {
        String actionParam = "*";
        onHoldToggle(actionParam, turnOffOnHold);
    }

    /**
     * A VisionConference gets ACTION_LOCKPEXIPCONFERENCE with the Boolean itself, which posts as
     * "true"/"false". Any other conference gets ACTION_LOCK with "1"/"0".
     */
    public static void lockToggle(boolean turnOffLock) {
        VisionConferenceController controller = VisionConferenceController.getInstance();
        if (controller.getConference() instanceof VisionConference) {
            VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_LOCKPEXIPCONFERENCE, turnOffLock);
        } else {
            VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_LOCK, turnOffLock ? "1" : "0");
        }

        Bundle b = new Bundle();
        b.putSerializable("value", turnOffLock);
        b.putSerializable("now", false);

        // The waiting flag is set and CONFERENCE_LOCK_UPDATED raised right after queuing, before
        // any server reply.
        controller.setWaitingForLockState();

        MainServiceController.getInstance().raiseEvent(VisionMainServiceCallback.CONFERENCE_LOCK_UPDATED, b);
        MainServiceController.getInstance().getServiceInstance().raiseEvent(VisionMainServiceCallback.CONFERENCE_LOCK_UPDATED, b);
    }

    public static void recordingToggle(boolean turnOffOnRecording) {
        VisionConferenceController controller = VisionConferenceController.getInstance();
        // Posted as param="1" or "0", param2="1", param3="false".
        VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_RECORD,
                turnOffOnRecording ? "1" : "0", "1", "false");

        Bundle b = new Bundle();
        b.putSerializable("value", turnOffOnRecording);
        b.putSerializable("now", false);

        controller.setWaitingForRecordingState();

        MainServiceController.getInstance().raiseEvent(VisionMainServiceCallback.CONFERENCE_RECORDING_UPDATED, b);
        MainServiceController.getInstance().getServiceInstance().raiseEvent(VisionMainServiceCallback.CONFERENCE_RECORDING_UPDATED, b);
    }

    public static void switchConsole(boolean toWebInterface) {
        // The log names "web" billing for true and "audio" billing for false.
        String logmsg = String.format("Console : Switched to %1$s billing", (toWebInterface ? "web" : "audio"));
        ANWDebug.log(TAG, logmsg);

        String securityKey = VisionHttpClient.HTTP_CLIENT.getSecurityKey();
        if (securityKey != null) {
            // The Boolean posts as "true"/"false"; the key is sent as param2 and is also added
            // again as the securityKey field by executeSendAction.
            VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_SWITCHINTERFACE, toWebInterface, securityKey);
        } else {
            VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_SWITCHINTERFACE, toWebInterface);
        }
    }

    /**
     * Empty ids are ignored. The user's own id disconnects locally through
     * VisionConnectionController instead of sending ACTION_DISCONNECT.
     */
    public static void disconnectUser(String userId) {
        if (!Utils.isEmpty(userId)) {
            ANWDebug.log(TAG, String.format("Disconnecting user %1$s", userId));
            VisionConferenceController controller = VisionConferenceController.getInstance();
            if (userId.equals(controller.getMyWebUserId())) {
                VisionConnectionController.getInstance().disconnect(false);
            } else {
                VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_DISCONNECT, userId);
            }
        }
    }
}
