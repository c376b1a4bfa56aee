/*
 * Thread that waits for a set delay, then flushes the statistics manager's pending events with the
 * stored context.
 */
package com.norsavia.internal2;

import android.content.Context;

import com.norsavia.wifi.impl.WifiStatisticsManager;

public class WifiStatsDelayThread extends Thread {
    final WifiStatisticsManager statisticsManager;
    final Context appContext;

    public WifiStatsDelayThread(WifiStatisticsManager manager, Context context) {
        super();
        statisticsManager = manager;
        appContext = context;
    }

    @Override
    public void run() {
        try {
            // The delay is 8000 ms, which is eight seconds.
            Thread.sleep(8000);
        } catch (InterruptedException ignore) {
        }
        // An interrupt only cuts the wait short: the flush still runs and the interrupt status is
        // not restored.
        WifiStatisticsManager.flushPendingEventsOf(
                statisticsManager, appContext);
    }
}
