package com.norsavia.internal2;

import android.util.Log;

/**
 * Told by the service locator, once it is set up, whether the native side found its persistent
 * storage reset.
 */
public final class StorageManager {
    private static final String TAG = StorageManager.class.getSimpleName();
    private static final StorageManager instance = new StorageManager();

    private StorageManager() {
    }

    public static StorageManager getInstance() {
        return instance;
    }

    public void handleReset(int locatorHandle, boolean reset) {
        if (reset) {
            Log.w(TAG, "persistent storage of locator " + locatorHandle + " has been reset");
        }
    }
}
