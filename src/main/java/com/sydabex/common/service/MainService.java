package com.sydabex.common.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sydabex.anywhere.controllers.AnywhereConnectionController;
import com.sydabex.common.controllers.ConnectionController;
import com.sydabex.common.models.InternalEvent;
import com.sydabex.common.models.InternalMessage;
import com.sydabex.vision.controllers.VisionConnectionController;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The service every product starts from: it carries the login's events, on the default
 * EventBus as InternalEvent and to the IConnectionListener listeners as MainServiceCallback.
 */
public class MainService extends Service {

    public static boolean isTablet = false;

    private final IBinder mBinder = new MainServiceBinder();

    public static void setIsTablet(boolean tablet) {
        isTablet = tablet;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerToBusEvent(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * ConnectionController.disconnect reaches the connection controller of the product in use.
     */
    @Subscribe
    public void onEventReceived(InternalEvent event) {
        if (event.getType() == InternalMessage.DISCONNECT && ConnectionController.getInstance().isVision()) {
            Bundle bundle = event.getBundle();
            VisionConnectionController.getInstance().disconnect(bundle.getBoolean("connectionLost"), bundle.getBoolean("force"));
        } else if (event.getType() == InternalMessage.DISCONNECT) {
            AnywhereConnectionController.getInstance().disconnect(event.getBundle().getBoolean("force"));
        }
    }

    /**
     * Calls the PreCall method of the listeners on this thread, then broadcasts the callback so
     * the plain method runs on the main thread.
     */
    public void raiseEvent(MainServiceCallback type, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putSerializable("MainServiceCallback", type);
        MainServiceController.getInstance().preCallback(this, type, bundle);
        Intent intent = new Intent("MainServiceCallback");
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    public void postEventBus(InternalMessage type, Bundle bundle) {
        EventBus.getDefault().post(new InternalEvent(type, bundle));
    }

    public void registerToBusEvent(Object subscriber) {
        MainServiceController.getInstance().registerToEventBus(subscriber);
    }

    public class MainServiceBinder extends Binder {
        public MainService getService() {
            return MainService.this;
        }
    }
}
