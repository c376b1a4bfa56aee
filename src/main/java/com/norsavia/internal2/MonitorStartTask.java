package com.norsavia.internal2;

/**
 * Loads the observers' baselines, the SMS and call-log rows that exist when monitoring starts, so
 * that only rows added later count as new.
 */
final class MonitorStartTask implements Runnable {
    private final CommEventMonitor owner;

    MonitorStartTask(CommEventMonitor owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.inboxSmsObserver.loadKnownSmsIds();
        owner.callLogObserver.loadKnownCallIds();
    }
}
