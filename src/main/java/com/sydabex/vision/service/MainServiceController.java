package com.sydabex.vision.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * This class allow to send commands and listen events from
 * the main service to any component that bind to it
 */
public class MainServiceController {
    private final static String TAG = MainServiceController.class.getSimpleName();
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static MainServiceController mInstance;
    private Context mContext = null;
    private boolean mInitialized = false;
    private EventBus mEventBus = new EventBus();
    private MainService mServiceInstance = null;
    private ArrayList<IMainServiceListenerBase> mListeners = new ArrayList<>();
    /**
     * Used only as the lock object guarding mListeners.
     */
    private String mListenersToken = "mListenersToken";
    private BroadcastReceiver mReceiver = new BroadcastReceiver();

    /**
     * The a new static instance of this class
     * @return
     */
    public static MainServiceController getInstance() {
        if (mInstance == null) {
            mInstance = new MainServiceController();
        }

        return mInstance;
    }

    /**
     * Return if service is running or not
     * @return
     */
    public final boolean isServiceRunning() {
        // False until the service has been bound.
        if (mServiceInstance == null) {
            return false;
        }

        return mServiceInstance.IsRunning();
    }

    /**
     * Get a reference to the service instance, in this way you
     * can handle service code from an external thread, avoiding
     * to write commands over and over
     * @return
     */
    public MainService getServiceInstance() {
        return mServiceInstance;
    }

    /**
     * Initialize the controller
     * @param context
     * @param commandAfterStartingService
     */
    public void initController(Context context, final AsyncTask<Object, Void, Void> commandAfterStartingService) {
        Log.d(TAG, "XXX Vision initController called");
        // The context is replaced on every call, even once initialized; dispose uses the latest
        // one.
        mContext = context;


        // Only the first call registers the receiver, starts the service and binds. On later
        // calls, commandAfterStartingService is never run.
        if (!mInitialized) {
            //Initialize receiver for internal broadcast events
            IntentFilter filter = new IntentFilter();
            for (VisionMainServiceCallback callback : VisionMainServiceCallback.values()) {
                filter.addAction("VisionMainServiceCallback");
                filter.addAction("VisionServiceCallback");
            }
            // LocalBroadcastManager only delivers broadcasts sent inside this process, such as
            // those from MainService.raiseEvent.
            LocalBroadcastManager.getInstance(mContext.getApplicationContext()).registerReceiver(mReceiver, filter);

            //Start the service and bind to it

            ServiceConnection serviceConnection = new ServiceConnection() {

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    Log.i(TAG, "Main Service disconnected");

                    // The receiver is unregistered and the instance cleared. mInitialized stays
                    // true, so a later initController call does not bind again.
                    dispose();

                    mServiceInstance = null;
                }

                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    Log.i(TAG, "XXX Main Service bound");

                    MainService.MainServiceBinder binder = (MainService.MainServiceBinder) service;
                    // This cast holds only because MainService.onBind returns its
                    // MainServiceBinder.
                    mServiceInstance = binder.getService();

                    // Checking first means a service that is already running does not get a second
                    // START_SERVICE and SERVICE_STARTED.
                    if (!isServiceRunning()) {
                        execute(MainServiceCommands.START_SERVICE);
                    }

                    if (commandAfterStartingService != null) {
                        // The task runs on the thread pool in parallel with the service thread;
                        // the START_SERVICE queued above may not have been handled yet.
                        commandAfterStartingService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            };

            final Intent startServiceIntent = new Intent(mContext, MainService.class);

            Log.d(TAG, "XXX Starting Vision Service");
            // Started as well as bound, so the service is not destroyed just because all clients
            // unbind.
            mContext.startService(startServiceIntent);

            mContext.bindService(startServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

            mInitialized = true;
        }
    }

    /**
     * Dispose resources of this controller
     */
    public void dispose() {
        if (mContext != null) {
            LocalBroadcastManager.getInstance(mContext.getApplicationContext()).unregisterReceiver(mReceiver);
        }
    }

    /**
     * Execute ANY command to the service
     * @param command
     */
    public void execute(MainServiceCommands command) {
        // Every execute overload needs a bound service. Before onServiceConnected or after a
        // disconnection, mServiceInstance is null and these throw NullPointerException.
        mServiceInstance.execute(command);
    }

    /**
     * Execute ANY command to the service with a parameter
     * @param command
     * @param param
     */
    public void execute(MainServiceCommands command, Object param) {
        mServiceInstance.execute(command, param);
    }

    /**
     * Execute ANY command to the service with a parameter
     * @param command
     * @param param1
     */
    public void execute(MainServiceCommands command, int param1) {
        mServiceInstance.execute(command, param1);
    }

    /**
     * Execute ANY command to the service with two parameter
     * @param command
     * @param obj
     * @param param1
     */
    public void execute(MainServiceCommands command, Object obj, int param1) {
        mServiceInstance.execute(command, obj, param1);
    }

    /**
     * Execute ANY command to the service with two parameter
     * @param command
     * @param param1
     * @param param2
     */
    public void execute(MainServiceCommands command, int param1, int param2) {
        mServiceInstance.execute(command, param1, param2);
    }

    /**
     * Execute ANY command to the service with three parameters
     * @param command
     * @param obj
     * @param param1
     * @param param2
     */
    public void execute(MainServiceCommands command, Object obj, int param1, int param2) {
        mServiceInstance.execute(command, obj, param1, param2);
    }

    /**
     * Execute ANY command to the service extension
     * @param command
     */
    public void execute(VisionServiceCommands command) {
        mServiceInstance.execute(command);
    }

    /**
     * Execute ANY command to the service extension with a parameter
     * @param command
     * @param param
     */
    public void execute(VisionServiceCommands command, Object param) {
        mServiceInstance.execute(command, param);
    }

    /**
     * Execute ANY command to the service extension with a parameter
     * @param command
     * @param param1
     */
    public void execute(VisionServiceCommands command, int param1) {
        mServiceInstance.execute(command, param1);
    }

    /**
     * Execute ANY command to the service extension with two parameter
     * @param command
     * @param param1
     * @param param2
     */
    public void execute(VisionServiceCommands command, int param1, int param2) {
        mServiceInstance.execute(command, param1, param2);
    }

    public void addServiceListener(IMainServiceListenerBase listener) {
        addServiceListener(listener, false);
    }

    /**
     * Register a listener to this controller to be called for any event
     * that should be notified to outside the service
     * @param listener
     * @param registerToEventBus
     */
    public void addServiceListener(IMainServiceListenerBase listener, boolean registerToEventBus) {
        //We need to lock this controller when loading this list
        synchronized (mListenersToken) {
            // A listener already in the list (by equals) is ignored, and it is registered on the
            // event bus only when newly added.
            if (mListeners.indexOf(listener) == -1) {
                mListeners.add(listener);

                //Register the object on event bus here
                if (registerToEventBus) {
                    registerToEventBus(listener);
                }
            }
        }
    }

    /**
     * Remove a listener to this controller
     * @param listener
     */
    public void removeServiceListener(IMainServiceListenerBase listener) {
        //We need to lock this controller when loading this list
        synchronized (mListenersToken) {
            // Removal also unregisters the listener from the event bus.
            if (mListeners.indexOf(listener) != -1) {
                mListeners.remove(listener);
                unregisterToEventBus(listener);
            }
        }
    }


    /**
     * Register an object on the default event bus, if not already registered
     */
    public void registerToEventBus(Object obj) {
        // EventBus.register throws if the object's class has no public @Subscribe method.
        if (!EventBus.getDefault().isRegistered(obj)) {
            EventBus.getDefault().register(obj);
        }
    }

    /**
     * Unregister an object from the default event bus, if registered
     */
    public void unregisterToEventBus(Object obj) {
        if (EventBus.getDefault().isRegistered(obj)) {
            EventBus.getDefault().unregister(obj);
        }
    }

    /**
     * Post an event on the default event bus
     */
    public void raiseEvent(VisionMainServiceCallback type, Bundle data) {
        // Posted on the default bus, which is where MainService.onEventReceived is registered.
        EventBus.getDefault().post(new CustomEvent(type, data));
    }

    /**
     * Event posted on the event bus
     */
    public class CustomEvent {

        private VisionMainServiceCallback mType;
        private Bundle mBundle;

        public CustomEvent(VisionMainServiceCallback type, Bundle data) {
            mType = type;
            mBundle = data;
        }

        public Bundle getBundle() {
            return mBundle;
        }

        public VisionMainServiceCallback getType() {
            return mType;
        }
    }


    /**
     * Execute a method on all listeners in preCallback
     * The precallback function have the same name of the Callback one with the suffix "PreCall"
     * There should be a precallback method for ALL the callback one. If events for a family of
     * functions (like connectionState) are raised from the original class create a preCall method
     * for each function generated from it.
     * @param service
     * @param event - Callback providing the interface type and the preCall method name
     * @param data
     * @param object
     */
    public void preCallback(MainService service, VisionMainServiceCallback event, Bundle data, Object object) {
        preCallback(service, event.getmInterfaceType(), event.getPreCallMethod(), event.haveObjectParameter(), data, object);
    }

    private void preCallback(MainService service, Class interfaceType, String preCallMethodName, boolean haveObjectParameter, Bundle data, Object object) {
        IMainServiceListenerBase[] listeners;

        //We need to lock this controller when loading this list
        synchronized (mListenersToken) {
            // The list is copied under the lock and listeners are invoked outside it, so they can
            // add or remove listeners during the callback.
            listeners = mListeners.toArray(new IMainServiceListenerBase[mListeners.size()]);
        }

        for (IMainServiceListenerBase listener : listeners) {
            if (listener != null && interfaceType != null) {
                try {
                    // Only listeners implementing the callback's interface are called. getMethod
                    // finds only public methods, so a PreCall method must be public.
                    if (interfaceType.isInstance(listener)) {
                        if (haveObjectParameter) {
                            // When the callback carries an object, the PreCall method must take
                            // (MainService, Bundle, Object); otherwise it takes (MainService,
                            // Bundle).
                            Method method = listener.getClass().getMethod(preCallMethodName, new Class[]{MainService.class, Bundle.class, Object.class});
                            method.setAccessible(true);
                            method.invoke(listener, service, data, object);
                        } else {
                            Method method = listener.getClass().getMethod(preCallMethodName, new Class[]{MainService.class, Bundle.class});
                            method.setAccessible(true);
                            method.invoke(listener, service, data);
                        }
                    }
                } catch (Exception ex) {
                    // A missing method or an exception thrown inside a listener is logged, and the
                    // remaining listeners are still called.
                    Log.e(TAG, String.format("PreCallback on error (listener: %1$s, interfaceType: %2$s, preCallMethodName: %3$s, data: %4$s)", listener.getClass(), interfaceType.getName(), preCallMethodName, data), ex);
                }
            }
        }
    }

    /**
     * Execute a method on all the listeners
     * @param interfaceType - Type of interface implemented from all the listeners
     * @param methodName - Name of a method exposed by the interface type
     * @param data
     */
    private void fireEvent(Class interfaceType, String methodName, Bundle data) {
        IMainServiceListenerBase[] listeners;
        synchronized (mListenersToken) {
            // Same snapshot as in preCallback; these calls run on the main thread, where local
            // broadcasts arrive.
            listeners = mListeners.toArray(new IMainServiceListenerBase[mListeners.size()]);
        }

        for (IMainServiceListenerBase listener : listeners) {
            if (listener != null && interfaceType != null) {
                try {
                    if (interfaceType.isInstance(listener)) {
                        Method method = listener.getClass().getMethod(methodName, new Class[]{Bundle.class});
                        method.setAccessible(true);
                        method.invoke(listener, data);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, String.format("FireEvent on error (listener: %1$s, interfaceType: %2$s, methodName: %3$s, data: %4$s)", listener.getClass(), interfaceType == null ? "NULL" : interfaceType.getName(), methodName, data), ex);
                }
            }
        }
    }

    /**
     * This name hides android.content.BroadcastReceiver inside this file, hence the fully
     * qualified superclass.
     */
    private class BroadcastReceiver extends android.content.BroadcastReceiver {
        public BroadcastReceiver() { }

        /**
         * Forwards the callbacks broadcast by the main service to the listeners
         * @param context
         * @param intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction() != null) {
                    final String action = intent.getAction();
                    final Bundle extras = intent.getExtras();

                    // The "VisionServiceCallback" action is registered too, but only main service
                    // callbacks are forwarded here.
                    switch (action) {
                        case "VisionMainServiceCallback":
                            VisionMainServiceCallback callback = (VisionMainServiceCallback)extras.get("VisionMainServiceCallback");

                            // Listeners receive the whole extras bundle, including the callback
                            // type entry.
                            fireEvent(callback.getmInterfaceType(), callback.getMethod(), intent.getExtras());
                            break;
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "BroadcastReceiver on error in action " + intent.getAction(), ex);
            }
        }
    }


}
