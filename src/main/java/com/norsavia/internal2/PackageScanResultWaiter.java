/*
 * Blocks a caller until the scan thread reports a result for one named package or aborts it; the
 * result starts at 3 and becomes the reported value, or 6 on abort.
 */
package com.norsavia.internal2;

import com.norsavia.antivirus.ThreatInfo;

class PackageScanResultWaiter implements ScanResultCallback {

    private final String packageName;
    private volatile boolean done;
    private volatile int result = 3;

    PackageScanResultWaiter(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public void onScanResult(ThreatInfo info, int result) {
        // Ignore result for other packages
        if (!info.getPackageName().equals(packageName)) {
            return;
        }

        // result is written before done, and both are volatile, so a thread that sees done also
        // sees the result.
        this.result = result;
        this.done = true;
        synchronized (this) {
            notifyAll();
        }
    }

    @Override
    public void onAborted() {
        done = true;
        result = 6;
        synchronized (this) {
            notifyAll();
        }
    }

    public int awaitResult() {
        synchronized (this) {
            // The loop covers spurious wake-ups and ignored interrupts.
            while (!done) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }
        return result;
    }
}
