/*
 * Collects device build details and a root check result into a FirmwareStatistic and sends it, but
 * only after the antivirus instance reports that it is initialized. startDelayedReport starts a
 * DelayedReportThread when the license includes support. That thread calls sendFirmwareStatistics
 * and uses its true result to record that a send happened.
 */
package com.norsavia.internal2;

import android.os.Build;

import com.dorrarex.components.statistics.firmware.FirmwareStatistic;
import com.dorrarex.components.statistics.firmware.FirmwareStatisticsSender;
import com.norsavia.antivirus.AntivirusInstance;
import com.norsavia.license.SdkLicenseViolationException;
import com.norsavia.rootdetector.RootDetector;
import com.evvania.ksn.locator.ServiceLocator;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;

public final class FirmwareReporter {
    static final String TAG = FirmwareReporter.class.getSimpleName();
    /**
     * Pause between initialization checks. Six pauses make up at most about 60 seconds of waiting.
     */
    private static final long retryDelayMs = TimeUnit.SECONDS.toMillis(10L);

    private FirmwareReporter() {
    }

    public static void startDelayedReport() {
        if (LicenseManager2.getInstance().isSupportIncluded()) {
            new DelayedReportThread().start();
        }
    }

    static boolean sendFirmwareStatistics() {
        // Returns false without sending when initialization does not complete within the wait.
        if (!waitForInitialization()) {
            return false;
        }
        boolean isRooted = false;
        // A license violation during the root check is ignored, and isRooted stays false.
        try {
            isRooted = RootDetector.getInstance().checkRoot();
        } catch (SdkLicenseViolationException unused) {
        }
        // True only means send was called. Delivery is not checked here.
        FirmwareStatisticsSender.send(buildStatistic(isRooted), ServiceLocator.getInstance().getHandle());
        return true;
    }

    private static boolean waitForInitialization() {
        if (AntivirusInstance.getInstance().isInitialized()) {
            return true;
        }
        // Up to six 10-second sleeps, with a check after each one. An interrupt stops the waiting
        // early and falls through to the final check.
        for (int retries = 0; retries < 6; retries++) {
            try {
                Thread.sleep(retryDelayMs);
            } catch (InterruptedException unused) {
                break;
            }
            if (AntivirusInstance.getInstance().isInitialized()) {
                return true;
            }
        }
        // This final check covers both the interrupted case and the case where all six retries ran
        // out.
        return AntivirusInstance.getInstance().isInitialized();
    }

    private static FirmwareStatistic buildStatistic(boolean isRooted) {
        FirmwareStatistic firmwareStatistic = new FirmwareStatistic();
        firmwareStatistic.mIsRooted = isRooted;
        // Every field uses the same charset name from decodeString. If that charset is
        // unsupported, the exception skips all remaining fields and leaves them unset, while
        // mIsRooted is already filled.
        try {
            firmwareStatistic.mDeviceName = Build.DEVICE.getBytes(decodeString(0, 0, 0).intern());
            firmwareStatistic.mDisplay = Build.DISPLAY.getBytes(decodeString(0, 0, 0).intern());
            firmwareStatistic.mFingerprint = Build.FINGERPRINT.getBytes(decodeString(0, 0, 0).intern());
            firmwareStatistic.mId = Build.ID.getBytes(decodeString(0, 0, 0).intern());
            firmwareStatistic.mManufacturer = Build.MANUFACTURER.getBytes(decodeString(0, 0, 0).intern());
            firmwareStatistic.mModel = Build.MODEL.getBytes(decodeString(0, 0, 0).intern());
            firmwareStatistic.mProduct = Build.PRODUCT.getBytes(decodeString(0, 0, 0).intern());
            firmwareStatistic.mType = Build.TYPE.getBytes(decodeString(0, 0, 0).intern());
            firmwareStatistic.mCodename = Build.VERSION.CODENAME.getBytes(decodeString(0, 0, 0).intern());
            firmwareStatistic.mIncremental = Build.VERSION.INCREMENTAL.getBytes(decodeString(0, 0, 0).intern());
            firmwareStatistic.mRelease = Build.VERSION.RELEASE.getBytes(decodeString(0, 0, 0).intern());
        } catch (UnsupportedEncodingException unused) {
        }
        return firmwareStatistic;
    }

    private static final byte[] encodedTable = new byte[]{14, 76, 39, 82, -6, 7, 18, -18};
    private static int seed = 229;

    // Rebuilds an obfuscated string from the deltas stored in encodedTable.
    private static String decodeString(int startBase, int lengthBase, int indexBase) {
        int current = 85 - 4 * startBase;
        int index = 3 - 2 * indexBase;
        int length = 2 * lengthBase + 5;
        byte[] bytes = new byte[length];
        int last = length - 1;
        int count = -1;
        while (true) {
            count++;
            bytes[count] = (byte) current;
            if (count == last) {
                return new String(bytes, 0);
            }
            index++;
            // Each next byte is the previous byte minus the next table entry minus 7, reading from
            // index 4 - 2 * indexBase onward.
            current = current - encodedTable[index] - 7;
        }
    }
}
