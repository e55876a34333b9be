package com.sydabex.anywhere.controllers;

import android.net.Uri;
import android.os.Bundle;

import com.sydabex.anywhere.R;
import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.service.ANWMainServiceCallback;
import com.sydabex.anywhere.service.MainService;
import com.sydabex.anywhere.service.MainServiceController;
import com.sydabex.anywhere.util.ANWUtil;
import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.models.Settings;

/**
 * Writes the invitation mail of the conference: its link (conference reference and participant
 * PIN, as the app's own link reading expects them) and the meeting title. The mail is handed to
 * the screens by MAIL_INVITATION_MAIL_READY ("subject", "body").
 */
public class ANWInvitationController {

    private static class LazyHolder {
        static final ANWInvitationController INSTANCE = new ANWInvitationController();
    }

    public static ANWInvitationController getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * @return false when there is no conference to invite to (no service, no reference or no
     * participant PIN yet)
     */
    public boolean sendEmail() {
        MainService service = MainServiceController.getInstance().getServiceInstance();
        Settings settings = SettingsController.getInstance().settings;
        if (service == null || ANWUtil.isEmpty(settings.confRef) || ANWUtil.isEmpty(settings.partPIN)) {
            return false;
        }
        String link = new Uri.Builder().scheme("https").encodedAuthority(settings.urlServer).path("anw_join.aspx")
                .appendQueryParameter("conference", settings.confRef)
                .appendQueryParameter("pin", settings.partPIN).build().toString();
        ANWConference conference = ANWConference.getInstance();
        String subject = service.getString(R.string.common_invitation_mail_subject_web);
        if (conference != null && !ANWUtil.isEmpty(conference.getMeetingTitle())) {
            subject += " - " + conference.getMeetingTitle();
        }
        Bundle bundle = new Bundle();
        bundle.putString("subject", subject);
        bundle.putString("body", service.getString(R.string.common_invitation_mail_body_web, link));
        service.raiseEvent(ANWMainServiceCallback.MAIL_INVITATION_MAIL_READY, bundle);
        return true;
    }
}
