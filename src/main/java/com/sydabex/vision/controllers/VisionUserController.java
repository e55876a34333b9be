/*
 * Applies per-user property updates coming from the conference layer to the VisionUser and
 * Attendee models. It also tracks the most recent active-speaker state. Three setProperty
 * overloads are chosen by value type. The int overload handles no property. The boolean one reacts
 * to IS_TALKING and raises VISION_USER_LAST_ACTIVE_SPEAKER_UPDATED. The String one updates
 * connection-related fields and returns the previous value.
 */
package com.sydabex.vision.controllers;

import android.os.Bundle;

import com.sydabex.common.tools.Utils;
import com.sydabex.vision.models.Attendee;
import com.sydabex.vision.models.VisionConference;
import com.sydabex.vision.models.VisionUser;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.VisionMainServiceCallback;

public class VisionUserController
{
    private static final String TAG = VisionUserController.class.getSimpleName();

    /**
     * Written on each IS_TALKING update and read through activeSpeakerNow and
     * getActiveSpeakerName.
     */
    private boolean mActiveSpeakerNow = false;
    private String mActiveSpeakerName;

    private static class LazyHolder {
        static final VisionUserController INSTANCE = new VisionUserController();
    }

    public static VisionUserController getInstance()
    {
        return VisionUserController.LazyHolder.INSTANCE;
    }

    // Setter value
    public int setProperty(UserController.UserProperty property, String userId, int value)
    {
        VisionConference conference = VisionConferenceController.getInstance().getConference();
        VisionUser visionUser = conference.getUserById(userId);

        // No property has a case here, so the value is returned unchanged and no model is
        // modified.
        switch(property)
        {
            default:
                break;
        }
        return value;
    }

    public boolean setProperty(UserController.UserProperty property, String userId, boolean value) {

        switch(property) {
            case IS_TALKING:
                Bundle bundle = new Bundle();
                bundle.putBoolean("talking", value);

                //Need to register the active speaker
                mActiveSpeakerNow = value;

                // The name is updated and added to the bundle only when talking starts and the
                // user is found. On false, mActiveSpeakerName keeps the last speaker.
                if (value == true) {
                    VisionUser user = VisionConferenceController.getInstance().getUserById(userId);
                    if (user  != null) {
                        mActiveSpeakerName =  user.getUserName();
                        bundle.putString("userName", mActiveSpeakerName);
                    }
                }

                // The event is raised on every IS_TALKING update, and its bundle carries
                // "userName" only in the case above.
                MainServiceController.getInstance().raiseEvent(VisionMainServiceCallback.VISION_USER_LAST_ACTIVE_SPEAKER_UPDATED, bundle);
                break;
            default:
                break;
        }

        return value;
    }

    public String setProperty(UserController.UserProperty property, String userId, String value)
    {
        VisionConference conference = VisionConferenceController.getInstance().getConference();
        // The handled cases below call visionUser directly, so the user must exist in the
        // conference for them.
        VisionUser visionUser = VisionConferenceController.getInstance().getConference().getUserById(userId);
        Attendee attendee = conference.getAttendee(userId);

        // Properties with no case return the passed value itself as the previous value.
        String previousValue = value;

        switch(property)
        {
            case VIDEO_USERID:
                previousValue = visionUser.getVideoUserID();
                visionUser.setVideoUserID(value);
                break;
            //TRANSLATED
            case TRANSLATED_PEXIP_CONNECTION_MODE:
                previousValue = visionUser.getTranslatedPexipConnectionMode();
                visionUser.setTranslatedPexipConnectionMode(value);

                //Update the attendee in the conference model as well
                if (attendee != null && value != null && (Utils.isEmpty(attendee.getTranslatedPexipConnectionMode()) || !attendee.getTranslatedPexipConnectionMode().equals(value))) {
                    attendee.setTranslatedPexipConnectionMode(value);
                }

                break;
            case PEXIP_CONNECTION_MODE:
                previousValue = visionUser.getPexipConnectionMode();
                visionUser.setPexipConnectionMode(value);
                break;
        }

        return previousValue;
    }

    public boolean activeSpeakerNow() {
        return mActiveSpeakerNow;
    }

    public String getActiveSpeakerName() {
        return mActiveSpeakerName;
    }
}
