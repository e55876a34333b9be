/*
 * Turns user-facing toggles for mute, hold, lock, recording, billing console and disconnect into
 * server actions sent through ANWServerCommandsController.sendAction. Most helpers also update
 * local state at once: they set a waiting flag on ANWConferenceController and raise an event on
 * the main service with "now" set to false, ahead of any server reply. Per-user mute and hold send
 * the command only when the target has an audio user ID, and first pause local video and app
 * sharing when the target is the local user.
 */
package com.sydabex.anywhere.controllers;

import android.os.Bundle;

import com.sydabex.anywhere.models.User;
import com.sydabex.anywhere.service.ANWMainServiceCallback;
import com.sydabex.anywhere.service.MainServiceController;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.util.ANWDebug;

public class ANWServerCommandsHelper {
    private static final String TAG = "ServerCommandsHelper";

    /**
     * Flips the local web user's current mute state. The audio user ID is preferred as the target,
     * falling back to the web user ID; if both are empty nothing is sent.
     */
    public static void selfMuteToggle() {
        ANWDebug.log(TAG, "Toggle mute action on myself");
        User myuser = ANWConferenceController.getInstance().getMyWebUser();
        boolean newValBool = !myuser.isMuted();
        String userId;
        if (!Utils.isEmpty(ANWConferenceController.getInstance().getMyAudioUserId())) {
            userId = ANWConferenceController.getInstance().getMyAudioUserId();
        }
        // if there is no audio partition, use web user id
        else {
            userId = myuser.getUserID();
        }
        if (!Utils.isEmpty(userId)) {
            muteToggle(userId, newValBool);
        }
    }

    /**
     * Sets an explicit state and always targets the web user ID, unlike the overload above.
     */
    public static void selfMuteToggle(boolean newValBool) {
        ANWDebug.log(TAG, "Toggle mute action on myself");
        User myuser = ANWConferenceController.getInstance().getMyWebUser();
        muteToggle(myuser.getUserID(), newValBool);
    }

    /**
     * userId must not be null, since equals is called on it. "*" mutes or unmutes everyone with
     * one server action; any other ID must resolve to a web user.
     */
    public static void muteToggle(String userId, boolean newValBool) {
        final Bundle outputData = new Bundle();
        outputData.putSerializable("value", newValBool);
        outputData.putSerializable("now", false);

        if (userId.equals("*")) {
            // mute all users
            ANWServerCommandsController.getInstance().sendAction(ANWServerCommandsController.ActionCode.ACTION_MUTESTATUS, "*", newValBool ? "1" : "0");
            ANWConferenceController.getInstance().setWaitingForMuteAllState();
            MainServiceController.getInstance().getServiceInstance().raiseEvent(ANWMainServiceCallback.CONFERENCE_MUTE_UPDATED, outputData);
        } else {
            User user = ANWConferenceController.getInstance().getWebUserWithId(userId);
            // Pause local video and app sharing if this is a self-mute operation
            if (user.isMe()) {
                ANWOldAppShareController.getInstance().appShareAndVideoFreeze();
            }

            // Only send the mute command to the audio partition if the user has an audio ID
            if (!Utils.isEmpty(user.getAudioUserID())) {
                ANWConferenceController.getInstance().getUserById(user.getAudioUserID());
                ANWServerCommandsController.getInstance().sendAction(ANWServerCommandsController.ActionCode.ACTION_MUTESTATUS, user.getAudioUserID(), newValBool ? "1" : "0");
            }

            // This event is raised even when the user has no audio ID and no command went out.
            outputData.putSerializable("userId", userId);
            outputData.putSerializable("property", ANWUserController.UserProperty.IS_MUTED);
            MainServiceController.getInstance().getServiceInstance().raiseEvent(ANWMainServiceCallback.USER_ON_PROPERTY_CHANGE, outputData);
        }
    }

    public static void muteAllToggle(boolean newValBool) {
        muteToggle("*", newValBool);
    }

    /**
     * Unlike muteToggle, the "*" check tolerates a null ID, and no event is raised and no waiting
     * flag is set here.
     */
    public static void onHoldToggle(String userId, boolean newValBool) {
        if (userId != null && userId.equals("*")) {
            // put all users on hold
            ANWServerCommandsController.getInstance().sendAction(ANWServerCommandsController.ActionCode.ACTION_HOLDSTATUS, "*", newValBool ? "1" : "0");
        } else {

            User user = ANWConferenceController.getInstance().getWebUserWithId(userId);
            // Pause local video and app sharing if this is a self-hold operation
            if (user.isMe()) {
                ANWOldAppShareController.getInstance().appShareAndVideoFreeze();
            }
            // Only send the hold command to the audio partition if the user has an audio ID
            if (!Utils.isEmpty(user.getAudioUserID())) {
                ANWServerCommandsController.getInstance().sendAction(ANWServerCommandsController.ActionCode.ACTION_HOLDSTATUS, user.getAudioUserID(), newValBool ? "1" : "0");
            }

        }
    }

    public static void onHoldAllToggle(boolean newValBool) {
        onHoldToggle("*", newValBool);
    }

    public static void lockToggle(boolean newValBool) {
        final ANWConferenceController cc = ANWConferenceController.getInstance();
        // Send the lock state change to the server
        ANWServerCommandsController.getInstance().sendAction(ANWServerCommandsController.ActionCode.ACTION_LOCK, newValBool ? "1" : "0");

        final Bundle outputData = new Bundle();
        outputData.putSerializable("value", newValBool);
        outputData.putSerializable("now", false);

        // Marks the conference as awaiting the server's lock state before the requested value is
        // announced.
        cc.setWaitingForLockState();
        MainServiceController.getInstance().getServiceInstance().raiseEvent(ANWMainServiceCallback.CONFERENCE_LOCK_UPDATED, outputData);
    }

    public static void recordingToggle(boolean newValBool) {
        final ANWConferenceController cc = ANWConferenceController.getInstance();
        // The three arguments become param, param2 and param3 in the posted form.
        ANWServerCommandsController.getInstance().sendAction(ANWServerCommandsController.ActionCode.ACTION_RECORD, newValBool ? "1" : "0", "1", "false");

        final Bundle outputData = new Bundle();
        outputData.putSerializable("value", newValBool);
        outputData.putSerializable("now", false);

        cc.setWaitingForRecordingState();
        MainServiceController.getInstance().getServiceInstance().raiseEvent(ANWMainServiceCallback.CONFERENCE_RECORDING_UPDATED, outputData);
    }

    public static void switchConsole(boolean newStatusIsWebBilling) {
        ANWDebug.log(TAG, String.format("Console : Switched to %1$s billing", newStatusIsWebBilling ? "web" : "audio"));
        // The boolean reaches the form as "true" or "false" via toString; a null security key is
        // skipped as a parameter, while executeSendAction separately adds securityKey whenever one
        // exists.
        ANWServerCommandsController.getInstance().sendAction(ANWServerCommandsController.ActionCode.ACTION_SWITCHINTERFACE, newStatusIsWebBilling, ANWHttpClient.HTTP_CLIENT.getSecurityKey());
    }

    /**
     * Empty or null IDs do nothing. The local user is disconnected through the connection
     * controller rather than by a server action; any other user gets ACTION_DISCONNECT, the one
     * code still posted while a disconnect is in progress.
     */
    public static void disconnectUser(String userId) {
        if (!Utils.isEmpty(userId)) {
            ANWDebug.log(TAG, String.format("Disconnecting user %1$s", userId));
            if (userId.equals(ANWConferenceController.getInstance().getMyWebUserId())) {
                AnywhereConnectionController.getInstance().disconnect(false);
            } else {
                ANWServerCommandsController.getInstance().sendAction(ANWServerCommandsController.ActionCode.ACTION_DISCONNECT, userId);
            }
        }
    }


}
