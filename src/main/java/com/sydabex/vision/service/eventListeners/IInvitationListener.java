package com.sydabex.vision.service.eventListeners;

import android.os.Bundle;

import com.sydabex.vision.service.IMainServiceListenerBase;
import com.sydabex.vision.service.MainService;

/**
 * Invitation mail and link ready. Each PreCall method runs on the thread that raised the event,
 * before the plain method runs on the main thread.
 */
public interface IInvitationListener extends IMainServiceListenerBase
{
	void onInvitationMailReady(Bundle data);
	void onInvitationMailReadyPreCall(MainService service, Bundle data);

	void onInvitationLinkReady(Bundle data);
	void onInvitationLinkReadyPreCall(MainService service, Bundle data);
}
