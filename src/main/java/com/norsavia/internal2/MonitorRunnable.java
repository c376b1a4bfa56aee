package com.norsavia.internal2;

import com.norsavia.appcontrol.impl.AppControlImpl;
import com.norsavia.appcontrol.impl.EventReason;

/**
 * Polls the application in front while the controller's monitor runs.
 */
public class MonitorRunnable implements Runnable {
    private static final long POLL_INTERVAL_MS = 500L;

    private final AppControlImpl control;

    public MonitorRunnable(AppControlImpl control) {
        this.control = control;
    }

    @Override
    public void run() {
        while (AppControlImpl.isMonitorRunning(control)) {
            AppControlImpl.processEvent(control, EventReason.Monitor);
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
