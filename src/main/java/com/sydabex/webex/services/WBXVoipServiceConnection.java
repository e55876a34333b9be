/*
 * Bridges the service's local broadcasts to registered IVoipServiceListener objects.
 * StartConnection registers one receiver for the six service actions and StopConnection
 * unregisters it, so the two calls must be paired. Each received action is mapped by reflection to
 * the listener method of the same meaning, which is invoked with the intent's extras.
 */
package com.sydabex.webex.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class WBXVoipServiceConnection {

    /**
     * Add a class to the list of voip listener
     */
    public void setVoipServiceListener(IVoipServiceListener o) {
        // Duplicates, judged by equals through indexOf, are ignored, so a listener is called at
        // most once per event.
        if (listeners.indexOf(o) == -1)
            listeners.add(o);
    }

    /**
     * Remove a class from the list of voip listener
     */
    public void removeVoipServiceListener(IVoipServiceListener o) {
        if (listeners.indexOf(o) != -1)
            listeners.remove(o);
    }

    /**
     * Registered voip service listeners
     */
    public ArrayList<IVoipServiceListener> listeners = new ArrayList<>();

    /**
     * Broadcast receiver for the voip service
     */
    protected BroadcastReceiverVoip mReceiver = new BroadcastReceiverVoip();

    /**
     * Start broadcast receiver listening to the voip service
     */
    public void StartConnection(Context context) {

        IntentFilter i = new IntentFilter();
        i.addAction("action_service_started");
        i.addAction("action_service_stopped");
        i.addAction("action_service_call_started");
        i.addAction("action_service_call_stopped");
        i.addAction("action_service_error");
        i.addAction("action_service_speaker_changed");
        // Uses the application context; the receiver gets every event sent through FireEvent in
        // WBXVoipService.
        LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(mReceiver, i);
    }

    /**
     * Stop broadcast receiver listening to the voip service
     */
    public void StopConnection(Context context) {

        LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(mReceiver);
    }


    protected void FireEvent(Method m, Bundle extras) {

        // Iterates a copy so listeners may add or remove themselves during a callback; null
        // entries are skipped, and a throwing listener is logged without stopping the others.
        for (IVoipServiceListener listener : new ArrayList<>(listeners)) {
            if (listener != null) try {
                m.invoke(listener, extras);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected class BroadcastReceiverVoip extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {

                // Intents without an action cannot be mapped and are dropped.
                if (intent.getAction() == null)
                    return;

                switch (intent.getAction()) {
                    case "action_service_started":
                        // getMethod looks up a public single-Bundle method by name and throws
                        // NoSuchMethodException if the interface lacks it. Extras may be null; for
                        // errors they carry the "error" resource id.
                        FireEvent(IVoipServiceListener.class.getMethod("onStartService", Bundle.class), intent.getExtras());
                        break;
                    case "action_service_stopped":
                        FireEvent(IVoipServiceListener.class.getMethod("onStopService", Bundle.class), intent.getExtras());
                        break;
                    case "action_service_call_started":
                        FireEvent(IVoipServiceListener.class.getMethod("onStartCall", Bundle.class), intent.getExtras());
                        break;
                    case "action_service_call_stopped":
                        FireEvent(IVoipServiceListener.class.getMethod("onStopCall", Bundle.class), intent.getExtras());
                        break;
                    case "action_service_error":
                        FireEvent(IVoipServiceListener.class.getMethod("onError", Bundle.class), intent.getExtras());
                        break;
                    case "action_service_speaker_changed":
                        FireEvent(IVoipServiceListener.class.getMethod("onSpeakerChanged", Bundle.class), intent.getExtras());
                        break;
                    default:
                        break;
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
    }

}
