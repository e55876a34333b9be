package com.sydabex.vision.controllers;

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

import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.R;
import com.sydabex.vision.service.IControllerUsedByMainService;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceCommands;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.VisionMainServiceCallback;
import com.sydabex.vision.service.eventListeners.ISensorsListener;

import java.util.Date;
import java.util.List;

/**
 * Tracks whether the app is in background during a call and runs BackgroundCheckRunnable on its
 * own HandlerThread, which warns the user and later disconnects them.
 */
public class VisionBackgroundController implements IControllerUsedByMainService, ISensorsListener, LifecycleObserver {

    static final String TAG = VisionBackgroundController.class.getSimpleName();

    /** The delay between two steps of the checker - rounded to second */
    private static final long   INTERVAL_TIMER  = 1000;

    /**
     * 60000 ms is one minute. The 11*60*1000 below is 660000 ms, the same limit
     * BackgroundCheckRunnable uses as a literal, so change both together.
     */
    private static final long   NOTIFICATION_TIME  = 60000;

    /** The time until the end of the call once the app is in background - in milliseconds */
    private static final int    TIME_BEFORE_DISCONNECT  = 11*60*1000;

    /** is the screen locked ? */
    boolean                     mIsScreenLockedBySensor = false;

    /** is the application in background ? */
    boolean                     mIsInBackground         = false;

    /** timestamp when the app is moved to background. Useful to wait "TIME_BEFORE_DISCONNECT" milliseconds before disconnecting */
    long                        mOnBackgroundTime       = 0;

    /** the MainService context */
    MainService                 mServiceContext         = null;

    /** A HandlerThread that will manage the checker */
    private HandlerThread       mBackgroundThread       = null;

    /** A Handler to put the checker in the HandlerThread */
    Handler                     mHandlerBackground;

    /** A Handler to move to UI thread */
    Handler                     mHandlerUI              = new Handler();

    /**
     * Set by the lifecycle callbacks below. It is true until ON_START arrives.
     */
    private boolean             mAppMovedToBackground   = true;

    /** The checker runnable */
    Runnable                    mRunnableBackground = new BackgroundCheckRunnable(this);





    // --------------------------------------------------
    // singleton
    // --------------------------------------------------

    private static class LazyHolder {
        /**
         * mHandlerUI binds to the Looper of the thread that makes the first getInstance call, so
         * that thread must have one, normally the main thread.
         */
        static final VisionBackgroundController INSTANCE = new VisionBackgroundController();
    }

    // --------------------------------------------------
    // methods
    // --------------------------------------------------

    public static VisionBackgroundController getInstance() {
        return VisionBackgroundController.LazyHolder.INSTANCE;
    }

    /**
     * Returns true if the application is in background
     */
    public boolean isInBackground() {
        return mIsInBackground;
    }

    /**
     * Checks if the device's screen is on and unlocked in a compatible way with multiple Android versions
     */
    final boolean isScreenOnAndUnlocked() {
        // Reads mServiceContext, so it works only after executeStartBackgroundManager has stored
        // the service.
        PowerManager powerManager = (PowerManager) mServiceContext.getSystemService(Context.POWER_SERVICE);
        // isInteractive is used from KITKAT_WATCH on, and isScreenOn on older versions.
        boolean mScreenIsOn = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH && powerManager.isInteractive()) ||
                            (Build.VERSION.SDK_INT <  Build.VERSION_CODES.KITKAT_WATCH && powerManager.isScreenOn());

        KeyguardManager keyguardManager = (KeyguardManager) mServiceContext.getSystemService(Context.KEYGUARD_SERVICE);
        boolean isLocked = keyguardManager.inKeyguardRestrictedInputMode();
        return mScreenIsOn && !isLocked;
    }





    // --------------------------------------------------
    // public methods
    // --------------------------------------------------

    @Override
    public void handleCommandFromService(MainService context, MainServiceCommands command, Object obj, int param1, int param2) {
        switch (command) {
            case START_BACKGROUND_MANAGER:
                executeStartBackgroundManager(context);
                break;

            case STOP_BACKGROUND_MANAGER:
                executeStopBackgroundManager();
                break;
        }
    }

    public void startBackgroundManager(boolean resetState) {
        try {
            ANWDebug.log(TAG, "startBackgroundManager called");

            // Without a reset, a background state from an earlier run is kept.
            if (resetState)
                mIsInBackground = false;

            // The start goes through a service command, so executeStartBackgroundManager runs with
            // the service as context.
            MainServiceController.getInstance().execute(MainServiceCommands.START_BACKGROUND_MANAGER);
            MainServiceController.getInstance().addServiceListener(this);
        }
        catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
    }

    private void executeStartBackgroundManager(MainService context) {
        ANWDebug.log(TAG, "starting background manager only if not already started");

        // mOnBackgroundTime is non-zero only while a background period is being timed, and a start
        // during it leaves the running checker alone. A quit thread is dropped by stop because a
        // thread cannot be started twice.
        this.mServiceContext = context;
        //we start the checker only if it is not running already
        if (mOnBackgroundTime == 0) {
            //we make a HandlerThread if it is null
            if (mBackgroundThread == null) { mBackgroundThread = new HandlerThread("mBackgroundThread"); }

            //we start the thread if it has been killed
            if (!mBackgroundThread.isAlive()) { mBackgroundThread.start(); }

            //we put a Handler in the thread, kept until stop so that removeCallbacks below reaches
            //a check that it posted earlier
            if (mHandlerBackground == null) { mHandlerBackground = new Handler(mBackgroundThread.getLooper()); }

            // Removing any pending run first keeps a single check chain when start is called
            // repeatedly.
            if (mHandlerBackground != null) { mHandlerBackground.removeCallbacks(mRunnableBackground); }
            mHandlerBackground.post(mRunnableBackground);
        }
    }

    public void stopBackgroundManager() {
        try {
            MainServiceController.getInstance().execute(MainServiceCommands.STOP_BACKGROUND_MANAGER);
            MainServiceController.getInstance().removeServiceListener(this);
        }
        catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
    }

    private void executeStopBackgroundManager() {
        // Callbacks are removed before the handler is dropped, so no queued check runs after stop.
        if (mHandlerBackground != null) {
            mHandlerBackground.removeCallbacks(mRunnableBackground);
            mHandlerBackground = null;
        }

        if (mBackgroundThread != null && mBackgroundThread.isAlive()) {
            mBackgroundThread.quit();
            mBackgroundThread = null;
        }

        // Clearing the timestamp lets the next start create a new checker. mIsInBackground is left
        // as it is.
        mOnBackgroundTime = 0;
        VisionNotificationsController.getInstance().closeNotification(mServiceContext, R.id.notification_warning_before_disconnect);
    }

    /**
     * Used by the runnable to raise an event from the UI thread.
     */
    final void raiseEvent(MainService service, VisionMainServiceCallback event) {
        service.raiseEvent(event);
    }





    // --------------------------------------------------
    // LifecycleObserver events
    // --------------------------------------------------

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





    // --------------------------------------------------
    // sensors
    // --------------------------------------------------

    @Override
    public void onSensorsAccelerometer(Bundle extra) { }

    /**
     * If the device's screen is locked by sensor, we shouldn't check the screen status, because the screen will be off anyway.
     * Since the screen is off, applicationIsInBackground always returns true and the call would be disconnected after TIME_BEFORE_DISCONNECT.
     **/
    @Override
    public void onSensorsProximityLockScreenPreCall(MainService context, Bundle extra) {
        mIsScreenLockedBySensor = true;
    }

    @Override
    public void onSensorsProximityUnlockScreenPreCall(MainService context, Bundle extra) {
        // Clearing the flag lets the next check look at screen and foreground state again.
        mIsScreenLockedBySensor = false;
    }

    @Override
    public void onSensorsProximityLockScreen(Bundle data) { }

    @Override
    public void onSensorsProximityUnlockScreen(Bundle data) { }

    @Override
    public void onSensorsAccelerometerPreCall(MainService context, Bundle extra) { }





    /**
     * Wall-clock milliseconds. Both the background timestamp and the elapsed time are computed
     * from this.
     */
    final long getCurrentTime() {
        return (new Date()).getTime();
    }

    /**
     * Brings the application to front.
     *
     * Used when the top most activity needs to be displayed.
     */
    public void bringAppToFront() {
        try {
            // Does nothing unless the checker has marked the app as in background.
            if (isInBackground()) {
                if (mServiceContext == null) {
                    ANWDebug.log(TAG, "ServiceContext is null ! ", ANWDebug.eSeverityType.ERROR);
                    return;
                }
                ActivityManager activityManager = (ActivityManager) mServiceContext.getSystemService(Context.ACTIVITY_SERVICE);

                // The first in the list of RunningTasks is always the foreground task.
                List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(10);
                // Only the first ten tasks are examined. The first task whose top activity belongs
                // to this package is moved to front.
                if (!taskList.isEmpty()) {
                    // but if, by any odd chances, our application is not on top of the activity stack, move it to front
                    for (int i = 0, size = taskList.size(); i < size; ++i) {
                        ActivityManager.RunningTaskInfo runningTaskInfo = taskList.get(i);
                        if (runningTaskInfo.topActivity.getPackageName().equals(mServiceContext.getPackageName())) {
                            activityManager.moveTaskToFront(runningTaskInfo.id, 0);
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
    }
}
