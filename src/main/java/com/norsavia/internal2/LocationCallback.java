package com.norsavia.internal2;

/**
 * onReady reports that updates were registered. isStopped decides whether the worker parks
 * afterwards.
 */
public interface LocationCallback {
    boolean isStopped();
    void onReady();
}
