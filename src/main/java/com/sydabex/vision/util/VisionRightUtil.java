package com.sydabex.vision.util;

import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.models.VisionUser;

/**
 * What my role lets me see in the conference. Any failure, such as no conference yet, hides the
 * feature.
 */
public class VisionRightUtil {

    /**
     * Moderators ("0") and presenters ("2") see the other attendees.
     */
    public static boolean showAttendees() {
        try {
            VisionUser currentUser = VisionConferenceController.getInstance().getMyWebUser();
            return currentUser != null && (currentUser.getUserRole().equals("0") || currentUser.getUserRole().equals("2"));
        } catch (Exception e) {
            return false;
        }
    }
}
