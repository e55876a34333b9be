/*
 * A singleton that starts and binds MainService, keeps the bound instance and relays its callbacks
 * to registered listeners by reflection. MainService.raiseEvent calls preCallback directly on the
 * raising thread. It then sends a local broadcast, which mReceiver turns into fireEvent on the
 * main thread. Both steps look up the method that the MainServiceCallback names on each listener
 * implementing its interface, iterating over a locked snapshot of the shared list.
 */
package com.sydabex.common.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.sydabex.common.tools.Utils;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Binds the common MainService and hands its callbacks to the listeners that registered here.
 */
public class MainServiceController {
    private final static String TAG = MainServiceController.class.getSimpleName();
    private static MainServiceController mInstance;
    private Context mContext = null;
    /**
     * True once bindService has succeeded, so a second call cannot start another bind while the
     * first is pending.
     */
    private boolean mInitialized = false;
    private MainService mServiceInstance = null;
    private final ArrayList<IMainServiceListenerBase> mListeners = new ArrayList<>();
    private final String mListenersToken = "mListenersToken";

    public static synchronized MainServiceController getInstance() {
        if (mInstance == null) {
            mInstance = new MainServiceController();
        }
        return mInstance;
    }

    public MainService getServiceInstance() {
        return mServiceInstance;
    }

    /**
     * Starts and binds the service once; the callback gets the service when it is bound, at once
     * when it already is.
     */
    public void initController(Context context, final Utils.Callback commandAfterStartingService) {
        mContext = context;
        // When the service is already bound, the callback runs at once with it and no new bind
        // starts.
        if (mServiceInstance != null) {
            if (commandAfterStartingService != null) {
                commandAfterStartingService.execute(mServiceInstance);
            }
            return;
        }
        // When a bind is pending, the method returns without calling this callback; only the first
        // caller's callback runs when the connection arrives.
        if (mInitialized) {
            return;
        }
        // The receiver is registered before binding, so callbacks the service raises once it is
        // bound already reach fireEvent.
        LocalBroadcastManager.getInstance(mContext.getApplicationContext()).registerReceiver(mReceiver, new IntentFilter("MainServiceCallback"));

        ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                Log.i(TAG, "Common service bound");
                mServiceInstance = ((MainService.MainServiceBinder) service).getService();
                if (commandAfterStartingService != null) {
                    commandAfterStartingService.execute(mServiceInstance);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                Log.i(TAG, "Common service disconnected");
                // Undoing the registration and resetting both fields lets the next initController
                // bind afresh.
                LocalBroadcastManager.getInstance(mContext.getApplicationContext()).unregisterReceiver(mReceiver);
                mServiceInstance = null;
                mInitialized = false;
            }
        };

        Intent startServiceIntent = new Intent(mContext, MainService.class);
        mContext.startService(startServiceIntent);
        // bindService returns false when the service cannot be bound. The callback's failed method
        // then gets an IllegalStateException, and mInitialized stays false so a later call may try
        // again.
        mInitialized = mContext.bindService(startServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (!mInitialized && commandAfterStartingService != null) {
            commandAfterStartingService.failed(null, new IllegalStateException("the common service cannot be bound"));
        }
    }

    public void addServiceListener(IMainServiceListenerBase listener) {
        addServiceListener(listener, false);
    }

    public void addServiceListener(IMainServiceListenerBase listener, boolean registerToEventBus) {
        synchronized (mListenersToken) {
            // Duplicates are ignored, so a listener is called once per event even if it is added
            // twice.
            if (mListeners.indexOf(listener) == -1) {
                mListeners.add(listener);
                if (registerToEventBus) {
                    registerToEventBus(listener);
                }
            }
        }
    }

    public void removeServiceListener(IMainServiceListenerBase listener) {
        synchronized (mListenersToken) {
            mListeners.remove(listener);
            // Unregisters from EventBus even when the listener was added without registering; the
            // isRegistered check turns that into a no-op.
            unregisterToEventBus(listener);
        }
    }

    public void registerToEventBus(Object obj) {
        // The check comes first because EventBus rejects registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(obj)) {
            EventBus.getDefault().register(obj);
        }
    }

    public void unregisterToEventBus(Object obj) {
        if (EventBus.getDefault().isRegistered(obj)) {
            EventBus.getDefault().unregister(obj);
        }
    }

    private IMainServiceListenerBase[] listeners() {
        synchronized (mListenersToken) {
            // The list is copied under the lock, so delivery runs without holding it and listeners
            // may add or remove themselves during a callback.
            return mListeners.toArray(new IMainServiceListenerBase[mListeners.size()]);
        }
    }

    /** Calls the callback's PreCall method, (MainService, Bundle), on each listener of its interface. */
    void preCallback(MainService service, MainServiceCallback event, Bundle data) {
        for (IMainServiceListenerBase listener : listeners()) {
            // For example, CONNECTION_ON_FAILURE reaches onConnectionOnFailurePreCall only on
            // IConnectionListener listeners; all other listeners are passed over.
            if (event.getmInterfaceType().isInstance(listener)) {
                try {
                    Method method = listener.getClass().getMethod(event.getPreCallMethod(), MainService.class, Bundle.class);
                    method.setAccessible(true);
                    method.invoke(listener, service, data);
                } catch (Exception ex) {
                    Log.e(TAG, "PreCallback on error: " + event + " on " + listener.getClass(), ex);
                }
            }
        }
    }

    private void fireEvent(MainServiceCallback event, Bundle data) {
        for (IMainServiceListenerBase listener : listeners()) {
            if (event.getmInterfaceType().isInstance(listener)) {
                try {
                    // getMethod finds only public methods, matched by exact name and a single
                    // Bundle parameter.
                    Method method = listener.getClass().getMethod(event.getMethod(), Bundle.class);
                    method.setAccessible(true);
                    method.invoke(listener, data);
                } catch (Exception ex) {
                    Log.e(TAG, "FireEvent on error: " + event + " on " + listener.getClass(), ex);
                }
            }
        }
    }

    /** Hands each callback that the service broadcast to the listeners, on the main thread. */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // Ignores broadcasts that carry no MainServiceCallback under the key that raiseEvent
            // writes.
            if (extras != null && extras.get("MainServiceCallback") instanceof MainServiceCallback) {
                fireEvent((MainServiceCallback) extras.get("MainServiceCallback"), extras);
            }
        }
    };
}
