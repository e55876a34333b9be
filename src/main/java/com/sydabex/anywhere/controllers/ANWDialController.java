package com.sydabex.anywhere.controllers;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.text.TextUtils;

import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.service.MainService;
import com.sydabex.anywhere.service.MainServiceController;
import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.common.models.Countries.CountryObject;
import com.sydabex.common.util.ANWDebug;

/**
 * The audio of the conference by phone: the server calls me back on my number (call me) or
 * calls another person (call attendee), or I dial a dial-in number with the PIN and my pairing
 * code. It also routes the audio of a call to the ear or the loud speaker.
 */
public class ANWDialController {
    private static final String TAG = ANWDialController.class.getSimpleName();

    public enum eAudioEntry {
        HIGH_SPEAKER,
        VOICE_SPEAKER
    }

    public enum eAudioMode {
        NO_CALL,
        CALL_ME,
        DIAL_IN
    }

    private static class LazyHolder {
        static final ANWDialController INSTANCE = new ANWDialController();
    }

    public static ANWDialController getInstance() {
        return LazyHolder.INSTANCE;
    }

    private volatile eAudioMode mAudioMode = eAudioMode.NO_CALL;

    /**
     * NO_CALL gives the audio back to the phone's normal mode.
     */
    public void setAudioMode(Context context, eAudioMode audioMode) {
        mAudioMode = audioMode;
        if (audioMode == eAudioMode.NO_CALL) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        }
    }

    public eAudioMode getAudioMode() {
        return mAudioMode;
    }

    /**
     * Routes the call to the loud speaker (HIGH_SPEAKER) or the ear (VOICE_SPEAKER).
     */
    public void setAudioSpeakerController(Context context, eAudioEntry entry) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(entry == eAudioEntry.HIGH_SPEAKER);
        }
    }

    /**
     * Asks the server to call me on the number typed, in its country (",extension" after it). An
     * empty number is refused.
     * @return whether the call was ordered
     */
    public boolean callMe(CountryObject country, String number, String extension) {
        String fullNumber = fullNumber(country, number);
        if (fullNumber == null) {
            return false;
        }
        SharedPreferencesController.getInstance().setCalledNumber(MainServiceController.getInstance().getServiceInstance(),
                country != null ? country.getCountryCode() : "", number, extension);
        if (!TextUtils.isEmpty(extension)) {
            fullNumber += "," + extension;
        }
        mAudioMode = eAudioMode.CALL_ME;
        ANWServerCommandsController.getInstance().sendAction(ANWServerCommandsController.ActionCode.ACTION_CALLMEBACK, fullNumber);
        return true;
    }

    /**
     * Asks the server to call someone into the conference, as a moderator or a participant. An
     * empty number is refused.
     * @return whether the call was ordered
     */
    public boolean callAttendee(CountryObject country, String number, String name, boolean asModerator) {
        String fullNumber = fullNumber(country, number);
        if (fullNumber == null) {
            return false;
        }
        if (country != null) {
            SharedPreferencesController.getInstance().setCallAttendeeCountryCode(MainServiceController.getInstance().getServiceInstance(),
                    country.getCountryCode());
        }
        ANWServerCommandsController.getInstance().sendAction(ANWServerCommandsController.ActionCode.ACTION_DIALUSERFROMADDRESSBOOK,
                fullNumber, name == null ? "" : name, asModerator ? "0" : "1");
        return true;
    }

    /**
     * Dials a dial-in number of the conference, followed by the PIN and my pairing code, so that
     * the phone call joins the conference as my audio.
     */
    public void callWithPinAndPairing(String number) {
        MainService service = MainServiceController.getInstance().getServiceInstance();
        String pin = SettingsController.getInstance().settings.modPIN;
        ANWConference conference = ANWConference.getInstance();
        String pairingCode = (conference != null && conference.getPairingCode() != null) ? conference.getPairingCode() : "";

        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number + "," + pin + "#," + pairingCode)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            service.startActivity(intent);
            mAudioMode = eAudioMode.DIAL_IN;
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * The number with its country prefix, without spaces; null for an empty number.
     */
    private static String fullNumber(CountryObject country, String number) {
        String digits = (number == null) ? "" : number.replace(" ", "");
        if (TextUtils.isEmpty(digits)) {
            return null;
        }
        return (country != null && country.getCountryPrefix() != null) ? country.getCountryPrefix() + digits : digits;
    }
}
