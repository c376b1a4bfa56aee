package com.norsavia.internal2;

/**
 * Interface for key check callbacks, used to notify the caller.
 */
public interface LicenseCallback {

    /**
     * Returns the result of the key check task.
     *
     * @param m Result object.
     */
    void onResult(LicenseCheckResult m);

    /**
     * Notifies the caller that the activation was cancelled.
     */
    void onCancel();
}
