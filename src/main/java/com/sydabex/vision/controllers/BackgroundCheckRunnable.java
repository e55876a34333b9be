package com.sydabex.vision.controllers;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.R;
import com.sydabex.vision.service.MainServiceCommands;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.VisionMainServiceCallback;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Periodically checks whether the application is in background and disconnects the user after a while.
 */
class BackgroundCheckRunnable implements Runnable {

    final private VisionBackgroundController controller;

    BackgroundCheckRunnable(VisionBackgroundController controller) {
        this.controller = controller;
    }

    /**
     * Checks if the application is in the background
     */
    private boolean applicationIsInBackground() {
        // Any exception counts as foreground, so a failed check never starts the disconnect timer.
        try {
            String[] activePackages = getActivePackages();

            for (String activePackage : activePackages) {
                // startsWith also matches packages whose names extend this one, for example "a.b"
                // matches "a.b.c".
                if (activePackage.startsWith(controller.mServiceContext.getPackageName()))
                    return false;
            }
            ANWDebug.log(VisionBackgroundController.TAG, "****** application is in background = true");
            // Also reached when no active package is returned.
            return true;
        }
        catch (Exception ex) {
            ANWDebug.log(VisionBackgroundController.TAG, ex.getMessage(), ANWDebug.eSeverityType.ERROR);
        }
        return false;
    }

    /**
     * Returns the packages of the foreground processes, or the package of the top running task on older versions
     */
    String[] getActivePackages() {
        // Above KITKAT_WATCH, every package of each foreground-importance process is collected,
        // and the set drops duplicates.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            final ActivityManager activityManager = (ActivityManager) controller.mServiceContext.getSystemService(Context.ACTIVITY_SERVICE);
            final List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
            final Set<String> activePackages = new HashSet<>();

            for (final ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    activePackages.addAll(Arrays.asList(processInfo.pkgList));
                }
            }
            return activePackages.toArray(new String[activePackages.size()]);
        }
        else {
            final ActivityManager activityManager = (ActivityManager) controller.mServiceContext.getSystemService(Context.ACTIVITY_SERVICE);

            // Fetch the top running task and its top activity
            final List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
            // An empty task list throws here, and the caller treats that as foreground.
            final ActivityManager.RunningTaskInfo topRunningTask = tasks.get(0);

            return new String[]{topRunningTask.baseActivity.getPackageName()};
        }
    }

    @Override
    public void run() {
        // -1 ends the chain after this run. Only branches that set 1000 schedule the next check.
        long    mIntervalParam = -1;
        try {
            ANWDebug.log(VisionBackgroundController.TAG, "Executing run");
            // While the proximity sensor has locked the screen, the run takes the foreground path.
            if ( (!controller.mIsScreenLockedBySensor && (applicationIsInBackground() || !controller.isScreenOnAndUnlocked())) ) {

                // the application is in background and the user is on a call
                // 1st time we're running through the loop in background - call onBackground if the conference is in progress
                if (!controller.mIsInBackground) {

                    // exit if disconnection is in progress
                    if (VisionConnectionController.getInstance().getDisconnectingIsInProgress()){
                        ANWDebug.log(VisionBackgroundController.TAG, "Disconnection in progress");
                        // Returning here leaves mIsInBackground false and schedules nothing, so
                        // checking stops.
                        return;
                    }

                    // The timestamp set next also makes executeStartBackgroundManager skip
                    // restarting until stop clears it.
                    controller.mIsInBackground = true;

                    // save the time when we first move the application to background
                    controller.mOnBackgroundTime = controller.getCurrentTime();

                    ANWDebug.log(VisionBackgroundController.TAG, "Show background notification");

                    MainServiceController.getInstance().raiseEvent(VisionMainServiceCallback.BACKGROUND_MANAGER_ON_BACKGROUND, null);
                }

                // Stop screen sharing if the screen is off or locked
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && ScreenSharingController.getInstance().isStarted()) {
                    // Sharing goes on while the app is only behind another app with the screen on
                    // and unlocked.
                    if (!controller.isScreenOnAndUnlocked()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            ScreenSharingController.getInstance().stopSharing(true);
                    }
                }

                // compute the time since the device was put on background
                long    mTimeInBackground   = controller.getCurrentTime()-controller.mOnBackgroundTime;

                // never disconnect while the screen sharing is on, otherwise disconnect after 11 minutes
                if (((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && ScreenSharingController.getInstance().isStarted()) || mTimeInBackground <= 11*60*1000) {

                    // send a notification after 10 minutes in background, unless the screen sharing is on
                    if (((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && ScreenSharingController.getInstance().isStarted()) || mTimeInBackground <= 10*60*1000) {
                        // check the screen every second
                        if (VisionConferenceController.getInstance().getConference().isConnected() || WebRTCController.getInstance().isConnectionLost()  || VisionConnectionController.getInstance().wasKicked()) {
                            // the call is connected - the timer is running
                            mIntervalParam = 1000;
                        } else {
                            // no one is in conference - user is just viewing the presentation
                            ANWDebug.log(VisionBackgroundController.TAG, "Application is in background and disconnected");
                        }
                    } else {
                        // Between 600001 and 660000 ms this branch runs on every tick while
                        // connected, so the warning is shown again each second. Past 660000 ms the
                        // user is disconnected.
                        ANWDebug.log(VisionBackgroundController.TAG, "Application in background since " + mTimeInBackground / 1000 + " seconds, send notification");

                        // warn the user that the app is in background and will be disconnected
                        VisionNotificationsController.getInstance().showNotification(controller.mServiceContext, R.id.notification_warning_before_disconnect, controller.mServiceContext.getString(R.string.common_notification_warning));

                        if (VisionConferenceController.getInstance().getConference().isConnected() || WebRTCController.getInstance().isConnectionLost()  || VisionConnectionController.getInstance().wasKicked()) {
                            // the call is connected - the timer is running
                            mIntervalParam = 1000;
                        }
                    }
                } else {
                    // kick the user out of the conference
                    ANWDebug.log(VisionBackgroundController.TAG, "Application in background since " + mTimeInBackground / 1000 + " seconds, disconnect user");

                    // close the background notifications when disconnecting
                    VisionNotificationsController.getInstance().closeNotification(controller.mServiceContext, R.id.notification_conf_in_background);
                    VisionNotificationsController.getInstance().closeNotification(controller.mServiceContext, R.id.notification_warning_before_disconnect);
                    VisionPopupController.getInstance().displayGlobalPopup(VisionPopupController.MessageType.MESSAGETYPE_GOT_DISCONNECTED);

                    // The kicked flag is set before disconnect runs.
                    VisionConnectionController instance = VisionConnectionController.getInstance();
                    instance.gotKicked(true);

                    // No next check is scheduled here. mIsInBackground and mOnBackgroundTime stay
                    // set until a stop clears the timestamp.
                    instance.disconnect(false, true);

                    // stop the foreground service
                    MainServiceController.getInstance().execute(MainServiceCommands.STOP_FOREGROUND);
                }
            } else {
                // BACKGROUND_MANAGER_ON_FOREGROUND goes out twice: once from this checker thread
                // and once posted to the UI thread.
                if (controller.mIsInBackground) {
                    // we just went back from background to foreground - notify
                    controller.mIsInBackground = false;
                    controller.mOnBackgroundTime = 0;
                    VisionNotificationsController.getInstance().closeNotification(controller.mServiceContext, R.id.notification_warning_before_disconnect);
                    MainServiceController.getInstance().raiseEvent(VisionMainServiceCallback.BACKGROUND_MANAGER_ON_FOREGROUND, null);

                    // raise the foreground event again from the UI thread
                    controller.mHandlerUI.post( () -> controller.raiseEvent(controller.mServiceContext, VisionMainServiceCallback.BACKGROUND_MANAGER_ON_FOREGROUND));
                }

                // check the screen every second
                if (VisionConferenceController.getInstance().getConference().isConnected() || WebRTCController.getInstance().isConnectionLost() ) {
                    // the call is connected - the timer is running
                    mIntervalParam = 1000;

                } else {
                    // no one is in conference - user is just viewing the presentation
                    ANWDebug.log(VisionBackgroundController.TAG, "Application is in foreground and disconnected");
                }
            }

            // A chain that ends here needs a new start to resume. In foreground, wasKicked alone
            // does not keep it running.
            if (mIntervalParam > 0) {
                controller.mHandlerBackground.postDelayed(controller.mRunnableBackground, mIntervalParam);
            }
            else
                ANWDebug.log(VisionBackgroundController.TAG, "Executing run STOP");
        }
        catch (Exception ex) {
            // An exception ends the chain, because nothing is rescheduled.
            ANWDebug.log(VisionBackgroundController.TAG, ex);
        }
    }
}
