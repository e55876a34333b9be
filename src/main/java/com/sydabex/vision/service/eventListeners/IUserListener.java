package com.sydabex.vision.service.eventListeners;

import android.os.Bundle;

import com.sydabex.vision.service.IMainServiceListenerBase;
import com.sydabex.vision.service.MainService;

/**
 * Changes of a conference user. Each PreCall method runs on the thread that raised the event,
 * before the plain method runs on the main thread.
 */
public interface IUserListener extends IMainServiceListenerBase
{
	void onUserPropertyChange(Bundle data);
	void onUserPropertyChangePreCall(MainService service, Bundle data);

	void onUserUpdated(Bundle data);
	void onUserUpdatedPreCall(MainService service, Bundle data);
}
