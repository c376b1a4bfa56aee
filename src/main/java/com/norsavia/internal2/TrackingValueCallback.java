package com.norsavia.internal2;

/**
 * Forwards progress to the delegate and remembers the last value.
 */
public class TrackingValueCallback implements ProgressListener {
    private final ProgressListener delegate;
    private int lastValue = 0;

    public TrackingValueCallback(ProgressListener delegate) {
        this.delegate = delegate;
    }

    public int getLastValue() {
        return lastValue;
    }

    @Override
    public void onProgress(int value) {
        lastValue = value;
        delegate.onProgress(value);
    }

    @Override
    public void onComplete() {
        // Reset before forwarding, so getLastValue is 0 both before any progress and after
        // completion.
        lastValue = 0;
        delegate.onComplete();
    }
}
