package com.sydabex.vision.service.eventListeners;

import android.os.Bundle;

import com.sydabex.vision.service.IMainServiceListenerBase;
import com.sydabex.vision.service.MainService;

/**
 * Progress of a call-me request and of the pairing of a phone. Each PreCall method runs on the
 * thread that raised the event, before the plain method runs on the main thread. The other DIAL_*
 * callbacks are reached by name only, by the listeners that declare them.
 */
public interface IDialListener extends IMainServiceListenerBase
{
	void onDialOnCallMeInProgress(Bundle data);
	void onDialOnCallMeInProgressPreCall(MainService service, Bundle data);

	void onDialOnCallMeCancelled(Bundle data);
	void onDialOnCallMeCancelledPreCall(MainService service, Bundle data);

	void onDialOnCallMeSuccess(Bundle data);
	void onDialOnCallMeSuccessPreCall(MainService service, Bundle data);

	void onDialPairingDone(Bundle data);
	void onDialPairingDonePreCall(MainService service, Bundle data);
}
