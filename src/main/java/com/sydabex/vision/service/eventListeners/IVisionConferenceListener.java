package com.sydabex.vision.service.eventListeners;

import android.os.Bundle;

import com.sydabex.vision.service.IMainServiceListenerBase;
import com.sydabex.vision.service.MainService;

/**
 * Hard privacy mode of the conference (during a phone call). Each PreCall method runs on the
 * thread that raised the event, before the plain method runs on the main thread.
 */
public interface IVisionConferenceListener extends IMainServiceListenerBase
{
	void onVisionConferenceStartHardPrivacyMode(Bundle data);
	void onVisionConferenceStartHardPrivacyModePreCall(MainService service, Bundle data);

	void onVisionConferenceStopHardPrivacyMode(Bundle data);
	void onVisionConferenceStopHardPrivacyModePreCall(MainService service, Bundle data);
}
