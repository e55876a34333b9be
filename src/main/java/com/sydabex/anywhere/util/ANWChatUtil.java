package com.sydabex.anywhere.util;

import com.sydabex.anywhere.controllers.ANWConferenceController;
import com.sydabex.anywhere.models.ANWChatRights;
import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.models.User;

/**
 * Whether I may write in each kind of chat: never when the conference has no chat, always as a
 * moderator (role "0"), else as the meeting's chat rights say. Any failure answers false.
 */
public class ANWChatUtil {

    public static boolean PublicChatAllowed() {
        try {
            return allowed(ANWConference.getInstance().getMeetingChatRights().isPublicChatAllowed());
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean PrivateChatAllowed() {
        try {
            return allowed(ANWConference.getInstance().getMeetingChatRights().isPrivateChatAllowed());
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean ChatToModAllowed() {
        try {
            return allowed(ANWConference.getInstance().getMeetingChatRights().isChatToModeratorsAllowed());
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean ChatToPreAllowed() {
        try {
            return allowed(ANWConference.getInstance().getMeetingChatRights().isChatToPresentersAllowed());
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean allowed(boolean participantRight) {
        User me = ANWConferenceController.getInstance().getMyWebUser();
        if (me == null || !ANWRightUtil.showChat()) {
            return false;
        }
        return "0".equals(me.getUserRole()) || participantRight;
    }
}
