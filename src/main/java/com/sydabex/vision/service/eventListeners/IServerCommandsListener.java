package com.sydabex.vision.service.eventListeners;

import android.os.Bundle;

import com.sydabex.vision.service.IMainServiceListenerBase;
import com.sydabex.vision.service.MainService;

/**
 * Outcome of an action posted to the server. Each PreCall method runs on the thread that raised
 * the event, before the plain method runs on the main thread.
 */
public interface IServerCommandsListener extends IMainServiceListenerBase
{
	void onServerCommandActionOnSuccess(Bundle data);
	void onServerCommandActionOnSuccessPreCall(MainService service, Bundle data);

	void onServerCommandActionOnFailed(Bundle data);
	void onServerCommandActionOnFailedPreCall(MainService service, Bundle data);
}
