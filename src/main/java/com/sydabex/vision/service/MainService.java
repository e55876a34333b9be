package com.sydabex.vision.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.R;
import com.sydabex.vision.controllers.UserController;
import com.sydabex.vision.controllers.VisionBackgroundController;
import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.controllers.VisionConnectionController;
import com.sydabex.vision.controllers.VisionNotificationsController;
import com.sydabex.vision.controllers.VisionServerCommandsHelper;
import com.sydabex.vision.models.VisionUser;
import com.sydabex.vision.service.eventListeners.IConnectionStateListener;
import com.sydabex.vision.service.eventListeners.IUserListener;

import org.greenrobot.eventbus.Subscribe;

/**
 * This class define a service used to manage all the core operations of Vision app.
 * It handle his operations parsing commands from others controllers and executing them from his thread
 *
 * General children class note
 * The main service is doing only very basic operations, his aim is to let run all the others classes
 * to a new layer responsible only of creating the single classes instances and fire a command
 * to the service, which will forward the command to the right controller
 */
public class MainService extends Service implements IControllerUsedByMainService, IUserListener, IConnectionStateListener {

    private final String TAG = MainService.class.getSimpleName();
    private Looper mServiceLooper;
    protected ServiceHandler mServiceHandler;
    protected Handler mUIHandler;
    private ServiceExtension mServiceExtension;
    protected MainServiceBinder mBinder = new MainServiceBinder();
    private boolean isRunning = false;
    private boolean isInForeground = false;

    @Override
    public void onCreate() {
        try {
            super.onCreate();

            Log.d(TAG, "onCreate called");

            // Created on the thread running onCreate, so this handler posts to the main looper
            // rather than the service thread.
            mUIHandler = new Handler();
            // Every MainServiceCommands message is handled on this one thread, one at a time, in
            // the order it was sent.
            HandlerThread thread = new HandlerThread(
                    "VisionMainServiceThread",
                    android.os.Process.THREAD_PRIORITY_AUDIO);
            thread.start();

            // Passing true also registers on the default EventBus, so onEventReceived gets the
            // background and foreground events, and raiseEvent reaches this service's own PreCall
            // methods.
            MainServiceController.getInstance().addServiceListener(this, true);

            mServiceLooper = thread.getLooper();
            mServiceHandler = new ServiceHandler(mServiceLooper);

        } catch (Exception ex) {
            // Failures during creation are not rethrown; they are only reported as an ERROR
            // callback.
            FireException(ex);
        }
    }

    @Override
    public void onDestroy() {
        try {
            // STOP_SERVICE is queued, not run inline. The foreground removal and SERVICE_STOPPED
            // event may therefore happen after onDestroy has returned; the service thread ends
            // once they are done.
            execute(MainServiceCommands.STOP_SERVICE);
            mServiceLooper.quitSafely();

            super.onDestroy();
        } catch (Exception ex) {
            FireException(ex);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "OnBind");
        // Every bind gets the same binder, whose getService hands out this very instance.
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "OnUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Execute ANY command to the service
     * @param command
     */
    public void execute(MainServiceCommands command) {
        // The shorter overloads fill a missing object with null and missing ints with 0.
        execute(command, null, 0, 0);
    }

    /**
     * Execute ANY command to the service with a parameter
     * @param command
     * @param param
     */
    public void execute(MainServiceCommands command, Object param) {
        execute(command, param, 0, 0);
    }

    /**
     * Execute ANY command to the service with a parameter
     * @param command
     * @param param1
     */
    public void execute(MainServiceCommands command, int param1) {
        execute(command, param1, 0);
    }

    /**
     * Execute ANY command to the service with two parameter
     * @param command
     * @param obj
     * @param param1
     */
    public void execute(MainServiceCommands command, Object obj, int param1) {
        execute(command, obj, param1, 0);
    }

    /**
     * Execute ANY command to the service with two parameter
     * @param command
     * @param param1
     * @param param2
     */
    public void execute(MainServiceCommands command, int param1, int param2) {
        execute(command, null, param1, param2);
    }

    /**
     * Execute ANY command to the service with three parameters
     * @param command
     * @param obj
     * @param param1
     * @param param2
     */
    public void execute(MainServiceCommands command, Object obj, int param1, int param2) {
        // This can be called from any thread, but only after onCreate has created mServiceHandler;
        // before that it throws NullPointerException.
        Log.d(TAG, "Execute: " + command.name());

        //Post the command to the service thread
        Message message = mServiceHandler.obtainMessage();
        // what carries the command value, which ServiceHandler turns back into a command with
        // getServiceCommandFromValue.
        message.what = command.getValue();
        message.obj = obj;
        message.arg1 = param1;
        message.arg2 = param2;
        mServiceHandler.sendMessage(message);
    }

    /**
     * Execute ANY command to the service extension
     * @param command
     */
    public void execute(VisionServiceCommands command) {
        execute(command, null);
    }

    /**
     * Execute ANY command to the service extension with a parameter
     * @param command
     * @param obj
     */
    public void execute(VisionServiceCommands command, Object obj) {
        // Extension commands go to the extension's handler. That handler runs on mServiceLooper,
        // so they are serialized with MainServiceCommands.
        Log.d(TAG, "execute: " + command.name());

        // Calling this creates the extension if there is none yet.
        final Handler serviceHandler = getServiceExtensionHandler();
        if (serviceHandler == null) {
            // With no extension handler, the command is dropped after a warning.
            Log.w(TAG, "Command " + command.name() + " not executed, ServiceHandler is null");
        } else {
            Message message = serviceHandler.obtainMessage();
            message.what = command.getValue();
            message.obj = obj;
            serviceHandler.sendMessage(message);
        }

    }

    /**
     * Execute ANY command to the service extension with a parameter
     * @param command
     * @param param1
     */
    public void execute(VisionServiceCommands command, int param1) {
        execute(command, param1, 0);
    }

    /**
     * Execute ANY command to the service extension with two parameter
     * @param command
     * @param param1
     * @param param2
     */
    public void execute(VisionServiceCommands command, int param1, int param2) {
        Log.d(TAG, "Execute: " + command.name());

        final Handler serviceHandler = getServiceExtensionHandler();
        if (serviceHandler == null) {
            Log.w(TAG, "Command " + command.name() + " not executed, ServiceHandler is null");
        } else {
            Message message = serviceHandler.obtainMessage();
            message.what = command.getValue();
            message.arg1 = param1;
            message.arg2 = param2;
            serviceHandler.sendMessage(message);
        }

    }

    /**
     * Get the handler of the service extension instance, if app not yet
     * instanced it instance it
     * @return
     */
    public Handler getServiceExtensionHandler() {
        // The extension is created lazily and set back to null when a disconnection begins, so the
        // next extension command after that builds a new one.
        if (mServiceExtension == null) {
            // The extension shares the service looper, so its commands run on the same thread.
            mServiceExtension = new VisionServiceExtension(this, getApplicationContext(), mServiceLooper);
        }

        if(mServiceExtension != null) {
            return mServiceExtension.getServiceHandler();
        } else {
            return null;
        }
    }

    /**
     * Return if service is running or not
     * @return
     */
    public boolean IsRunning() {
        // True from the handling of START_SERVICE until STOP_SERVICE is handled; both are set on
        // the service thread.
        return isRunning;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Log.d(TAG, "OnStartCommand, flags : " + flags);

            // Only the two notification button actions do anything; a start intent with no action
            // just returns.
            if (intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "SERVICE_NOTIFICATION_BUTTON_DISCONNECT":
                        VisionBackgroundController.getInstance().stopBackgroundManager();

                        VisionConnectionController.getInstance().disconnect(false);

                        // Called directly here rather than through STOP_FOREGROUND, so
                        // isInForeground is not changed and no SERVICE_STOP_FOREGROUND event is
                        // raised.
                        stopForeground(true);
                        break;

                    case "SERVICE_NOTIFICATION_BUTTON_MUTE":
                        VisionServerCommandsHelper.selfMuteToggle();
                        break;
                }
            }


            // START_NOT_STICKY: if the system kills the service, it does not recreate it unless
            // start intents are pending.
            return START_NOT_STICKY;
        } catch (Exception ex) {
            FireException(ex);
        }

        return START_NOT_STICKY;
    }

    /**
     * Throws exception event
     * @param ex
     */
    public void FireException(Exception ex) {
        Log.e(TAG, "" + ex);

        Bundle bundle = new Bundle();
        // Listeners of the ERROR callback read the exception back under the "exception" key.
        bundle.putSerializable("exception", ex);

        raiseEvent(VisionMainServiceCallback.ERROR, bundle);
    }

    /**
     * Raise an event to notify other app of a new condition/event occurred
     * @param type
     */
    public void raiseEvent(VisionMainServiceCallback type) {
        raiseEvent(type, null, null);
    }

    /**
     * Raise an event to notify other app of a new condition/event occurred
     * @param type
     * @param bundle
     */
    public void raiseEvent(VisionMainServiceCallback type, Bundle bundle) {
        raiseEvent(type, bundle, null);
    }

    /**
     * Raise an event to notify other app of a new condition/event occurred
     * @param type
     * @param bundle
     * @param obj
     */
    public void raiseEvent(VisionMainServiceCallback type, Bundle bundle, Object obj) {
        // This action string must match the one the receiver in MainServiceController filters on.
        Intent intent = new Intent("VisionMainServiceCallback");
        // A bundle always exists, so the callback type can be attached under the same key as the
        // action.
        if (bundle == null) {
            bundle = new Bundle();
        }

        bundle.putSerializable("VisionMainServiceCallback", type);
        intent.putExtras(bundle);

        // PreCall methods run synchronously on the calling thread before the broadcast.
        // LocalBroadcastManager delivers the broadcast later, on the main thread, to the plain
        // callback methods.
        MainServiceController.getInstance().preCallback(this, type, bundle, obj);

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Binder class defining the functions that can be used
     * by external components that bind to this service
     */
    public class MainServiceBinder extends Binder {
        public MainService getService() {
            return MainService.this;
        }
    }

    /**
     * This class allow to handle all the commands that are sent
     * to service
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // A command whose controller is null is handled by this service itself in
                // handleCommandFromService.
                MainServiceCommands serviceCommand = MainServiceCommands.getServiceCommandFromValue(msg.what);
                IControllerUsedByMainService controller = serviceCommand.getCommandsController();

                if (controller == null) {
                    handleCommandFromService(MainService.this, serviceCommand, msg.obj, msg.arg1, msg.arg2);
                } else {
                    controller.handleCommandFromService(MainService.this, serviceCommand, msg.obj, msg.arg1, msg.arg2);
                }

            } catch (Exception ex) {
                // Catching here keeps one failing command from ending the looper thread; the
                // failure becomes an ERROR callback.
                FireException(ex);
            }
        }
    }

    /**
     * Handle a command from the service
     * @param service
     * @param command
     * @param obj
     * @param param1
     * @param param2
     */
    @Override
    public void handleCommandFromService(MainService service, MainServiceCommands command, Object obj, int param1, int param2) {
        // Runs on the service thread. Commands not listed here are ignored.
        switch (command) {
            case START_SERVICE:
                isRunning = true;

                raiseEvent(VisionMainServiceCallback.SERVICE_STARTED);
                break;
            case STOP_SERVICE:
                isRunning = false;

                // Stopping also leaves the foreground, and SERVICE_STOP_FOREGROUND is raised
                // before SERVICE_STOPPED.
                if (isInForeground) {
                    stopForeground(true);
                    isInForeground = false;

                    raiseEvent(VisionMainServiceCallback.SERVICE_STOP_FOREGROUND);
                }

                raiseEvent(VisionMainServiceCallback.SERVICE_STOPPED);
                break;
            case START_FOREGROUND:
                // The guard makes repeated START_FOREGROUND a no-op, so the event fires once per
                // transition.
                if (!isInForeground) {
                    isInForeground = true;

                    // The same notification id is used when refreshing on mute changes, so the
                    // notification is replaced rather than duplicated.
                    startForeground(R.id.notification_conf_in_background,
                            VisionNotificationsController.getInstance().buildServiceNotification(this));

                    raiseEvent(VisionMainServiceCallback.SERVICE_START_FOREGROUND);
                }
                break;
            case STOP_FOREGROUND:
                if (isInForeground) {
                    stopForeground(true);
                    isInForeground = false;

                    raiseEvent(VisionMainServiceCallback.SERVICE_STOP_FOREGROUND);
                }
                break;
        }
    }

    /**
     * This class could be extended by others services that want to create a service that
     * operate on the same thread of the main service. Use it to split the main functionalities
     * of a specific context (EG: Type of controllers) from the MainService
     */
    public static abstract class ServiceExtension {
        private Handler mExtendedServiceHandler;
        private Context mApplicationContext;
        protected MainService mServiceContext;

        public ServiceExtension(MainService serviceContext, Context applicationContext, Looper looper) {
            mServiceContext = serviceContext;
            mApplicationContext = applicationContext;
            mExtendedServiceHandler = createServiceHandler(looper);
        }

        /**
         * Allow to retrieve the extended service handler that can be used to parse its commands
         * @return
         */
        public Handler getServiceHandler() {
            return mExtendedServiceHandler;
        }

        /**
         * Create the handler for the extended service, return this value in the getHandler function
         * @param looper
         */
        protected abstract Handler createServiceHandler(Looper looper);
    }

    /**
     * Moves the service to or from the foreground when the app goes to background or foreground
     */
    @Subscribe
    public void onEventReceived(MainServiceController.CustomEvent event) {
        event.getBundle();

        // Going to background moves the service to the foreground with a notification; other event
        // types are ignored.
        switch (event.getType()) {
            case BACKGROUND_MANAGER_ON_BACKGROUND:
                ANWDebug.log(TAG, "onBackgroundManagerOnBackgroundPreCall");
                execute(MainServiceCommands.START_FOREGROUND);
                break;

            case BACKGROUND_MANAGER_ON_FOREGROUND:
                execute(MainServiceCommands.STOP_FOREGROUND);
                break;
        }
    }

    /**
     * Executed if moderator status or mute state of a user change
     * @param service
     * @param data
     */
    @Override
    public void onUserPropertyChangePreCall(MainService service, Bundle data) {
        // Expects "userId" and "property" in data; a missing property makes the switch throw
        // NullPointerException.
        String user = (String)data.get("userId");
        UserController.UserProperty property = (UserController.UserProperty)data.get("property");

        switch (property) {
            case USER_ROLE:
                // The user must exist in the current conference, since the result is used without
                // a null check.
                VisionUser userUpdated = VisionConferenceController.getInstance().getConference().getUserById(user);

                if (userUpdated.isMe()) {
                    String oldValue = (String)data.get("oldValue");

                    // Credentials are saved only when the local user is now moderator and the
                    // previous role value is not the string "0".
                    if (userUpdated.isModerator() && !"0".equals(oldValue)) {
                        SettingsController settings = SettingsController.getInstance();
                        // Nothing is saved when confRef is empty.
                        if (!TextUtils.isEmpty(settings.settings.confRef)) {
                            // Custom login and password are stored only when both are non-empty;
                            // otherwise confRef and modPIN are stored instead.
                            if (!TextUtils.isEmpty(settings.settings.customLogin) && !TextUtils.isEmpty(
                                    settings.settings.customPassword))
                                SharedPreferencesController.getInstance().updateCredentials(this,
                                        settings.settings.customLogin,
                                        settings.settings.customPassword,
                                        settings.settings.partPIN,
                                        settings.settings.userName,
                                        settings.settings.saveSettings);
                            else
                                SharedPreferencesController.getInstance().updateCredentials(this,
                                        settings.settings.confRef,
                                        settings.settings.modPIN,
                                        settings.settings.partPIN,
                                        settings.settings.userName,
                                        settings.settings.saveSettings);
                        }
                    }
                }

                break;

            case IS_MUTED:
                // Re-posting under the same id refreshes the mute state shown in the notification.
                // This happens only while in the foreground and on the thread that raised the
                // event.
                if (isInForeground) {
                    startForeground(R.id.notification_conf_in_background,
                            VisionNotificationsController.getInstance().buildServiceNotification(this));
                }
                break;
        }
    }

    @Override
    public void onUserUpdatedPreCall(MainService service, Bundle data) {}

    @Override
    public void onUserUpdated(Bundle data) {}

    @Override
    public void onUserPropertyChange(Bundle data) {}

    @Override
    public void onConnectionStateOnConnectedPreCall(MainService service, Bundle data) {}

    @Override
    public void onConnectionStateOnConnected(Bundle data) {}

    @Override
    public void onConnectionStateOnLostConnectionPreCall(MainService service, Bundle data) {}

    @Override
    public void onConnectionStateOnLostConnection(Bundle data) {}

    @Override
    public void onConnectionStateOnResumedConnectionPreCall(MainService service, Bundle data) {
        ANWDebug.log(TAG, "onConnectionStateOnResumedConnectionPreCall called, starting background manager");
        VisionBackgroundController.getInstance().startBackgroundManager(false);
    }

    @Override
    public void onConnectionStateOnResumedConnection(Bundle data) {}

    @Override
    public void onConnectionStateDisconnectedOnBeginPreCall(MainService service, Bundle data) {
        ANWDebug.log(TAG, "onConnectionStateDisconnectedOnEndPreCall called, stopping background manager");

        // STOP_FOREGROUND is only queued, so the background manager is stopped before the
        // foreground change is handled.
        execute(MainServiceCommands.STOP_FOREGROUND);

        VisionBackgroundController.getInstance().stopBackgroundManager();
        // Messages already queued to the old extension handler are still delivered to it, because
        // it shares the looper.
        mServiceExtension = null;
    }

    @Override
    public void onConnectionStateDisconnectedOnBegin(Bundle data) {}

    @Override
    public void onConnectionStateDisconnectedOnEndPreCall(MainService service, Bundle data) {}

    @Override
    public void onConnectionStateDisconnectedOnEnd(Bundle data) {}

}
