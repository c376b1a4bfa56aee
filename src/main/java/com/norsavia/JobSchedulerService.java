package com.norsavia;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import com.dorrarex.components.utils.annotations.NotObfuscated;

/**
 * Runs the healthcare alarm as a periodic job: each run hands the healthcare action to
 * {@link AlarmReceiver}.
 */
@NotObfuscated
public class JobSchedulerService extends JobService {
    private static final int JOB_ID = 1;

    public static boolean schedulePeriodic(Context context, long interval) {
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, JobSchedulerService.class))
                .setPeriodic(interval)
                .build();
        return getScheduler(context).schedule(job) == JobScheduler.RESULT_SUCCESS;
    }

    public static void cancelJob(Context context) {
        getScheduler(context).cancel(JOB_ID);
    }

    private static JobScheduler getScheduler(Context context) {
        return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        sendBroadcast(AlarmReceiver.getIntentAlarmHealthcare(this));
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
