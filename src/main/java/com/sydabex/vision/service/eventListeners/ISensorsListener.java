package com.sydabex.vision.service.eventListeners;

import android.os.Bundle;

import com.sydabex.vision.service.IMainServiceListenerBase;
import com.sydabex.vision.service.MainService;

/**
 * Accelerometer and proximity sensor events. Each PreCall method runs on the thread that raised
 * the event, before the plain method runs on the main thread.
 */
public interface ISensorsListener extends IMainServiceListenerBase
{
	void onSensorsAccelerometer(Bundle data);
	void onSensorsAccelerometerPreCall(MainService service, Bundle data);

	void onSensorsProximityLockScreen(Bundle data);
	void onSensorsProximityLockScreenPreCall(MainService service, Bundle data);

	void onSensorsProximityUnlockScreen(Bundle data);
	void onSensorsProximityUnlockScreenPreCall(MainService service, Bundle data);
}
