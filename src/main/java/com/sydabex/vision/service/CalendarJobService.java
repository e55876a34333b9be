/*
 * Registers a job that fires on changes anywhere under the calendar provider's content URI. Each
 * run scans the calendar for reminders and then schedules the same job again, because the trigger
 * is consumed once it fires.
 */
package com.sydabex.vision.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.provider.CalendarContract;
import android.support.annotation.RequiresApi;

/**
 * Scans the calendar again (CalendarScanReceiver) each time it changes. A job triggered by a
 * content change runs once, so it schedules itself again.
 */
@RequiresApi(api = Build.VERSION_CODES.N)
public class CalendarJobService extends JobService {
    /**
     * A fixed id, so each schedule call replaces the pending job instead of adding another.
     */
    private static final int JOB_ID = 2401;

    public static void startJob(Context context) {
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, CalendarJobService.class))
                .addTriggerContentUri(new JobInfo.TriggerContentUri(CalendarContract.CONTENT_URI,
                        JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS))
                .build();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(job);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        CalendarScanReceiver.getInstance().scanCalendar(getApplicationContext());
        // Rescheduling after the scan keeps the watch going for the next change.
        startJob(getApplicationContext());
        // False means the work finished inside this call, so jobFinished is not needed.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False asks for no retry if the system stops the job.
        return false;
    }
}
