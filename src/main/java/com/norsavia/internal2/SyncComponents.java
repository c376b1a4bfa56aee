package com.norsavia.internal2;

import android.content.Context;

/**
 * Starts the periodic sending of statistics.
 */
final class SyncComponents {
    private SyncComponents() {
    }

    static void start(Context context) {
        StatisticsScheduler.start(context);
    }
}
