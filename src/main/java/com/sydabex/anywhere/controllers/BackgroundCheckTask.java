/*
 * Runs as the polling step of ANWBackgroundController on its background handler, reading and
 * writing the controller's fields directly. Each run decides whether the app is out of view. It
 * uses foreground process importance on newer platforms and the top task's base activity on older
 * ones, combined with screen, lock and proximity state. It raises background or foreground events
 * through the controller's UI handler and, before Lollipop, warns after 10 minutes in background
 * and disconnects after 11. It reposts itself every second only while a conference is connected or
 * a kick is recorded, otherwise the chain ends until the next start.
 */
package com.sydabex.anywhere.controllers;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.sydabex.anywhere.R;
import com.sydabex.anywhere.service.ANWMainServiceCallback;
import com.sydabex.anywhere.service.MainServiceCommands;
import com.sydabex.anywhere.service.MainServiceController;
import com.sydabex.common.util.ANWDebug;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class BackgroundCheckTask implements Runnable {

    /**
     * Shared controller whose service context, flags, timestamp and handlers this task uses.
     */
    final ANWBackgroundController controller;

    BackgroundCheckTask(ANWBackgroundController controller) {
        this.controller = controller;
    }

    /**
     * Counts as foreground as soon as any active package starts with this app's package name, so
     * the match is by prefix. Any exception returns false, so an error is treated as foreground.
     */
    private boolean applicationIsInBackground() {
        try {
            boolean isInBackground = true;
            String[] activePackages = getActivePackages();

            for (String activePackage : activePackages) {
                if (activePackage.startsWith(controller.mServiceContext.getPackageName())) {
                    isInBackground = false;
                    break;
                }
            }
            if(isInBackground) {
                ANWDebug.log(ANWBackgroundController.TAG, "****** application is in background = " + isInBackground);
            }
            return isInBackground;
        }
        catch (Exception ex) {
            ANWDebug.log(ANWBackgroundController.TAG, ex.getMessage(), ANWDebug.eSeverityType.ERROR);
            return false;
        }
    }

    /**
     * Above API 20, collects the package lists of processes at foreground importance into a set,
     * which drops duplicates. Older platforms use the package of the top task's base activity.
     */
    String[] getActivePackages() {
        String[] activePackages;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            final ActivityManager activityManager = (ActivityManager) controller.mServiceContext.getSystemService(Context.ACTIVITY_SERVICE);
            Set<String> activePackagesSet = new HashSet<>();
            for (ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
                if ( processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    activePackagesSet.addAll(Arrays.asList(processInfo.pkgList));
                }
            }
            activePackages = activePackagesSet.toArray(new String[activePackagesSet.size()]);
        }
        else
        {
            final ActivityManager activityManager = (ActivityManager) controller.mServiceContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(1);
            ComponentName componentName = runningTaskInfo.get(0).baseActivity;
            activePackages = new String[1];
            activePackages[0] = componentName.getPackageName();
        }
        return activePackages;
    }

    @Override
    public void run() {
        try {
            ANWDebug.log(ANWBackgroundController.TAG, "Executing run");
            long newInterval = -1; // A non-positive interval means the run is not rescheduled
            // Example: screen off with the proximity sensor not covering gives background; sensor
            // covering gives foreground whatever else holds.
            if(!controller.mIsScreenLockedBySensor && (applicationIsInBackground() || !controller.isScreenOnAndUnlocked())) { //If screen is locked by the sensor we will consider it is not in background
                if(!controller.mIsInBackground) {
                    // Returning here skips the repost, so polling stops and mIsInBackground stays
                    // false.
                    if(AnywhereConnectionController.getInstance().getDisconnectingIsInProgress()) { // prevent from displaying notification if disconnection is in progress
                        ANWDebug.log(ANWBackgroundController.TAG, "Disconnection in progress");
                        return;
                    }
                    controller.mIsInBackground = true;
                    // Set only on entering background, so later runs measure from this moment.
                    controller.mOnBackgroundTime = controller.getCurrentTime();
                    ANWDebug.log(ANWBackgroundController.TAG, "Show background notification");
                    controller.mHandlerUI.post(()
                            -> controller.raiseEvent(controller.mServiceContext, ANWMainServiceCallback.BACKGROUND_MANAGER_ON_BACKGROUND)
                    );
                }

                // Timed on every run, but both timer branches below apply only before Lollipop.
                long backgroundDuration = controller.getCurrentTime() - controller.mOnBackgroundTime;
                // Background timer only applies before Lollipop
                if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) && (backgroundDuration > 660000L)) { // Too long - kick off!
                ANWDebug.log(ANWBackgroundController.TAG, "Application in background since " + backgroundDuration/1000 + " seconds, disconnect user");
                ANWNotificationsController.getInstance().closeNotification(controller.mServiceContext, R.id.notification_conf_in_background);
                ANWNotificationsController.getInstance().closeNotification(controller.mServiceContext, R.id.notification_warning_before_disconnect);
                ANWPopupController.getInstance().displayGlobalPopup(ANWPopupController.MessageType.MESSAGETYPE_GOT_DISCONNECTED);
                AnywhereConnectionController controllerCnx = AnywhereConnectionController.getInstance();
                controllerCnx.gotKicked(true);
                controllerCnx.disconnect(false, true);
                MainServiceController.getInstance().execute(MainServiceCommands.STOP_FOREGROUND);

            } else if((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) && (backgroundDuration > 600000L)) { //Too long - warn the user before kicking him off
                    ANWDebug.log(ANWBackgroundController.TAG, "Application in background since " + backgroundDuration/1000 + " seconds, send notification");
                    ANWNotificationsController.getInstance().showNotification(controller.mServiceContext, R.id.notification_warning_before_disconnect, controller.mServiceContext.getString(R.string.common_notification_warning));
                    if(ANWConferenceController.getInstance().getConference().isConnected() || (AnywhereConnectionController.getInstance().wasKicked())) { //Keep scheduler only if we may have to kick off user
                        newInterval = 1000L;
                    }
                } else if (ANWConferenceController.getInstance().getConference().isConnected() || (AnywhereConnectionController.getInstance().wasKicked())) { // we wake up every second in case we need to send notification or kick off user if stay in background too long
                    newInterval = 1000L;
                }
                else {
                    ANWDebug.log(ANWBackgroundController.TAG, "Application is in background and disconnected");
                }
            } else { // Got out of background
                if(controller.mIsInBackground) {
                    controller.mIsInBackground = false;
                    // Resetting the timestamp to 0 also lets a later executeStartBackgroundManager
                    // post this task again.
                    controller.mOnBackgroundTime = 0;
                    ANWNotificationsController.getInstance().closeNotification(controller.mServiceContext, R.id.notification_warning_before_disconnect);
                    controller.mHandlerUI.post(()
                            -> controller.raiseEvent(controller.mServiceContext, ANWMainServiceCallback.BACKGROUND_MANAGER_ON_FOREGROUND)
                    );
                }
                // In foreground, polling continues only while connected; a recorded kick alone
                // does not keep it going here.
                if(ANWConferenceController.getInstance().getConference().isConnected()) { // The application is now in foreground but the scheduler keeps checking while connected
                    newInterval = 1000L;
                } else {
                    ANWDebug.log(ANWBackgroundController.TAG, "Application is in foreground and disconnected");
                }
            }
            // Reposting on the same handler keeps a single chain. An exception skips the repost
            // and also ends the chain.
            if(newInterval > 0)
            {
                controller.mHandlerBackground.postDelayed(controller.mRunnableBackground, newInterval);
            } else {
                ANWDebug.log(ANWBackgroundController.TAG, "Executing run STOP");
            }
        } catch (Exception ex){
            ANWDebug.log(ANWBackgroundController.TAG, ex);
        }
    }
}
