/*
 * Starts the engine on whichever thread runs this task. It packs license capabilities into a bit
 * mask and reads the app's version name. It passes app, device, build and locale details through
 * invokePassHealthcareParams, then calls invokeStartEngine with paths, the license mask, settings
 * values and the manifest entries. The parameters are passed before the start call. A failed start
 * ends in a RuntimeException thrown out of run.
 */
package com.norsavia.internal2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.norsavia.antivirus.impl.EngineStarter;
import com.evvania.ksn.locator.ServiceLocator;
import com.evvania.ksn.locator.SystemSettings;

public class EngineStarterTask implements Runnable {
    /**
     * The engine handle, flags, work directory and product id are fixed at construction and passed
     * unchanged to the EngineStarter calls.
     */
    final EngineStarter starter;
    final int engineFlags;
    final String workDir;
    final String productId;

    public EngineStarterTask(EngineStarter engineStarter, String workDir, String productId, int engineFlags) {
        starter = engineStarter;
        this.workDir = workDir;
        this.productId = productId;
        this.engineFlags = engineFlags;
    }

    @Override
    public void run() {
        SettingsAccessor settingsAccessorImpl = ServiceStateHolder.getInstance();
        LicenseManager2 licenseManager2 = LicenseManager2.getInstance();
        SystemSettings systemSettings = ServiceLocator.getInstance().getSystemSettings();
        // License bit mask: 1 trial allowed, 2 device bound, 4 update allowed, 16 demo, 32 network
        // allowed. Bit 8 is never set here. For example, trial plus update gives 1 | 4 = 5.
        int i = 0;
        if (licenseManager2.isTrialAllowed()) {
           // Plain assignment is enough here because i is still 0; every later flag is ORed in.
           i = 1;
        }
        if (licenseManager2.isNetworkAllowed()) {
            i |= 32;
        }
        if (licenseManager2.isDeviceBound()) {
            i |= 2;
        }
        if (licenseManager2.isUpdateAllowed()) {
            i |= 4;
        }
        if (licenseManager2.isDemo()) {
            i |= 16;
        }
        int licenseFlag = i;
        Context context = SdkCore.getInstance().getContext();
        // Stays null if the package lookup throws NameNotFoundException, and that null is then
        // passed on as the version name.
        String versionName = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            versionName = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException unused) {
        }
        // The build fields, the current locale string and the work directory are forwarded
        // together with getTextC and getTextD from the shared settings holder.
        EngineStarter.invokePassHealthcareParams(starter, versionName, settingsAccessorImpl.getTextC(), settingsAccessorImpl.getTextD(), Build.FINGERPRINT, Build.ID, Build.MANUFACTURER, Build.MODEL, Build.PRODUCT, Build.TYPE, Build.VERSION.CODENAME, Build.VERSION.INCREMENTAL, Build.VERSION.RELEASE, context.getResources().getConfiguration().locale.toString(), workDir);
        // A non-zero result from invokeStartEngine means failure. signalStarted still runs before the
        // exception, so it is signalled on failure too.
        if (EngineStarter.invokeStartEngine(starter, productId, Build.VERSION.RELEASE, systemSettings.getDataDir(), context.getApplicationContext().getApplicationInfo().sourceDir, licenseFlag, settingsAccessorImpl.getLongI(), LicenseManager2.getInstance().getTrialDays(), EngineStarter.getManifestEntries(context), engineFlags, licenseManager2.isAutoRenew(), licenseManager2.isOfflineAllowed(), licenseManager2.isOemLicense(), decodeString(encodedTable[13], encodedTable[5], encodedTable[5]).intern(), Environment.getExternalStorageDirectory().getAbsolutePath(), ProductInfo.getName()) != 0) {
            EngineStarter.notifyEngineStarted(starter);
            // The RuntimeException propagates out of run to whatever executes this task.
            throw new RuntimeException(decodeString(encodedTable[5], encodedTable[13], encodedTable[13]).intern());
        }
    }

    private static final byte[] encodedTable = new byte[]{4, 66, -93, 114, 13, 0, -3, 3, -82, 73, 5, -78, 83, 1, -19, 17, 2, -11, 5, -7, -71, 78, -13, 19, -11, 13, -17, -69, 69, 9, -7, 2, 5, -9, -48, 1, 20, 30, 0, 2, 4, -2, 6, -10};
    private static int seed = 6;

    // Rebuilds an obfuscated string from the deltas stored in encodedTable.
    private static String decodeString(int lengthBase, int indexBase, int startBase) {
        int length = 31 - 20 * lengthBase;
        int current = 4 * startBase + 97;
        int index = 34 - 30 * indexBase;
        byte[] bytes = new byte[length];
        // The loop stores a byte and stops after writing position length - 1, so exactly length
        // bytes are filled.
        int last = length - 1;
        int count = 0;
        while (true) {
            bytes[count] = (byte) current;
            if (count == last) {
                // The String(byte[], int) constructor maps each byte to a char whose high byte is
                // 0, so no charset is involved.
                return new String(bytes, 0);
            }
            count++;
            // Each next byte is the previous byte plus the next table entry, reading from index 34
            // - 30 * indexBase onward.
            current += encodedTable[index++];
        }
    }
}
