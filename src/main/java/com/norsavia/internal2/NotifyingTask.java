/*
 * Runnable base whose completion is reported to one CompletionListener at most once. Subclasses
 * call complete(), which reaches notifyListener; the notified flag blocks any repeat callback. A
 * complete() that runs before a listener is set notifies no one and does not set the flag.
 */
package com.norsavia.internal2;

public abstract class NotifyingTask implements Runnable {

    private volatile CompletionListener listener;
    // set once the listener has been notified
    private volatile boolean notified;

    protected volatile long delayMillis;


    public NotifyingTask(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    protected void complete() {
        notifyListener();
    }

    public Runnable toRunnable() {
        return new TaskRunnable(this);
    }

    public final synchronized void setListener(CompletionListener listener) {
        this.listener = listener;
    }


    @Override
    public void run() {
    }

    /**
     * Synchronized with setListener, so a listener swap cannot interleave between the check and
     * the callback.
     */
    protected final synchronized void notifyListener() {
        if (listener != null && !notified) {
            notified = true;
            listener.onComplete(this);
        }
    }
}
