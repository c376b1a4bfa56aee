package com.norsavia.internal2;

import com.dorrarex.components.utils.HashUtils;
import com.norsavia.license.SdkLicenseException;
import com.norsavia.license.SdkLicenseNetworkException;

import java.util.concurrent.TimeUnit;

/**
 * Verifies a license key by sending its hash for activation, making up to three attempts before
 * giving up.
 */
public class LicenseVerifier {

    private String inputText;
    private final static byte[] decodeKey = new byte[]{4, 66, -93, 114, 3, -3};
    private static int baseCode = 127;

    private final static long defaultRetryDelayMs = TimeUnit.SECONDS.toMillis(10);

    public void verifyLicense(String keyText) throws SdkLicenseException {
        // Store the hashed key
        inputText = LicenseUtils.formatUuid(StringUtils.toHex(HashUtils.digestString(keyText, decode(-1, 0, 0).intern())));
        SettingsAccessor accessor = ServiceStateHolder.getInstance();
        accessor.setTextD(inputText);
        accessor.reset();

        // Start checking
        checkWithRetries();
    }

    /**
     * Each attempt builds a new LicenseActivator, so retryAfter restarts at zero and an earlier
     * server delay never carries over.
     */
    private void checkWithRetries() throws SdkLicenseException {
        int i = 0;
        while (i < 3) {
            LicenseActivator activator = new LicenseActivator(inputText);
            if (activator.checkLicense()) {
                SettingsAccessor accessor = ServiceStateHolder.getInstance();
                accessor.setFlagB(true);
                accessor.reset();
                return;
            } else {
                int retryTimeoutSec = activator.getRetryAfter();
                // A positive server delay wins, otherwise 10 s applies: 30 gives 30000 ms, 0 gives
                // 10000 ms.
                long retryTimeoutMs = retryTimeoutSec > 0 ? TimeUnit.SECONDS.toMillis(retryTimeoutSec) : defaultRetryDelayMs;
                try {
                    // The wait also follows the third failure, so a full failure takes at least
                    // three delays.
                    Thread.sleep(retryTimeoutMs);
                } catch (InterruptedException e) {
                    throw new SdkLicenseException();
                }
            }
            i++;
        }
        // Reached only after three false results; exceptions from checkLicense skip the remaining
        // attempts.
        throw new SdkLicenseNetworkException();
    }

    // Decodes an obfuscated string from decodeKey
    private static String decode(int offset, int size, int seed) {
        byte[] data = decodeKey;
        int pos = offset + 4;
        int value = 2 * seed + 77;
        int length = 4 * size + 3;
        byte[] result = new byte[length];
        int count = 0;
        while (true) {
            pos++;
            result[count] = (byte) value;
            if (count == length - 1) {
                return new String(result, 0);
            }
            count++;
            value = value + data[pos] - 12;
        }
    }

}
