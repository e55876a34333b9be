/*
 * Registers this singleton with the proximity sensor and turns each reading into a near or far
 * state. mScreenLocked remembers the last state raised, so only a change raises an event.
 * initializeProximitySensor must run first; uninitializeProximitySensor unregisters and also
 * releases a lock still held.
 */
package com.sydabex.anywhere.controllers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.service.ANWMainServiceCallback;
import com.sydabex.anywhere.service.MainService;
import com.sydabex.anywhere.service.MainServiceController;
import com.sydabex.common.util.ANWDebug;

/**
 * Watches the proximity sensor during a conference: with the phone at the ear while the conference
 * needs it, the screen counts as locked (SENSORS_PROXIMITY_LOCK_SCREEN), and unlocked again when
 * the phone moves away.
 */
public class ANWSensorsController implements SensorEventListener {
    private static final String TAG = ANWSensorsController.class.getSimpleName();

    private static class LazyHolder {
        static final ANWSensorsController INSTANCE = new ANWSensorsController();
    }

    public static ANWSensorsController getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Non-null only while the listener is registered, which also guards against registering twice.
     */
    private SensorManager mSensorManager;
    private boolean mScreenLocked = false;

    public synchronized void initializeProximitySensor() {
        MainService service = MainServiceController.getInstance().getServiceInstance();
        // Without a service there is no context to get the system service from; a set manager
        // means registration already happened.
        if (service == null || mSensorManager != null) {
            return;
        }
        SensorManager sensorManager = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = (sensorManager != null) ? sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) : null;
        // Nothing is registered and mSensorManager stays null, so a later call checks for the
        // sensor again.
        if (proximity == null) {
            ANWDebug.log(TAG, "No proximity sensor");
            return;
        }
        mSensorManager = sensorManager;
        sensorManager.registerListener(this, proximity, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public synchronized void uninitializeProximitySensor() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
            mSensorManager = null;
        }
        // Releasing here keeps the screens from staying locked once readings stop arriving.
        if (mScreenLocked) {
            setScreenLocked(false);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_PROXIMITY) {
            return;
        }
        // Near means below the sensor's maximum range: with a range of 5, a reading of 0 is near
        // and a reading of 5 is far.
        boolean near = event.values[0] < event.sensor.getMaximumRange();
        ANWConference conference = ANWConferenceController.getInstance().getConference();
        // Locking also needs a conference that asks for the sensor, but unlocking does not, so
        // moving away releases any lock taken earlier.
        if (near && !mScreenLocked && conference != null && conference.needProximitySensor()) {
            setScreenLocked(true);
        } else if (!near && mScreenLocked) {
            setScreenLocked(false);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * The flag changes even without a service, so an event missed then is not raised until the
     * state changes again.
     */
    private void setScreenLocked(boolean locked) {
        mScreenLocked = locked;
        MainService service = MainServiceController.getInstance().getServiceInstance();
        if (service != null) {
            service.raiseEvent(locked ? ANWMainServiceCallback.SENSORS_PROXIMITY_LOCK_SCREEN
                    : ANWMainServiceCallback.SENSORS_PROXIMITY_UNLOCK_SCREEN);
        }
    }
}
