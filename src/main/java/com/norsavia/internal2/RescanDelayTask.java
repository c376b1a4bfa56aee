/*
 * Posted with a delay on the main-thread handler; it clears the pending-rescan flag and, if the
 * monitor is still registered, starts a RescanTask thread.
 */
package com.norsavia.internal2;

class RescanDelayTask implements Runnable {
    
    final StorageScanMonitor owner;
    
    RescanDelayTask(StorageScanMonitor owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Cleared before the registration check, so even when unregistered, later mount events are
        // no longer ignored by onMediaMounted.
        owner.rescanPending = false;
        if (!owner.registered.get()) {
            return;
        }
        Thread rescanTask = new Thread(new RescanTask(this));
        rescanTask.start();
    }
}
