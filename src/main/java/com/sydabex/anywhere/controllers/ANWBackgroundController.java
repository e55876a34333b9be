/*
 * Tracks whether the app's screen is out of view for the running MainService and raises service
 * events when that changes. Starting and stopping go through MainServiceController as
 * START_BACKGROUND_MANAGER and STOP_BACKGROUND_MANAGER commands, which come back through
 * handleCommandFromService with the MainService. Starting creates a HandlerThread and posts a
 * BackgroundCheckTask, which reads and writes this controller's package-visible fields and reposts
 * itself. Stopping removes the pending task, quits the thread, clears the background timestamp and
 * closes the disconnect warning notification. Proximity-sensor pre-calls set a flag that makes the
 * task treat the app as in use.
 */
package com.sydabex.anywhere.controllers;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;

import com.sydabex.anywhere.R;
import com.sydabex.anywhere.service.ANWMainServiceCallback;
import com.sydabex.anywhere.service.IControllerUsedByMainService;
import com.sydabex.anywhere.service.MainService;
import com.sydabex.anywhere.service.MainServiceCommands;
import com.sydabex.anywhere.service.MainServiceController;
import com.sydabex.anywhere.service.eventListeners.ISensorsListener;
import com.sydabex.common.util.ANWDebug;

import java.util.Date;
import java.util.List;

/***
 * Use this class to check if application is in background and add notification in the system tray if it is the case
 */
public class ANWBackgroundController implements IControllerUsedByMainService, ISensorsListener, LifecycleObserver {

    /**
     * Package-visible so BackgroundCheckTask logs under the same tag.
     */
    static final String TAG = ANWBackgroundController.class.getSimpleName();
    private static final long NOTIFICATION_TIME = 60000L; // 60 seconds by default
    private static final long INTERVAL_TIMER = 1000L; // every second
    private static final int TIME_BEFORE_DISCONNECT = 660000; // 11 minutes without kicking off the user

    /**
     * Created by the no-argument Handler constructor, so it is bound to the looper of whichever
     * thread first calls getInstance; the task posts its raiseEvent calls here to raise them off
     * the background thread.
     */
    Handler mHandlerUI;
    Handler mHandlerBackground;
    Runnable mRunnableBackground;
    /**
     * Set and cleared by the proximity pre-calls; while true the task treats the app as in
     * foreground, even with the screen off.
     */
    boolean mIsScreenLockedBySensor = false;

    /**
     * Written by the task on the background thread and read through isInBackground and
     * bringAppToFront.
     */
    boolean mIsInBackground = false;
    private boolean mAppMovedToBackground = true;
    /**
     * Wall-clock milliseconds when the task first saw the app in background; 0 means no background
     * period is being timed.
     */
    long mOnBackgroundTime = 0;

    MainService mServiceContext = null;
    private HandlerThread mBackgroundThread = null;

    public boolean isInBackground() {

        return mIsInBackground;
    }

    /**
     * Bit 1 is set when the screen is on, using isInteractive from API 20 and isScreenOn before
     * it; bit 2 is set when the keyguard is not restricting input. The result is true only when
     * both bits are set, so a screen that is on but locked gives 1 and returns false.
     */
    final boolean isScreenOnAndUnlocked()
    {
        int whichFlags = 0;
        PowerManager powerManager = (PowerManager) mServiceContext.getSystemService(Context.POWER_SERVICE);
        if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH && powerManager.isInteractive()) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH && powerManager.isScreenOn()) )
            whichFlags = whichFlags | 1;
        KeyguardManager myKM = (KeyguardManager) mServiceContext.getSystemService(Context.KEYGUARD_SERVICE);
        if(!myKM.inKeyguardRestrictedInputMode())
            whichFlags = whichFlags | 2;
        return whichFlags == (0 | 1 | 2);
    }
    public ANWBackgroundController() {
        mRunnableBackground = new BackgroundCheckTask(this);
        mHandlerUI = new Handler ();
    }

    /**
     * The holder class is only loaded on the first call, so the instance, and with it mHandlerUI,
     * is built once and lazily.
     */
    public static ANWBackgroundController getInstance() {
        return LazyHolder.INSTANCE;
    }

    private static class LazyHolder {
        static final ANWBackgroundController INSTANCE = new ANWBackgroundController();
    }

    /**
     * Commands other than the two background-manager ones are ignored.
     */
    @Override
    public void handleCommandFromService(MainService service, MainServiceCommands command, Object data, int arg1, int arg2) {
        switch (command) {
            case START_BACKGROUND_MANAGER:
                executeStartBackgroundManager(service);
                break;
            case STOP_BACKGROUND_MANAGER:
                executeStopBackgroundManager();
                break;
            default:
        }
    }

    /**
     * Passing true marks the app as in foreground before the check loop starts; any exception from
     * the service controller is logged and swallowed.
     */
    public void startBackgroundManager(boolean initiateLifeCycle) {
        try {
            ANWDebug.log(TAG, "startBackgroundManager called");
            if (initiateLifeCycle) {
                mIsInBackground = false;
            }
            MainServiceController.getInstance().execute(MainServiceCommands.START_BACKGROUND_MANAGER);
            MainServiceController.getInstance().addServiceListener(this);
        } catch (Exception ex){
            ANWDebug.log(TAG, ex);
        }
    }

    private void executeStartBackgroundManager(MainService service) {
        ANWDebug.log(TAG, "starting background manager only if not already started");
        mServiceContext = service;
        // While a background period is being timed, start does nothing; only stop or a return to
        // foreground reset the timestamp to 0.
        if (mOnBackgroundTime == 0) { // Not in background
            // Create the thread on first use
            if (mBackgroundThread == null) {
                mBackgroundThread = new HandlerThread("mBackgroundThread");
            }
            // Start thread if necessary
            if (!mBackgroundThread.isAlive()) {
                mBackgroundThread.start();
            }
            // The handler is kept until stop, so removeCallbacks below reaches a run that it
            // posted earlier.
            if (mHandlerBackground == null) {
                mHandlerBackground = new Handler(mBackgroundThread.getLooper());
            }
            if (mHandlerBackground != null) {
                // Removing any pending run first keeps a repeated start from running two
                // self-rescheduling chains at once.
                mHandlerBackground.removeCallbacks(mRunnableBackground);
            }
            mHandlerBackground.post(mRunnableBackground);
        }
    }

    public void stopBackgroundManager() {
        try {
            MainServiceController.getInstance().execute(MainServiceCommands.STOP_BACKGROUND_MANAGER);
            MainServiceController.getInstance().removeServiceListener(this);
        } catch (Exception ex){
            ANWDebug.log(TAG, ex);
        }
    }

    private void executeStopBackgroundManager() {
        // The handler is nulled so the next start binds a new one to the thread's looper.
        if (mHandlerBackground != null) {
            mHandlerBackground.removeCallbacks(mRunnableBackground);
            mHandlerBackground = null;
        }
        if (mBackgroundThread != null) {
            if(mBackgroundThread.isAlive()) {
                mBackgroundThread.quit();
                mBackgroundThread = null;
            }
        }
        // Resetting to 0 lets the next start post the check task again.
        mOnBackgroundTime = 0;
        ANWNotificationsController.getInstance().closeNotification(mServiceContext, R.id.notification_warning_before_disconnect);
    }

    /**
     * BackgroundCheckTask calls this through mHandlerUI rather than calling the service directly.
     */
    final void raiseEvent(MainService service, ANWMainServiceCallback command) {
        service.raiseEvent(command);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        mAppMovedToBackground = false;
        ANWDebug.log(TAG, "App is in foreground");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        mAppMovedToBackground = true;
        ANWDebug.log(TAG, "App is in background");
    }

    @Override
    public void onSensorsAccelerometer(Bundle data) {
        // Do nothing
    }

    @Override
    public void onSensorsAccelerometerPreCall(MainService service, Bundle data) {
        // Do nothing
    }

    @Override
    public void onSensorsProximityLockScreen(Bundle data) {
        // Do nothing
    }

    @Override
    public void onSensorsProximityLockScreenPreCall(MainService service, Bundle data) {
        mIsScreenLockedBySensor = true;
    }

    @Override
    public void onSensorsProximityUnlockScreen(Bundle data) {
        // Do nothing
    }

    @Override
    public void onSensorsProximityUnlockScreenPreCall(MainService service, Bundle data) {
        mIsScreenLockedBySensor = false;
    }

    final long getCurrentTime() {
        Date date = new Date();
        return date.getTime();
    }

    /**
     * Does nothing unless the app is in background. It looks at up to 10 running tasks and moves
     * the first one whose top activity belongs to this package to the front; errors are logged.
     */
    public void bringAppToFront() {
        try {
            if(!isInBackground()) {
                return;
            }
            if(mServiceContext == null) {
                ANWDebug.log(TAG, "ServiceContext is null ! ", ANWDebug.eSeverityType.ERROR);
                return;
            }
            ActivityManager am = (ActivityManager) mServiceContext.getSystemService(Context.ACTIVITY_SERVICE);
            // getRunningTasks is deprecated since API 21 and on newer platforms returns only the
            // caller's own tasks.
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(10);

            if(!taskInfo.isEmpty()) {
                for(int i = 0, n = taskInfo.size(); i < n; i++) {
                    ActivityManager.RunningTaskInfo task = taskInfo.get(i);

                    if(task.topActivity.getPackageName().equals(mServiceContext.getPackageName())) {
                        am.moveTaskToFront(task.id, 0);
                        return;
                    }
                }
            }
        } catch (Exception ex){
            ANWDebug.log(TAG, ex);
        }
    }
}
