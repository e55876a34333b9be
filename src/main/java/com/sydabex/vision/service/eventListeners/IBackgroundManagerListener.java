package com.sydabex.vision.service.eventListeners;

import android.os.Bundle;

import com.sydabex.vision.service.IMainServiceListenerBase;
import com.sydabex.vision.service.MainService;

/**
 * The application goes to the background or comes back. Each PreCall method runs on the thread
 * that raised the event, before the plain method runs on the main thread.
 */
public interface IBackgroundManagerListener extends IMainServiceListenerBase
{
	void onBackgroundManagerOnBackground(Bundle data);
	void onBackgroundManagerOnBackgroundPreCall(MainService service, Bundle data);

	void onBackgroundManagerOnForeground(Bundle data);
	void onBackgroundManagerOnForegroundPreCall(MainService service, Bundle data);
}
