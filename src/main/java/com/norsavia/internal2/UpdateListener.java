package com.norsavia.internal2;

/**
 * Receives the states of an index update. State -1 asks whether to cancel: returning true stops
 * the update.
 */
public interface UpdateListener {
    boolean onStateChanged(int state, int subcode, ScanRequest request);
}
