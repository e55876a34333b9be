package com.sydabex.vision.service.eventListeners;

import android.os.Bundle;

import com.sydabex.vision.service.IMainServiceListenerBase;
import com.sydabex.vision.service.MainService;

/**
 * Changes of the phone call state. Each PreCall method runs on the thread that raised the event,
 * before the plain method runs on the main thread.
 */
public interface ITelephonyListener extends IMainServiceListenerBase
{
	void onTelephonyStateChange(Bundle data);
	void onTelephonyStateChangePreCall(MainService service, Bundle data);
}
