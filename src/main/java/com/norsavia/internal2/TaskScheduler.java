package com.norsavia.internal2;

import android.content.Context;

/**
 * Schedules the periodic scan of installed applications.
 */
final class TaskScheduler {
    private TaskScheduler() {
    }

    static void schedule(Context context, SettingsAccessor settings) {
        WlipScheduler.initialize(context, settings);
    }
}
