package com.norsavia.internal2;

/**
 * A licence task that LicenseManager runs on its licence thread; its results go to the callback.
 */
public abstract class BaseTask {
    protected LicenseCallback callback;

    public abstract void execute();

    /**
     * Hands the task to the manager that runs it: the manager receives its results.
     */
    void attach(LicenseManager manager) {
        this.callback = manager;
    }
}
