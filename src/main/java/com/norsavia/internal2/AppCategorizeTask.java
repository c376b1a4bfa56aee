package com.norsavia.internal2;

import android.content.pm.ApplicationInfo;

import com.norsavia.appcontrol.impl.AppControlImpl;

/**
 * Categorizes every installed application, so that the controller's category checks find them
 * known.
 */
public class AppCategorizeTask implements Runnable {
    private final AppControlImpl control;

    public AppCategorizeTask(AppControlImpl control) {
        this.control = control;
    }

    @Override
    public void run() {
        for (ApplicationInfo info : AppControlImpl.getContext(control).getPackageManager().getInstalledApplications(0)) {
            AppControlImpl.categorize(info.packageName);
        }
    }
}
