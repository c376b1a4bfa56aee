package com.norsavia.internal2;

import android.content.Intent;

import com.norsavia.shared.SdkUtils;

/**
 * Once the package is gone (or the uninstall protection time is over), brings the home screen
 * back in front of the uninstall screen.
 */
final class HomeLauncher implements Runnable {
    private final AntivirusImpl antivirus;
    private final String packageName;

    HomeLauncher(AntivirusImpl antivirus, String packageName) {
        this.antivirus = antivirus;
        this.packageName = packageName;
    }

    @Override
    public void run() {
        long end = System.currentTimeMillis() + antivirus.uninstallAppProtectionTime;
        while (SdkUtils.isPackageExisted(antivirus.context, packageName) && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
        }
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        antivirus.context.startActivity(home);
    }
}
