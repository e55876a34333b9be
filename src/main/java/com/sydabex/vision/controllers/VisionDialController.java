package com.sydabex.vision.controllers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.common.models.Countries.CountryObject;
import com.sydabex.common.models.Settings;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.models.VisionConference;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.VisionMainServiceCallback;
import com.sydabex.vision.service.eventListeners.IServerCommandsListener;

/**
 * The audio of the conference by phone: the server calls me back on my number (call me), I dial
 * a dial-in number with the PIN and the pairing code, or the server calls another person
 * (invite by phone). Progress goes to the listeners as the DIAL_* callbacks.
 */
public class VisionDialController implements IServerCommandsListener {
    private static final String TAG = VisionDialController.class.getSimpleName();

    public enum eAudioMode {
        NO_CALL,
        CALL_ME,
        DIAL_IN
    }

    private static class LazyHolder {
        static final VisionDialController INSTANCE = new VisionDialController();
    }

    public static VisionDialController getInstance() {
        VisionDialController controller = LazyHolder.INSTANCE;
        controller.checkServiceListener();
        return controller;
    }

    private boolean mServiceListenerLoaded = false;
    private volatile eAudioMode mAudioMode = eAudioMode.NO_CALL;

    private synchronized void checkServiceListener() {
        if (!mServiceListenerLoaded) {
            mServiceListenerLoaded = true;
            MainServiceController.getInstance().addServiceListener(this);
        }
    }

    public void setAudioMode(Context context, eAudioMode audioMode) {
        mAudioMode = audioMode;
    }

    public boolean isCallingMe() {
        return mAudioMode == eAudioMode.CALL_ME;
    }

    /**
     * Asks the server to call me on the number typed, in its country. An empty number is refused.
     * @return whether the call was ordered
     */
    public boolean callMe(CountryObject country, String number) {
        String fullNumber = fullNumber(country, number);
        if (fullNumber == null) {
            return false;
        }
        MainService service = MainServiceController.getInstance().getServiceInstance();
        SharedPreferencesController.getInstance().setCalledNumber(service, country != null ? country.getCountryCode() : "", number, "");

        mAudioMode = eAudioMode.CALL_ME;
        VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_CALLMEBACK, fullNumber);
        service.raiseEvent(VisionMainServiceCallback.DIAL_CALL_ME_IN_PROGRESS);
        return true;
    }

    public void cancelCallMe() {
        if (mAudioMode == eAudioMode.CALL_ME) {
            mAudioMode = eAudioMode.NO_CALL;
            raiseEvent(VisionMainServiceCallback.DIAL_CALL_ME_CANCELLED);
        }
    }

    /**
     * Dials a dial-in number of the conference, followed by the PIN and my pairing code, so the
     * phone call joins the conference as my audio.
     */
    public void callWithPinAndPairing(String number) {
        MainService service = MainServiceController.getInstance().getServiceInstance();
        Settings settings = SettingsController.getInstance().settings;
        String pin = (settings.loginResponse != null && !TextUtils.isEmpty(settings.loginResponse.PinCode))
                ? settings.loginResponse.PinCode : settings.partPIN;
        VisionConference conference = VisionConferenceController.getInstance().getConference();
        String pairingCode = (conference != null && conference.getPairingCode() != null) ? conference.getPairingCode() : "";

        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number + "," + pin + "#," + pairingCode)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            service.startActivity(intent);
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
            return;
        }
        mAudioMode = eAudioMode.DIAL_IN;
        pairingDone();
    }

    /**
     * My phone is paired with my connection: the video part can join.
     */
    public void pairingDone() {
        raiseEvent(VisionMainServiceCallback.DIAL_PAIRING_DONE);
    }

    /**
     * Asks the server to call someone into the conference, as a moderator or a participant. An
     * empty number is refused.
     */
    public void callAttendee(CountryObject country, String number, String name, boolean asModerator) {
        String fullNumber = fullNumber(country, number);
        if (fullNumber == null) {
            return;
        }
        if (country != null) {
            SharedPreferencesController.getInstance().setCallAttendeeCountryCode(MainServiceController.getInstance().getServiceInstance(),
                    country.getCountryCode());
        }
        VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_DIALUSERFROMADDRESSBOOK,
                fullNumber, name == null ? "" : name, asModerator ? "0" : "1");
    }

    /**
     * The number with its country prefix, without spaces; null for an empty number.
     */
    private String fullNumber(CountryObject country, String number) {
        String digits = (number == null) ? "" : number.replace(" ", "");
        if (TextUtils.isEmpty(digits)) {
            return null;
        }
        return (country != null && country.getCountryPrefix() != null) ? country.getCountryPrefix() + digits : digits;
    }

    private void raiseEvent(VisionMainServiceCallback callback) {
        MainService service = MainServiceController.getInstance().getServiceInstance();
        if (service != null) {
            service.raiseEvent(callback);
        }
    }

    /**
     * The server took the call-me order: the phone is being called.
     */
    @Override
    public void onServerCommandActionOnSuccessPreCall(MainService service, Bundle data) {
        if (isCallMe(data) && mAudioMode == eAudioMode.CALL_ME) {
            service.raiseEvent(VisionMainServiceCallback.DIAL_CALL_ME_SUCCESS);
        }
    }

    @Override
    public void onServerCommandActionOnFailedPreCall(MainService service, Bundle data) {
        if (isCallMe(data) && mAudioMode == eAudioMode.CALL_ME) {
            mAudioMode = eAudioMode.NO_CALL;
            service.raiseEvent(VisionMainServiceCallback.DIAL_CALL_ME_CANCELLED);
        }
    }

    private boolean isCallMe(Bundle data) {
        Object actionCode = data.get("actionCode");
        return actionCode != null && (Integer) actionCode == VisionServerCommandsController.ActionCode.ACTION_CALLMEBACK.getValue();
    }

    @Override
    public void onServerCommandActionOnSuccess(Bundle data) { }

    @Override
    public void onServerCommandActionOnFailed(Bundle data) { }
}
