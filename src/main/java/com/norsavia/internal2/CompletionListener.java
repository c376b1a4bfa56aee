package com.norsavia.internal2;

/**
 * Told when a {@link NotifyingTask} has done its work.
 */
public interface CompletionListener {
    void onComplete(NotifyingTask task);
}
