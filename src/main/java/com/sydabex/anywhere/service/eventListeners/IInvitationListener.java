package com.sydabex.anywhere.service.eventListeners;

import android.os.Bundle;

import com.sydabex.anywhere.service.IMainServiceListenerBase;
import com.sydabex.anywhere.service.MainService;

/**
 * An invitation, by mail or as a link, is ready to be sent.
 */
public interface IInvitationListener extends IMainServiceListenerBase {

    void onInvitationMailReadyPreCall(MainService service, Bundle data);

    void onInvitationMailReady(Bundle data);

    void onInvitationLinkReadyPreCall(MainService service, Bundle data);

    void onInvitationLinkReady(Bundle data);
}
