package com.sydabex.anywhere.service.eventListeners;

import android.os.Bundle;

import com.sydabex.anywhere.service.IMainServiceListenerBase;
import com.sydabex.anywhere.service.MainService;

/**
 * The device's sensors: a move, and the proximity sensor locking or unlocking the screen.
 */
public interface ISensorsListener extends IMainServiceListenerBase {

    void onSensorsAccelerometerPreCall(MainService service, Bundle data);

    void onSensorsAccelerometer(Bundle data);

    void onSensorsProximityLockScreenPreCall(MainService service, Bundle data);

    void onSensorsProximityLockScreen(Bundle data);

    void onSensorsProximityUnlockScreenPreCall(MainService service, Bundle data);

    void onSensorsProximityUnlockScreen(Bundle data);
}
