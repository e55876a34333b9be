package com.sydabex.vision.controllers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.sydabex.vision.R;
import com.sydabex.vision.models.VisionUser;
import com.sydabex.vision.service.MainService;

/**
 * The notifications of a vision conference: the one of the service while the app is in the
 * background (with its Disconnect and Mute buttons) and the warnings of the background watchdog.
 */
public class VisionNotificationsController {
    private static final String CHANNEL_ID = "vision_conference";

    private static class LazyHolder {
        static final VisionNotificationsController INSTANCE = new VisionNotificationsController();
    }

    public static VisionNotificationsController getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * The notification the service shows in the foreground; its buttons come back to the
     * service as the actions SERVICE_NOTIFICATION_BUTTON_DISCONNECT and ..._MUTE. The mute button
     * tells what pressing it does, from my mute state.
     */
    public Notification buildServiceNotification(Context context) {
        VisionUser me = VisionConferenceController.getInstance().getConference() != null
                ? VisionConferenceController.getInstance().getMyWebUser() : null;
        boolean muted = me != null && me.isMuted();

        return builder(context)
                .setContentTitle(context.getString(R.string.vision_notification_conference_title))
                .setContentText(context.getString(R.string.vision_notification_conference_text))
                .setOngoing(true)
                .addAction(0, context.getString(R.string.vision_notification_disconnect),
                        serviceAction(context, "SERVICE_NOTIFICATION_BUTTON_DISCONNECT"))
                .addAction(0, context.getString(muted ? R.string.vision_drawer_menu_unmute : R.string.vision_drawer_menu_mute),
                        serviceAction(context, "SERVICE_NOTIFICATION_BUTTON_MUTE"))
                .build();
    }

    public void showNotification(Context context, int id, String text) {
        Notification notification = builder(context)
                .setContentTitle(context.getString(R.string.vision_notification_conference_title))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .build();
        manager(context).notify(id, notification);
    }

    public void closeNotification(Context context, int id) {
        manager(context).cancel(id);
    }

    /**
     * The channel of the conference notifications, created on first use (Android 8 and later).
     */
    public String getChannelId(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager(context).getNotificationChannel(CHANNEL_ID) == null) {
            manager(context).createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.vision_notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        return CHANNEL_ID;
    }

    private NotificationCompat.Builder builder(Context context) {
        return new NotificationCompat.Builder(context, getChannelId(context))
                .setSmallIcon(R.drawable.vision_mic_on);
    }

    private PendingIntent serviceAction(Context context, String action) {
        Intent intent = new Intent(context, MainService.class).setAction(action);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getService(context, action.hashCode(), intent, flags);
    }

    private NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
