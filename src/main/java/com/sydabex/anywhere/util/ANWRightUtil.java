/*
 * Decides which conference features the current user may see by combining the current web user's
 * role from ANWConferenceController, the static flags on RSPConferenceRights and state on the
 * ANWConference singleton. The methods keep no state and read these values at call time, so
 * results follow any later change to the flags. Each check that reads the user returns false when
 * there is no current user, and also when any lookup throws, such as a failed cast or a null role.
 * Roles are compared as the literal strings "0" and "2".
 */
package com.sydabex.anywhere.util;

import com.sydabex.anywhere.controllers.ANWConferenceController;
import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.models.ANWUser;
import com.sydabex.common.models.RSPConferenceRights;

public class ANWRightUtil {
    private static final String TAG = "ANW_RightUtil";

    /**
     * True only for role "0" in a web conference with the content bank enabled.
     */
    public static boolean showContentBank() {
        boolean visible = false;
        try {
            ANWUser currentUser = (ANWUser) ANWConferenceController.getInstance().getMyWebUser();
            if (currentUser != null &&
                    currentUser.getUserRole().equals("0") &&
                    RSPConferenceRights.isWebConference &&
                    RSPConferenceRights.isContentBankEnabled) {
                visible = true;
            }
        } catch (Exception e) {
            return false;
        }

        return visible;
    }

    /**
     * Roles "0" and "2" qualify, still only in a web conference with document sharing enabled.
     */
    public static boolean showUpload() {
        boolean visible = false;
        try {
            ANWUser currentUser = (ANWUser) ANWConferenceController.getInstance().getMyWebUser();
            if (currentUser != null &&
                    (currentUser.getUserRole().equals("0") || currentUser.getUserRole().equals("2")) &&
                    RSPConferenceRights.isWebConference &&
                    RSPConferenceRights.isDocumentSharingEnabled) {
                visible = true;
            }
        } catch (Exception e) {
            return false;
        }

        return visible;
    }

    /**
     * Needs no user: any one of content bank, document sharing or desktop sharing is enough, but
     * only inside a web conference.
     */
    public static boolean showSharing() {
        return (RSPConferenceRights.isContentBankEnabled ||
                RSPConferenceRights.isDocumentSharingEnabled ||
                RSPConferenceRights.isDesktopSharingEnabled) &&
                RSPConferenceRights.isWebConference;
    }

    public static boolean showVideo() {
        return RSPConferenceRights.isVideoAllowed;

    }

    /**
     * Roles "0" and "2" only need video to be allowed; any other role also needs participant video
     * to be allowed in the rights and switched on for the current conference.
     */
    public static boolean showVideoStart() {
        boolean visible = false;
        try {
            ANWUser currentUser = (ANWUser) ANWConferenceController.getInstance().getMyWebUser();

            // Returning here skips the role checks, so a missing user always gives false.
            if (currentUser == null) return false;
            if (currentUser.getUserRole().equals("0") || currentUser.getUserRole().equals("2")) {
                visible = RSPConferenceRights.isVideoAllowed;
            } else {
                visible = RSPConferenceRights.isVideoAllowed &&
                        RSPConferenceRights.isVideoAllowedForParticipants &&
                        ANWConference.getInstance().isParticipantVideoShare();
            }
        } catch (Exception e) {
            return false;
        }
        return visible;
    }

    /**
     * Roles "0" and "2" always see attendees; other roles see them only when the conference allows
     * viewing the participant list.
     */
    public static boolean showAttendees() {
        boolean visible = false;
        try {
            ANWUser currentUser = (ANWUser) ANWConferenceController.getInstance().getMyWebUser();
            if (currentUser == null) return false;
            if (currentUser.getUserRole().equals("0") || currentUser.getUserRole().equals("2") || ANWConference.getInstance().getViewParticipantList()) {
                visible = true;
            }
        } catch (Exception e) {
            return false;
        }

        return visible;
    }

    /**
     * Requires role "0", invites enabled, and a conference that is not locked.
     */
    public static boolean showInvitebyemail() {

        boolean visible = false;
        try {
            ANWUser currentUser = (ANWUser) ANWConferenceController.getInstance().getMyWebUser();
            if (currentUser == null) return false;
            if (currentUser.getUserRole().equals("0") &&
                    RSPConferenceRights.isInviteEnabled &&
                    !ANWConference.getInstance().isLockState()
                    ) {
                visible = true;
            }
        } catch (Exception e) {
            return false;
        }

        return visible;
    }

    /**
     * Applies the same conditions as email invites, plus the dial-out button flag.
     */
    public static boolean showInvitebyphone() {

        boolean visible = false;
        try {
            ANWUser currentUser = (ANWUser) ANWConferenceController.getInstance().getMyWebUser();
            if (currentUser == null) return false;
            if (currentUser.getUserRole().equals("0") &&
                    RSPConferenceRights.isInviteEnabled &&
                    RSPConferenceRights.isDialOutButtonDisplayed &&
                    !ANWConference.getInstance().isLockState()) {
                visible = true;
            }
        } catch (Exception e) {
            return false;
        }

        return visible;
    }

    public static boolean showChat() {
        try {
            return RSPConferenceRights.isChatAllowed;
        } catch (Exception e) {
            return false;
        }
    }


}
