package com.norsavia.internal2;

/**
 * The rescan after media came back: it enables the monitor again and lets it start scanning.
 */
class RescanTask implements Runnable {
    private final RescanDelayTask delayTask;

    RescanTask(RescanDelayTask delayTask) {
        this.delayTask = delayTask;
    }

    @Override
    public void run() {
        StorageScanMonitor monitor = delayTask.owner;
        monitor.enabled.set(true);
        monitor.syncRunning();
    }
}
