package com.norsavia.internal2;

import android.content.ComponentName;

import com.norsavia.shared.cellmon.FakeActivity;

/**
 * After the device-admin screen was opened, waits (at most the uninstall protection time) until
 * the admin is deactivated, then starts the uninstall check for the package.
 */
final class ActivityLaunchWaiter implements Runnable {
    private final AntivirusImpl antivirus;
    private final ComponentName admin;
    private final String packageName;

    ActivityLaunchWaiter(AntivirusImpl antivirus, ComponentName admin, String packageName) {
        this.antivirus = antivirus;
        this.admin = admin;
        this.packageName = packageName;
    }

    @Override
    public void run() {
        long end = System.currentTimeMillis() + antivirus.uninstallAppProtectionTime;
        while (DeviceAdminHelper.findActiveAdmin(antivirus.context, packageName) != null) {
            if (System.currentTimeMillis() >= end) {
                return;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
        }
        antivirus.context.startActivity(FakeActivity.createCheckIntent(antivirus.context, packageName));
    }
}
