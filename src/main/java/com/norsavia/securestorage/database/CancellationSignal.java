package com.norsavia.securestorage.database;

/**
 * Cancels an operation in progress.
 */
public final class CancellationSignal {
    private volatile boolean canceled;

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
