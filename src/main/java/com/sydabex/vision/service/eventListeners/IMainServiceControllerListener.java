package com.sydabex.vision.service.eventListeners;

import android.os.Bundle;

import com.sydabex.vision.service.IMainServiceListenerBase;
import com.sydabex.vision.service.MainService;

/**
 * Start, stop, foreground and errors of the vision service. Each PreCall method runs on the thread
 * that raised the event, before the plain method runs on the main thread.
 */
public interface IMainServiceControllerListener extends IMainServiceListenerBase
{
	void onStartService(Bundle data);
	void onStartServicePreCall(MainService service, Bundle data);

	void onStartForeground(Bundle data);
	void onStartForegroundPreCall(MainService service, Bundle data);

	void onStopService(Bundle data);
	void onStopServicePreCall(MainService service, Bundle data);

	void onStopForeground(Bundle data);
	void onStopForegroundPreCall(MainService service, Bundle data);

	void onError(Bundle data);
	void onErrorPreCall(MainService service, Bundle data);
}
