package com.norsavia.internal2;

import android.content.Context;

import com.norsavia.AlarmReceiver;

import java.util.concurrent.TimeUnit;

/**
 * Keeps the daily alarm of the cloud verdict cache's cleanup: each run sets the next one.
 */
public final class UdsCleanupScheduler {
    private static final long CLEANUP_INTERVAL_MS = TimeUnit.DAYS.toMillis(1);

    private UdsCleanupScheduler() {
    }

    public static void scheduleNextRun(Context context) {
        AlarmReceiver.scheduleBroadcast(context, System.currentTimeMillis() + CLEANUP_INTERVAL_MS,
                AlarmReceiver.getIntentAlarmUdsCleanUp(context));
    }
}
