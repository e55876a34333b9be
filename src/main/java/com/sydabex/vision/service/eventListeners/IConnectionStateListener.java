package com.sydabex.vision.service.eventListeners;

import android.os.Bundle;

import com.sydabex.vision.service.IMainServiceListenerBase;
import com.sydabex.vision.service.MainService;

/**
 * States of the vision connection. Each PreCall method runs on the thread that raised the event,
 * before the plain method runs on the main thread.
 */
public interface IConnectionStateListener extends IMainServiceListenerBase
{
	void onConnectionStateOnConnected(Bundle data);
	void onConnectionStateOnConnectedPreCall(MainService service, Bundle data);

	void onConnectionStateOnLostConnection(Bundle data);
	void onConnectionStateOnLostConnectionPreCall(MainService service, Bundle data);

	void onConnectionStateOnResumedConnection(Bundle data);
	void onConnectionStateOnResumedConnectionPreCall(MainService service, Bundle data);

	void onConnectionStateDisconnectedOnBegin(Bundle data);
	void onConnectionStateDisconnectedOnBeginPreCall(MainService service, Bundle data);

	void onConnectionStateDisconnectedOnEnd(Bundle data);
	void onConnectionStateDisconnectedOnEndPreCall(MainService service, Bundle data);
}
