package com.sydabex.anywhere.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sydabex.common.util.ANWDebug;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts and binds the anywhere MainService, hands it commands, and calls the registered
 * listeners back for the events it raises: the PreCall method synchronously on the raising
 * thread (preCallback), then the plain method on the main thread when the local broadcast of the
 * event arrives.
 */
public class MainServiceController {

    private static final String TAG = MainServiceController.class.getSimpleName();
    static final String CALLBACK_ACTION = "ANWMainServiceCallback";

    private static MainServiceController sInstance;

    private final List<IMainServiceListenerBase> mListeners = new ArrayList<>();
    private Context mContext;
    private boolean mInitialized = false;
    private volatile MainService mServiceInstance;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                ANWMainServiceCallback callback = (ANWMainServiceCallback) intent.getSerializableExtra(CALLBACK_ACTION);
                if (callback != null) {
                    fireEvent(callback, intent.getExtras());
                }
            } catch (Exception e) {
                ANWDebug.log(TAG, e);
            }
        }
    };

    public static synchronized MainServiceController getInstance() {
        if (sInstance == null) {
            sInstance = new MainServiceController();
        }
        return sInstance;
    }

    /**
     * Null until the service is bound.
     */
    public MainService getServiceInstance() {
        return mServiceInstance;
    }

    public boolean isServiceRunning() {
        MainService service = mServiceInstance;
        return service != null && service.IsRunning();
    }

    /**
     * The first call listens to the service's events, starts and binds the service, and once it is
     * bound starts it and runs commandAfterStartingService on the thread pool. Later calls only
     * keep the context.
     */
    public synchronized void initController(Context context, final AsyncTask<Object, Void, Void> commandAfterStartingService) {
        mContext = context.getApplicationContext();
        if (mInitialized) {
            return;
        }
        mInitialized = true;

        LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, new IntentFilter(CALLBACK_ACTION));

        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                ANWDebug.log(TAG, "Main service bound");
                mServiceInstance = ((MainService.MainServiceBinder) binder).getService();
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
                LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, new IntentFilter(CALLBACK_ACTION));
                if (!isServiceRunning()) {
                    execute(MainServiceCommands.START_SERVICE);
                }
                if (commandAfterStartingService != null) {
                    commandAfterStartingService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                ANWDebug.log(TAG, "Main service disconnected");
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
                mServiceInstance = null;
            }
        };

        Intent intent = new Intent(mContext, MainService.class);
        mContext.startService(intent);
        mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public void execute(MainServiceCommands command) {
        mServiceInstance.execute(command);
    }

    public void execute(MainServiceCommands command, Object data) {
        mServiceInstance.execute(command, data);
    }

    public void execute(MainServiceCommands command, int arg1) {
        mServiceInstance.execute(command, arg1);
    }

    /**
     * A listener already registered is not added twice.
     */
    public void addServiceListener(IMainServiceListenerBase listener) {
        synchronized (mListeners) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    public void removeServiceListener(IMainServiceListenerBase listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    private IMainServiceListenerBase[] listeners() {
        synchronized (mListeners) {
            return mListeners.toArray(new IMainServiceListenerBase[mListeners.size()]);
        }
    }

    /**
     * Calls the event's PreCall method, as the event's interface declares it, on each listener of
     * that interface: (MainService, Bundle), or (MainService, Bundle, Object) for an event that
     * carries an object. A listener that fails
     * is logged and the others are still called.
     */
    public void preCallback(MainService service, ANWMainServiceCallback event, Bundle data, Object object) {
        Class<? extends IMainServiceListenerBase> type = event.getmInterfaceType();
        if (type == null) {
            return;
        }
        for (IMainServiceListenerBase listener : listeners()) {
            if (!type.isInstance(listener)) {
                continue;
            }
            try {
                if (event.haveObjectParameter()) {
                    Method method = type.getMethod(event.getPreCallMethod(), MainService.class, Bundle.class, Object.class);
                    method.invoke(listener, service, data, object);
                } else {
                    Method method = type.getMethod(event.getPreCallMethod(), MainService.class, Bundle.class);
                    method.invoke(listener, service, data);
                }
            } catch (Exception e) {
                ANWDebug.log(TAG, "PreCall " + event.getPreCallMethod() + " failed on " + listener.getClass().getName(), e);
            }
        }
    }

    private void fireEvent(ANWMainServiceCallback event, Bundle data) {
        Class<? extends IMainServiceListenerBase> type = event.getmInterfaceType();
        if (type == null) {
            return;
        }
        for (IMainServiceListenerBase listener : listeners()) {
            if (!type.isInstance(listener)) {
                continue;
            }
            try {
                Method method = type.getMethod(event.getMethod(), Bundle.class);
                method.invoke(listener, data);
            } catch (Exception e) {
                ANWDebug.log(TAG, event.getMethod() + " failed on " + listener.getClass().getName(), e);
            }
        }
    }
}
