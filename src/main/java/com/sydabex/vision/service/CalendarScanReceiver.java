/*
 * Queries the calendar instances for the next 24 hours and matches a server-link pattern against
 * each instance's description and location. It then sets one wake-up alarm per matching future
 * instance, keyed by event id. The alarm's broadcast comes back to onReceive, which posts a
 * notification on the shared conference channel; tapping it opens the link inside this app.
 * scanCalendar must run first, because onReceive acts only on the alarms it set.
 */
package com.sydabex.vision.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.R;
import com.sydabex.vision.controllers.VisionNotificationsController;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the conferences of the next day in the calendar: the events whose description or
 * location holds a conference link of the server. For each, an alarm shortly before it starts
 * comes back here and shows a notification that opens the link.
 */
public class CalendarScanReceiver extends BroadcastReceiver {
    private static final String TAG = CalendarScanReceiver.class.getSimpleName();
    private static final String ACTION_REMINDER = "com.sydabex.vision.CONFERENCE_REMINDER";
    /**
     * 24 h = 86,400,000 ms, the width of the scanned window.
     */
    private static final long SCAN_PERIOD = 24 * 60 * 60 * 1000L;
    /**
     * 5 min = 300,000 ms before the start.
     */
    private static final long REMIND_BEFORE = 5 * 60 * 1000L;

    private static class LazyHolder {
        static final CalendarScanReceiver INSTANCE = new CalendarScanReceiver();
    }

    public static CalendarScanReceiver getInstance() {
        return LazyHolder.INSTANCE;
    }

    public void scanCalendar(Context context) {
        // Without calendar permission the scan returns silently and sets no alarms.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        long now = System.currentTimeMillis();
        Uri.Builder uri = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // The Instances URI takes the begin and end of the range in ms as path segments, and
        // returns each occurrence, including repeats of recurring events, that overlaps it.
        ContentUris.appendId(uri, now);
        ContentUris.appendId(uri, now + SCAN_PERIOD);
        // The order here fixes the column indexes 0 to 4 read below.
        String[] projection = {CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.BEGIN, CalendarContract.Instances.TITLE,
                CalendarContract.Instances.DESCRIPTION, CalendarContract.Instances.EVENT_LOCATION};

        // The server URL is quoted so that dots and other characters match literally, and it must
        // follow the scheme directly. The link needs a P or conference query parameter, and the
        // match stops at whitespace, a double quote or an angle bracket.
        Pattern link = Pattern.compile("https?://" + Pattern.quote(SharedPreferencesController.getInstance().getServerUrl(context))
                + "/\\S*[?&](P|conference)=[^\\s\"<>]+", Pattern.CASE_INSENSITIVE);
        // The cursor is closed by try-with-resources, and any query or pattern failure is logged.
        try (Cursor cursor = context.getContentResolver().query(uri.build(), projection, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // A null description or location becomes the text "null" here, which only leaves
                // less to match.
                String text = cursor.getString(3) + " " + cursor.getString(4);
                Matcher matcher = link.matcher(text);
                // Instances that have already begun are skipped, and only the first link found is
                // used.
                if (matcher.find() && cursor.getLong(1) > now) {
                    // The reminder time is clamped to now: an event 3 minutes away fires at once,
                    // while one 60 minutes away fires at 55 minutes.
                    scheduleReminder(context, cursor.getLong(0), Math.max(now, cursor.getLong(1) - REMIND_BEFORE),
                            cursor.getString(2), matcher.group());
                }
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    private void scheduleReminder(Context context, long eventId, long time, String title, String link) {
        Intent intent = new Intent(context, CalendarScanReceiver.class).setAction(ACTION_REMINDER)
                .putExtra("eventId", eventId).putExtra("title", title).putExtra("link", link);
        // The event id serves as the request code. Rescanning the same event yields the same
        // PendingIntent, with its extras updated by FLAG_UPDATE_CURRENT, so set replaces the
        // earlier alarm instead of adding one.
        PendingIntent pending = PendingIntent.getBroadcast(context, (int) eventId, intent, flags());
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // set is inexact on newer Android, so the system may deliver the alarm later than the
        // requested time.
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, pending);
        ANWDebug.log(TAG, "Conference reminder for " + title + " at " + time);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other broadcasts are ignored.
        if (!ACTION_REMINDER.equals(intent.getAction())) {
            return;
        }
        String title = intent.getStringExtra("title");
        // setPackage keeps the view intent inside this app.
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("link"))).setPackage(context.getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, VisionNotificationsController.getInstance().getChannelId(context))
                .setSmallIcon(R.drawable.vision_mic_on)
                .setContentTitle(context.getString(R.string.vision_calendar_reminder_title))
                .setContentText(title)
                .setContentIntent(PendingIntent.getActivity(context, 0, open, flags()))
                .setAutoCancel(true);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The event id also serves as the notification id, so a second reminder for the same event
        // replaces the first.
        manager.notify((int) intent.getLongExtra("eventId", 0), builder.build());
    }

    private static int flags() {
        // FLAG_IMMUTABLE is added only from Android 6.0 (API 23), where it exists.
        return PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    }
}
