package com.norsavia.internal2;

import android.app.ActivityManager;

/**
 * Foreground app identity. className is null when built from a process package name rather than a
 * task.
 */
public class TopAppInfo {
    public final String className;
    public final String packageName;

    TopAppInfo(final ActivityManager.RunningTaskInfo task) {
        // The task must have a non-null topActivity.
        this.packageName = task.topActivity.getPackageName();
        this.className = task.topActivity.getClassName();
    }

    TopAppInfo(final String packageName) {
        this.packageName = packageName;
        this.className = null;
    }
}
