/*
 * Flushes the monitor's scan session after media is mounted, only while the monitor is running,
 * holding the monitor's lock.
 */
package com.norsavia.internal2;

class MountScanTask implements Runnable {
    
    final StorageScanMonitor owner;
    
    MountScanTask(StorageScanMonitor owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        synchronized (owner) {
            if (owner.running) {
                owner.awaitScanner().flush();
            }
        }
    }
}
