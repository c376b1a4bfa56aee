package com.norsavia.internal2;

import android.app.ActivityManager;

/**
 * Restarts a package from API 8 on, where killBackgroundProcesses replaced restartPackage.
 */
final class ProcessKiller {
    private ProcessKiller() {
    }

    static void restartPackage(ActivityManager am, String packageName) {
        am.killBackgroundProcesses(packageName);
    }
}
