/*
 * Runs an Android service that owns a high-priority worker thread and turns commands into messages
 * handled on it, one at a time and in order. Callers queue a MainServiceCommands value with an
 * optional object and two ints through the execute overloads. ServiceHandler passes each command
 * to that command's own controller, or to this service when the command names none. Results go out
 * as ANWMainServiceCallback events: MainServiceController's pre-callbacks run first, then a local
 * broadcast is sent. The service registers as a listener; moving to background or foreground, and
 * starting a disconnect, queue foreground commands.
 */
package com.sydabex.anywhere.service;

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
import android.util.Log;

import com.sydabex.anywhere.R;
import com.sydabex.anywhere.controllers.ANWBackgroundController;
import com.sydabex.anywhere.controllers.ANWController;
import com.sydabex.anywhere.controllers.ANWDialController;
import com.sydabex.anywhere.controllers.ANWNotificationsController;
import com.sydabex.anywhere.controllers.ANWServerCommandsHelper;
import com.sydabex.anywhere.controllers.AnywhereConnectionController;
import com.sydabex.anywhere.models.ANWIPCall;
import com.sydabex.anywhere.service.eventListeners.IBackgroundManagerListener;
import com.sydabex.anywhere.service.eventListeners.IConnectionStateListener;
import com.sydabex.anywhere.service.eventListeners.IStreamingListener;
import com.sydabex.anywhere.service.eventListeners.IUserListener;

public class MainService extends Service implements IControllerUsedByMainService, IStreamingListener, IBackgroundManagerListener, IUserListener, IConnectionStateListener {
    private final String TAG = MainService.class.getSimpleName();

    /**
     * Bound clients in the same process use getService to reach this instance and call execute or
     * raiseEvent directly.
     */
    protected MainServiceBinder mBinder = new MainServiceBinder();
    public class MainServiceBinder extends Binder {
        public MainService getService() {
            return MainService.this;
        }
    }

    /**
     * Read by getServiceExtensionHandler; the only assignment in this class clears it when a
     * disconnect begins.
     */
    private ServiceExtension mServiceExtension;
    private Looper mServiceLooper;
    protected ServiceHandler mServiceHandler;

    /**
     * Both flags are written only inside handleCommandFromService, so only on the worker thread.
     * isInForeground makes START_FOREGROUND and STOP_FOREGROUND idempotent: a repeated request
     * neither calls startForeground again nor raises a second event.
     */
    private boolean isRunning = false;
    private boolean isInForeground = false;


    /**
     * Created inside onCreate, so it is bound to the looper of the thread that calls onCreate.
     */
    protected Handler mUIHandler;

    @Override
    public void onCreate() {
        try {
            super.onCreate();
            Log.d(TAG, "XXX onCreate called");

            mUIHandler = new Handler();

            // The thread must be started before getLooper, which blocks until the thread has
            // prepared its looper.
            HandlerThread thread = new HandlerThread("MainServiceThread", android.os.Process.THREAD_PRIORITY_AUDIO);
            thread.start();
            // Registration lets MainServiceController call the listener pre-call methods below
            // with this service as context.
            MainServiceController.getInstance().addServiceListener(this);

            mServiceLooper = thread.getLooper();
            mServiceHandler = new ServiceHandler(mServiceLooper);
        } catch (Exception ex) {
            // Failures during creation are reported as an ERROR event rather than thrown to the
            // system.
            FireException(ex);
        }
    }

    @Override
    public void onDestroy() {
        try {
            // The command is only queued here. STOP_SERVICE runs later on the service thread,
            // after onDestroy has returned, and that thread ends once it is handled.
            execute(MainServiceCommands.STOP_SERVICE);
            // quitSafely, unlike quit, still delivers messages already due, so the STOP_SERVICE
            // queued above is handled; messages sent after this point are not delivered.
            mServiceLooper.quitSafely();
            super.onDestroy();
        } catch (Exception ex) {
            FireException(ex);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "OnBind");

        // Every bind receives the same binder instance.
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v(TAG, "OnUnbind");
        return  super.onUnbind(intent);
    }

    final private class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // msg.what carries the value that execute stored from getValue; this maps it back
                // to the command.
                MainServiceCommands activeCommand = MainServiceCommands.getServiceCommandFromValue(msg.what);

                IControllerUsedByMainService controller = activeCommand.getCommandsController();

                // If no controller is specified, just execute the command from the Main Service.
                if (controller == null) {
                    handleCommandFromService(MainService.this, activeCommand, msg.obj, msg.arg1, msg.arg2);
                }
                else {
                    // Each command is handled by exactly one of the two paths, chosen by its own
                    // controller.
                    controller.handleCommandFromService(MainService.this, activeCommand, msg.obj, msg.arg1, msg.arg2);
                }
            } catch(Exception ex) {
                // Catching here keeps the looper alive after a failing command, so later commands
                // still run.
                FireException(ex);
            }
        }
    }

    /**
     * The shorter overloads fill missing parts with null or zero; for example execute(cmd, 5)
     * queues obj null, arg1 5, arg2 0.
     */
    public void execute(MainServiceCommands ServiceCommand) {
        execute(ServiceCommand,  null);
    }
    
    public void execute(MainServiceCommands ServiceCommand,  Object obj) {
        execute(ServiceCommand, obj, 0, 0);
    }

    public void execute(MainServiceCommands ServiceCommand,  int arg1) {
        execute(ServiceCommand, arg1, 0);
    }

    public void execute(MainServiceCommands ServiceCommand,  Object obj, int arg1) {
        execute(ServiceCommand, obj, arg1, 0);
    }

    public void execute(MainServiceCommands ServiceCommand,  int arg1, int arg2) {
        execute(ServiceCommand, null, arg1, arg2);
    }

    public void execute(MainServiceCommands ServiceCommand,  Object obj, int arg1, int arg2) {
        Log.v(TAG, "Execute: " + ServiceCommand.name());
        // mServiceHandler is only set in onCreate, so execute needs onCreate to have run. The
        // message is appended to the worker queue and the caller returns at once; commands sent
        // from one thread are handled in the order they were sent.
        Message msg = mServiceHandler.obtainMessage();
        msg.what = ServiceCommand.getValue(); // request
        msg.obj = obj;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        mServiceHandler.sendMessage(msg);
    }

    /*
     Returns the handler of the service extension, or null if no extension is set.
     */
    public Handler getServiceExtensionHandler() {
        if (mServiceExtension != null)
            return mServiceExtension.getServiceHandler();

        return null;
    }


    public boolean IsRunning() { return isRunning; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Log.v(TAG, "OnStartCommand, flags : " + flags);

            // Actions come from notification buttons. A missing or unknown action changes nothing,
            // and START_NOT_STICKY is still returned.
            if (intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "SERVICE_NOTIFICATION_BUTTON_MUTE":
                        ANWServerCommandsHelper.selfMuteToggle();
                        break;

                    case "SERVICE_NOTIFICATION_BUTTON_SPEAKER":
                        // The Boolean is unboxed by the negation below.
                        Boolean earSpeakerOn = ANWIPCall.getInstance().GetEarSpeakerState();

                        ANWController.getInstance().setVoipCallOnEarSpeaker(!earSpeakerOn);
                        // The state is read again after setting it. If it was false, the ear
                        // speaker is set on, this reads true, and VOICE_SPEAKER is chosen; if it
                        // reads false, HIGH_SPEAKER is used.
                        if (ANWIPCall.getInstance().GetEarSpeakerState())
                            ANWDialController.getInstance().setAudioSpeakerController(this, ANWDialController.eAudioEntry.VOICE_SPEAKER);
                        else
                            ANWDialController.getInstance().setAudioSpeakerController(this, ANWDialController.eAudioEntry.HIGH_SPEAKER);

                        break;

                    case "SERVICE_NOTIFICATION_BUTTON_DISCONNECT":
                        // The background manager is stopped before the connection is dropped, and
                        // the notification is removed last.
                        ANWBackgroundController.getInstance().stopBackgroundManager();
                        AnywhereConnectionController.getInstance().disconnect(false);
                        stopForeground(true);
                        break;
                }
            }

            return START_NOT_STICKY; // We will advise the system to not restart this service if this goes down in the future.

        } catch (Exception ex) {
            FireException(ex);
        }

        return START_NOT_STICKY;
    }

    public void FireException(Exception ex) {
        // String concatenation logs the exception's toString.
        Log.e(TAG, "" + ex);

        Bundle extra = new Bundle();
        // Receivers read the exception from the "exception" key of the ERROR event's extras.
        extra.putSerializable("exception", ex);

       raiseEvent(ANWMainServiceCallback.ERROR, extra);
    }

    /**
     * Subclasses supply a handler for the looper passed in. The constructor calls
     * createServiceHandler before any subclass field initializers run, so overrides must not rely
     * on subclass fields.
     */
    public abstract static class ServiceExtension {
        private Context mApplicationContext;
        protected MainService mServiceContext;
        private Handler mExtendedServiceHandler;

        public ServiceExtension(MainService mainService, Context applicationContext, Looper serviceLooper) {
            mServiceContext = mainService;
            mApplicationContext = applicationContext;
            mExtendedServiceHandler = createServiceHandler(serviceLooper);
        }

        protected abstract Handler createServiceHandler(Looper serviceLooper);

        public Handler getServiceHandler() {
            return mExtendedServiceHandler;
        }

    }

    public void raiseEvent(ANWMainServiceCallback actionTaken) {
        raiseEvent(actionTaken, null, null);
    }

    public void raiseEvent(ANWMainServiceCallback actionTaken, Bundle extras) {
        raiseEvent(actionTaken, extras, null);
    }

    /**
     * A null extras is replaced by an empty Bundle, so every event carries at least its type. The
     * type is stored under a key spelled the same as the intent action.
     */
    public void raiseEvent(ANWMainServiceCallback actionTaken, Bundle extras, Object obj) {
        Intent intent = new Intent("ANWMainServiceCallback");
        if (extras == null)
            extras = new Bundle();

        extras.putSerializable("ANWMainServiceCallback", actionTaken);
        intent.putExtras(extras);

        // Invoke pre-call actions
        MainServiceController.getInstance().preCallback(this, actionTaken, extras, obj);

        // The broadcast stays inside this process; receivers register for the action
        // "ANWMainServiceCallback".
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Runs on the worker thread for commands whose controller is null; any command not listed here
     * is ignored.
     */
    @Override
    public void handleCommandFromService(MainService ServiceContext, MainServiceCommands command, Object obj, int arg1, int arg2) {
        switch (command) {
            case START_SERVICE:
                isRunning = true;
                raiseEvent(ANWMainServiceCallback.SERVICE_STARTED);
                break;

            case STOP_SERVICE:
                isRunning = false;

                // Stopping the service also leaves the foreground, so SERVICE_STOP_FOREGROUND is
                // raised before SERVICE_STOPPED.
                if (isInForeground) {
                    stopForeground(true);
                    isInForeground = false;
                    raiseEvent(ANWMainServiceCallback.SERVICE_STOP_FOREGROUND);
                }

                raiseEvent(ANWMainServiceCallback.SERVICE_STOPPED);
                break;

           case START_FOREGROUND:
                if (!isInForeground) {
                    isInForeground = true;

                    // The notification id must not be zero, because startForeground rejects an id
                    // of zero.
                    startForeground(R.id.notification_conf_in_background, ANWNotificationsController.getInstance().buildServiceNotification(this));
                    raiseEvent(ANWMainServiceCallback.SERVICE_START_FOREGROUND);
                }
                break;

            case STOP_FOREGROUND:
                if (isInForeground) {
                    stopForeground(true);
                    isInForeground = false;
                    raiseEvent(ANWMainServiceCallback.SERVICE_STOP_FOREGROUND);
                }
                break;
        }
    }



    /**
     * Listener callbacks with empty bodies do nothing here.
     */
    @Override
    public void onBackgroundManagerStartedPreCall(MainService ServiceContext, Bundle extras) {

    }

    @Override
    public void onBackgroundManagerStarted(Bundle extras) {

    }

    @Override
    public void onBackgroundManagerStoppedPreCall(MainService ServiceContext, Bundle extras) {

    }

    @Override
    public void onBackgroundManagerStopped(Bundle extras) {

    }

    @Override
    public void onBackgroundManagerOnForegroundPreCall(MainService ServiceContext, Bundle extras) {
        // When the app comes back to the foreground, the service leaves foreground mode and its
        // notification is removed.
        execute(MainServiceCommands.STOP_FOREGROUND);
    }

    @Override
    public void onBackgroundManagerOnForeground(Bundle extras) {

    }

    @Override
    public void onBackgroundManagerOnBackgroundPreCall(MainService ServiceContext, Bundle extras) {
        // When the app moves to the background, the service enters foreground mode with a
        // notification so the system is less likely to kill it.
        execute(MainServiceCommands.START_FOREGROUND);
    }

    @Override
    public void onBackgroundManagerOnBackground(Bundle extras) {

    }

    @Override
    public void onStreamingRequestReconnectionPreCall(MainService ServiceContext, Bundle extras) {

    }

    @Override
    public void onStreamingRequestReconnection(Bundle extras) {

    }

    @Override
    public void onStreamingSessionIsOverPreCall(MainService ServiceContext, Bundle extras) {

    }

    @Override
    public void onStreamingSessionIsOver(Bundle extras) {

    }

    @Override
    public void onStreamingRefreshPreCall(MainService ServiceContext, Bundle extras) {

    }

    @Override
    public void onStreamingRefresh(Bundle extras) {

    }

    @Override
    public void onStreamingStartPreCall(MainService ServiceContext, Bundle extras) {

    }

    @Override
    public void onStreamingStart(Bundle extras) {

    }

    @Override
    public void onStreamingStopPreCall(MainService ServiceContext, Bundle extras) {

    }

    @Override
    public void onStreamingStop(Bundle extras) {

    }

    @Override
    public void onStreamingWaitReconnectionPreCall(MainService ServiceContext, Bundle extras) {

    }

    @Override
    public void onStreamingWaitReconnection(Bundle extras) {

    }

    @Override
    public void onUserPropertyChangePreCall(MainService ServiceContext, Bundle extras) {

    }

    @Override
    public void onUserPropertyChange(Bundle extras) {

    }

    @Override
    public void onUserUpdatedPreCall(MainService ServiceContext, Bundle extras) {

    }

    @Override
    public void onUserUpdated(Bundle extras) {

    }

    @Override
    public void onConnectionStateOnConnectedPreCall(MainService ServiceContext, Bundle extras) {

    }

    @Override
    public void onConnectionStateOnConnected(Bundle extras) {

    }

    @Override
    public void onConnectionStateOnLostConnectionPreCall(MainService ServiceContext, Bundle extras) {

    }

    @Override
    public void onConnectionStateOnLostConnection(Bundle extras) {

    }

    @Override
    public void onConnectionStateOnResumedConnectionPreCall(MainService ServiceContext, Bundle extras) {
        Log.v(TAG, "onConnectionStateOnResumedConnectionPreCall called, starting background manager");
    }

    @Override
    public void onConnectionStateOnResumedConnection(Bundle extras) {

    }

    @Override
    public void onConnectionStateDisconnectedOnBeginPreCall(MainService ServiceContext, Bundle extras) {
        Log.v(TAG, "onConnectionStateDisconnectedOnEndPreCall called, stopping background manager");
        // Leaving the foreground is only queued, while the extension is cleared at once, so
        // getServiceExtensionHandler returns null from here on.
        execute(MainServiceCommands.STOP_FOREGROUND);
        mServiceExtension = null;
    }

    @Override
    public void onConnectionStateDisconnectedOnBegin(Bundle extras) {

    }

    @Override
    public void onConnectionStateDisconnectedOnEndPreCall(MainService ServiceContext, Bundle extras) {

    }

    @Override
    public void onConnectionStateDisconnectedOnEnd(Bundle extras) {

    }

}
