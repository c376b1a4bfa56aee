/*
 * Carries the constructor arguments of a StorageScanMonitor to a separate thread, where run calls
 * initScanner, so the monitor's constructor returns before the scan session exists.
 */
package com.norsavia.internal2;

class InitScanTask implements Runnable {
    
    final StorageScanMonitor owner;
    final int flags;
    final int limit;
    final OpenOptions settings;
    final ConnectionOptions callback;
    
    InitScanTask(StorageScanMonitor owner, int flags, int limit, OpenOptions settings, ConnectionOptions callback) {
        this.owner = owner;
        this.flags = flags;
        this.limit = limit;
        this.settings = settings;
        this.callback = callback;
    }
    
    @Override
    public void run() {
        // Exceptions thrown by initScanner end this background thread and do not reach the
        // monitor's constructor.
        owner.initScanner(flags, limit, settings, callback);
    }
    
}
