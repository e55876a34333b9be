package com.sydabex.vision.service.eventListeners;

import android.os.Bundle;

import com.sydabex.vision.service.IMainServiceListenerBase;
import com.sydabex.vision.service.MainService;

/**
 * Outcomes of a vision connection attempt. Each PreCall method runs on the thread that raised the
 * event, before the plain method runs on the main thread.
 */
public interface IConnectionListener extends IMainServiceListenerBase
{
	void onReconnectedOnSuccess(Bundle data);
	void onReconnectedOnSuccessPreCall(MainService service, Bundle data);

	void onConnectedOnSuccess(Bundle data);
	void onConnectedOnSuccessPreCall(MainService service, Bundle data);

	void onConnectionOnWaitModerator(Bundle data);
	void onConnectionOnWaitModeratorPreCall(MainService service, Bundle data);

	void onConnectionOnFailure(Bundle data);
	void onConnectionOnFailurePreCall(MainService service, Bundle data);

	void onConnectionOnError(Bundle data);
	void onConnectionOnErrorPreCall(MainService service, Bundle data);
}
