/*
 * Executes one license task on its own thread, passes cancellation and results to an optional
 * callback, and keeps the last result for callers that join the thread.
 */
package com.norsavia.internal2;

/**
 * Runs a single license task on its own thread.
 */
final class LicenseThread extends Thread {

    final LicenseManager manager;
    private final BaseTask task;
    private final LicenseCallback callback;
    LicenseCheckResult result;

    LicenseThread(LicenseManager manager, BaseTask task, LicenseCallback callback) {
        this.manager = manager;
        this.task = task;
        this.callback = callback;
    }

    void notifyCancelled() {
        if (callback != null) callback.onCancel();
    }

    void notifyResult(LicenseCheckResult m) {
        result = m;
        if (callback != null) callback.onResult(m);
    }

    @Override
    public void run() {
        try {
            task.execute();
        } catch (final Exception ignored) {
        }

        // This line runs even when the task threw, so the manager stops routing results to this
        // finished thread.
        manager.licenseThread = null;
    }
}
