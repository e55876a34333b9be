/*
 * Builds every notification on one channel, which getChannelId creates lazily, so each builder
 * asks for the id before anything else; addIcon then gives each one the same small icon. The
 * service notification is ongoing, and its three buttons are PendingIntents that start MainService
 * with an action string. showNotification posts a text notification that closes when tapped, under
 * an id the caller chooses, and closeNotification cancels by that same id.
 */
package com.sydabex.anywhere.controllers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.sydabex.anywhere.R;
import com.sydabex.anywhere.service.MainService;

/**
 * The notifications of an anywhere conference: the one of the service while the app is in the
 * background, with its mute, speaker and disconnect buttons (handled by MainService.onStartCommand),
 * and the warnings of the background watchdog. The webex VoIP service uses its channel and icon.
 */
public class ANWNotificationsController {
    /**
     * Once a channel exists on a device, Android keeps its importance as first created or as the
     * user set it, so a new importance here only takes effect under a new id.
     */
    private static final String CHANNEL_ID = "anywhere_conference";

    private static class LazyHolder {
        static final ANWNotificationsController INSTANCE = new ANWNotificationsController();
    }

    public static ANWNotificationsController getInstance() {
        return LazyHolder.INSTANCE;
    }

    public Notification buildServiceNotification(Context context) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getChannelId(context))
                .setContentTitle(context.getString(R.string.notification_permanent))
                .setContentText(context.getString(R.string.notification_conference_text))
                .setOngoing(true)
                .addAction(R.drawable.top_bar_selfmute, context.getString(R.string.notification_button_mute),
                        serviceAction(context, "SERVICE_NOTIFICATION_BUTTON_MUTE"))
                .addAction(R.drawable.ic_vibration_white, context.getString(R.string.wbx_notification_speaker_mode),
                        serviceAction(context, "SERVICE_NOTIFICATION_BUTTON_SPEAKER"))
                .addAction(R.drawable.ic_call_end, context.getString(R.string.notification_button_disconnect),
                        serviceAction(context, "SERVICE_NOTIFICATION_BUTTON_DISCONNECT"));
        // Android needs a small icon before a notification can be posted, and addIcon supplies it.
        addIcon(builder, context);
        return builder.build();
    }

    public void showNotification(Context context, int id, String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getChannelId(context))
                .setContentTitle(context.getString(R.string.notification_permanent))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true);
        addIcon(builder, context);
        // Posting again with the same id replaces the earlier notification instead of adding a
        // second one.
        manager(context).notify(id, builder.build());
    }

    public void closeNotification(Context context, int id) {
        manager(context).cancel(id);
    }

    /**
     * The channel of the conference notifications, created on first use (Android 8 and later).
     */
    public String getChannelId(Context context) {
        // Channels only exist from Android 8; on older versions the id is simply passed to
        // NotificationCompat, which ignores it there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager(context).getNotificationChannel(CHANNEL_ID) == null) {
            manager(context).createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        return CHANNEL_ID;
    }

    public void addIcon(NotificationCompat.Builder builder, Context context) {
        builder.setSmallIcon(R.drawable.ic_call);
    }

    private PendingIntent serviceAction(Context context, String action) {
        Intent intent = new Intent(context, MainService.class).setAction(action);
        // FLAG_IMMUTABLE exists from API 23, and Android 12 and later reject a PendingIntent that
        // sets neither it nor FLAG_MUTABLE.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The hash of each action string serves as its request code, keeping the three buttons'
        // intents apart, so FLAG_UPDATE_CURRENT only refreshes an intent with the same action.
        return PendingIntent.getService(context, action.hashCode(), intent, flags);
    }

    private NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
