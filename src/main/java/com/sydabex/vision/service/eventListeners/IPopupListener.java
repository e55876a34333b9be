package com.sydabex.vision.service.eventListeners;

import android.os.Bundle;

import com.sydabex.vision.service.IMainServiceListenerBase;
import com.sydabex.vision.service.MainService;

/**
 * Global popups: display, close and the button pressed. Each PreCall method runs on the thread
 * that raised the event, before the plain method runs on the main thread.
 */
public interface IPopupListener extends IMainServiceListenerBase
{
	void onPopupDisplayGlobalMessage(Bundle data);
	void onPopupDisplayGlobalMessagePreCall(MainService service, Bundle data);

	void onPopupCloseGlobalMessage(Bundle data);
	void onPopupCloseGlobalMessagePreCall(MainService service, Bundle data);

	void onPopupCallbackGlobalPopup(Bundle data);
	void onPopupCallbackGlobalPopupPreCall(MainService service, Bundle data);
}
