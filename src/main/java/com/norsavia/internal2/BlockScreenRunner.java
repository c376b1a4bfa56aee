package com.norsavia.internal2;

import android.app.Activity;
import android.content.Intent;

import com.norsavia.antivirus.AppUninstallingHandler;
import com.norsavia.shared.SdkUtils;
import com.norsavia.shared.cellmon.FakeActivity;

/**
 * Keeps the threat blocked while it is being removed: for at most the uninstall protection time,
 * and unless the host disabled blocking, its background processes are killed until the package
 * is gone. A device admin is uninstalled once it is deactivated; when the admin screen could not
 * be opened, the uninstall check starts instead. At the end the unblock dialog is hidden.
 */
final class BlockScreenRunner implements Runnable {
    private final AntivirusImpl antivirus;
    private final boolean adminScreenFailed;
    private final String packageName;
    private final boolean isDeviceAdmin;
    private final Activity activity;
    private final AppUninstallingHandler handler;

    BlockScreenRunner(AntivirusImpl antivirus, boolean adminScreenFailed, String packageName, boolean isDeviceAdmin,
                      Activity activity, AppUninstallingHandler handler) {
        this.antivirus = antivirus;
        this.adminScreenFailed = adminScreenFailed;
        this.packageName = packageName;
        this.isDeviceAdmin = isDeviceAdmin;
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public void run() {
        if (adminScreenFailed) {
            antivirus.context.startActivity(FakeActivity.createCheckIntent(antivirus.context, packageName));
        }
        boolean uninstallStarted = !isDeviceAdmin || adminScreenFailed;
        long end = System.currentTimeMillis() + antivirus.uninstallAppProtectionTime;
        while (System.currentTimeMillis() < end && SdkUtils.isPackageExisted(antivirus.context, packageName)
                && (handler == null || !handler.isBlockDisabled())) {
            if (!uninstallStarted && DeviceAdminHelper.findActiveAdmin(antivirus.context, packageName) == null) {
                Intent intent = AntivirusImpl.createUninstallIntent(packageName);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                antivirus.context.startActivity(intent);
                uninstallStarted = true;
            }
            antivirus.killBackgroundProcess(packageName);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                break;
            }
        }
        if (handler != null) {
            antivirus.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handler.hideUnblockDialog();
                    antivirus.handlerPosted = false;
                }
            });
        }
    }
}
