/*
 * Bridges Android telephony state into the app's main service. The callAvailable, isSimReady and
 * isActive methods query the TelephonyManager directly. initializeTelephonyManager registers one
 * lazily created call-state listener on the service's TelephonyManager. That listener logs each
 * change and forwards the raw state to the service as a TELEPHONY_STATE_CHANGE event.
 * uninitializeTelephonyManager unregisters it but keeps the listener, so a later initialize reuses
 * the same object.
 */
package com.sydabex.vision.controllers;

import android.content.Context;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.VisionMainServiceCallback;

public class VisionTelephonyController
{
    /**
     * Holder idiom: the JVM builds INSTANCE on the first getInstance call, and class
     * initialization makes this thread-safe without locking.
     */
    private static class LazyHolder {
        static final VisionTelephonyController INSTANCE = new VisionTelephonyController();
    }
    private static final String TAG = VisionTelephonyController.class.getSimpleName();

    public static VisionTelephonyController getInstance()
    {
        return VisionTelephonyController.LazyHolder.INSTANCE;
    }

    public boolean callAvailable(Context context)
    {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // PHONE_TYPE_NONE means the device has no voice radio, so no call can be placed. Any other
        // type counts as call-capable, even without a SIM.
        if(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }

        return true;
    }

    public boolean isSimReady(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Only SIM_STATE_READY passes. Absent, locked or unknown SIM states all return false.
        if(telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            return true;
        }

        return false;
    }

    public boolean isActive() {
        // Uses the running service as the Context instead of a caller-supplied one, so the service
        // must already be started.
        TelephonyManager telephonyManager = (TelephonyManager) MainServiceController.getInstance().getServiceInstance().getSystemService(Context.TELEPHONY_SERVICE);

        // Both an ongoing call (OFFHOOK) and an incoming ring count as active. Only IDLE, or any
        // unrecognized state, returns false.
        switch(telephonyManager.getCallState()) {
            case TelephonyManager.CALL_STATE_OFFHOOK:
                return true;
            case TelephonyManager.CALL_STATE_RINGING:
                return true;
            case TelephonyManager.CALL_STATE_IDLE:
            default:
                return false;
        }
    }

    /**
     * Created once and kept after unregistering, so the same instance can be passed to listen
     * again to subscribe or unsubscribe.
     */
    private PhoneStateListener mPhoneStateListener;
    public void initializeTelephonyManager() {
        if(mPhoneStateListener == null) {
            mPhoneStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, final String incomingNumber) {
                    try {
                        switch(state) {
                            case TelephonyManager.CALL_STATE_IDLE:
                                ANWDebug.log(TAG, "Call stopped: " + incomingNumber);
                                break;
                            case TelephonyManager.CALL_STATE_OFFHOOK:
                                ANWDebug.log(TAG, "Call is in progress: " + incomingNumber);
                                break;
                            case TelephonyManager.CALL_STATE_RINGING:
                                ANWDebug.log(TAG, "Mobile ringing: " + incomingNumber);
                                break;
                            default:
                                ANWDebug.log(TAG, "Unknown phone state: " + state + ", " + incomingNumber, ANWDebug.eSeverityType.WARN);
                                break;
                        }

                        MainService service = MainServiceController.getInstance().getServiceInstance();
                        // Runs after the switch, so every state is forwarded, including the
                        // unknown ones that were only logged as warnings. Any exception is logged
                        // and swallowed so the callback never throws.
                        raiseEvent(service, VisionMainServiceCallback.TELEPHONY_STATE_CHANGE, state);
                    } catch(Exception ex) {
                        ANWDebug.log(TAG, ex);
                    }
                }
            };
        }

        MainService service = MainServiceController.getInstance().getServiceInstance();
        TelephonyManager telephonyManager = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
        // Runs on every call, even when the listener already exists, so a repeated initialize
        // re-subscribes the same listener.
        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public void uninitializeTelephonyManager() {
        if(mPhoneStateListener != null) {
            MainService service = MainServiceController.getInstance().getServiceInstance();
            TelephonyManager telephonyManager = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
            // LISTEN_NONE stops call-state delivery to this listener. The null check makes this a
            // no-op if initialize was never called.
            telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    private void raiseEvent(MainService mainService, VisionMainServiceCallback event, int state) {
        Bundle bundle = new Bundle();
        // The int is autoboxed to an Integer and stored under "value", which event consumers must
        // read back as a Serializable.
        bundle.putSerializable("value", state);
        mainService.raiseEvent(event, bundle);
    }
}
