package com.norsavia.internal2;

import android.content.Context;

/**
 * Starts the background cleanup that runs on its own alarm.
 */
final class BackgroundTasks {
    private BackgroundTasks() {
    }

    static void init(Context context) {
        UdsCleanupScheduler.scheduleNextRun(context);
    }
}
