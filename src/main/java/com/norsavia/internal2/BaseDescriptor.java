/*
 * Implements DeviceInfo as a fixed description of one base. It keeps the name, format version and
 * product version given to the constructor, plus two files under NorsaVia.getPathToBases().
 * Several getters return something other than their names suggest: they forward to licence, region
 * and service-state singletons or to ThreatDatabaseInfo, or return fixed decoded strings.
 * getAndroidId chooses an architecture string from the ABI passed in or, when none was passed,
 * from Build.CPU_ABI. All literal text comes from decodeString over ENCODED.
 */
package com.norsavia.internal2;

import android.os.Build;
import android.util.Log;

import com.norsavia.NorsaVia;
import com.norsavia.shared.Architecture.ARCH_ABI;

import java.io.File;
import java.util.Locale;

public final class BaseDescriptor implements DeviceInfo {

    private static final byte[] ENCODED = {13, 13, 35, -79, -50, 4, 4, 11, 0, -4, -2, 56, -75, 10, 0, -26, 2, -4, -2, -9, 8, 77, -66, -18, 14, -6, -2, -12, 14, 1, -18, -2, 2, 12, 53, -6, 1, -9, 5, -1, -7, 14, -8, 42, -21, 5, -4, 0, 1, -3, 1, -7, -3, 2, -29, -8, -4, 19, -19, 2, -6, 18, -10, 5, -21, 5, 68, -55, 2, -20, 1, 5, -4, 0, 1, -3, 1, -7, -3, 2, 9, -22, 2, 14, -8, -26, -6, -3, 4, -1, 0, -4, -3, 14, 0, 67, -81, -3, 2, 11, -3, -15, -1, 3, -4, 81, -66, -18, 14, -6, -2, -12, 14, 1, -18, -2, 2, 12, 42, 25, 6, 9, -2, -2, -4, -6, 8, 0, -3, 1, -46, 9, -15, 2, 5, 4};
    private static int seed = 206;
    private final String baseName;
    private final File primaryFile;
    private final File secondaryFile;
    private final int formatVersion;
    private final String productVersion;
    /**
     * Null when the three-argument constructor was used; getAndroidId then falls back to
     * Build.CPU_ABI.
     */
    private final ARCH_ABI abi;

    public BaseDescriptor(String baseName, int formatVersion, String productVersion) {
        this(baseName, formatVersion, productVersion, null);
    }

    public BaseDescriptor(String baseName, int formatVersion, String productVersion, ARCH_ABI abi) {
        this.baseName = baseName;
        // Both paths are resolved under NorsaVia.getPathToBases() once, at construction. A later
        // change to that path is not seen.
        this.primaryFile = new File(NorsaVia.getPathToBases(), decodeString(-ENCODED[15], 71, ENCODED[16]));
        this.secondaryFile = new File(NorsaVia.getPathToBases(), decodeString(-ENCODED[81], 71, ENCODED[34]));
        this.formatVersion = formatVersion;
        this.productVersion = productVersion;
        this.abi = abi;
    }

    @Override
    public String getOsVersion() {
        return productVersion;
    }

    @Override
    public File getDataDir() {
        return primaryFile;
    }

    @Override
    public File getCacheDir() {
        return secondaryFile;
    }

    @Override
    public int getSdkLevel() {
        return formatVersion;
    }

    @Override
    public int getScreenDensity() {
        // Returns the licence count from LicenseUtils, not a density.
        return LicenseUtils.getLicenseCount();
    }

    @Override
    public String getLocale() {
        // Returns the licence holder's id string, not a locale.
        return LicenseHolder.getEncodedStrings();
    }

    @Override
    public String getCountry() {
        return RegionProvider.getInstance().getCountry();
    }

    @Override
    public short getBatteryLevel() {
        // Returns ServiceStateHolder's getShortA() value, not a battery reading.
        return ServiceStateHolder.getInstance().getShortA();
    }

    @Override
    public String getTimeZone() {
        // Takes one decoded template and replaces a decoded marker in it with the current
        // max-device count, placed between two copies of a third decoded string. The count is read
        // on every call, so the result follows licence changes.
        int maxDevices = LicenseManager2.getInstance().getMaxDevices();
        return decodeString(-ENCODED[15], ENCODED[120], ENCODED[95]).replace(decodeString(33, ENCODED[8], ENCODED[8] | 124), (decodeString(ENCODED[2], ENCODED[8], ENCODED[8] | 30) + String.valueOf(maxDevices)) + decodeString(ENCODED[2], ENCODED[8], ENCODED[8] | 30));
    }

    @Override
    public String getDeviceId() {
        return baseName;
    }

    @Override
    public String getSerial() {
        // Falls back to a fixed decoded string when DeviceIdUtils gives no serial, so this never
        // returns null.
        String path = DeviceIdUtils.getSerialNumber();
        if (path == null) {
            path = decodeString(ENCODED[61], -ENCODED[54], ((-ENCODED[54]) + 4));
        }
        return path;
    }

    @Override
    public String getMacAddress() {
        return decodeString(27, 71, 116);
    }

    @Override
    public String getAndroidId() {
        // An ABI passed to the constructor takes priority. Arm and Armv7 share one string and X86
        // gets another. Any other value throws a RuntimeException whose message ends with
        // abi.getStringValue().
        if (abi != null) {
            if (abi == ARCH_ABI.Arm || abi == ARCH_ABI.Armv7) {
                return decodeString(33, ENCODED[57], ENCODED[8]);
            } else if (abi == ARCH_ABI.X86) {
                return decodeString(32, 0x20 | 0x1b, 30);
            } else {
                throw new RuntimeException(decodeString(ENCODED[8], (ENCODED[8] | 39), ENCODED[105]) + abi.getStringValue());
            }
        }

        // From here on this local shadows the abi field, so the checks below look only at
        // Build.CPU_ABI.
        String abi = Build.CPU_ABI;

        // The checks run in order and the first match wins. Two of the needles are lower-cased
        // with Locale.ENGLISH before contains, while the returned string is the decoded constant
        // as is.
        if (abi.contains(decodeString(33, ENCODED[57], ENCODED[8]).toLowerCase(Locale.ENGLISH))) {
            return decodeString(33, ENCODED[57], ENCODED[8]);
        } else if (abi.contains(decodeString(ENCODED[2] - 1, ENCODED[13], -ENCODED[22]))) {
            return decodeString(32, 0x20 | 0x1b, 30);
        } else if (abi.contains(decodeString(32, 32 - 1, -ENCODED[4]).toLowerCase(Locale.ENGLISH))) {
            return decodeString(32, 32 - 1, -ENCODED[4]);
        }

        // When no needle matches, the code logs an error and returns null, so callers must handle
        // a null architecture.
        Log.e(decodeString(30, -ENCODED[54], (seed & 0x17d)), decodeString(16, 39, ENCODED[7]));
        return null;
    }

    @Override
    public String getWifiName() {
        return decodeString(-ENCODED[54], ENCODED[57], 126);
    }

    @Override
    public String getModel() {
        // Returns the decimal text of ThreatDatabaseInfo.computeChecksum(), not a model name.
        return Long.toString(ThreatDatabaseInfo.computeChecksum());
    }

    // Decodes an obfuscated string from ENCODED and interns it.
    private static String decodeString(int offset, int length, int salt) {
        // The output has 36 - offset bytes, so getMacAddress's offset 27 gives 9 bytes. The first
        // byte is length + 46, and each next one is previous - ENCODED[index] - 1. index starts at
        // salt + 4 and moves one per byte. Callers often pass table entries as arguments, so
        // editing ENCODED can also change which string is produced.
        int pos = 0;
        byte[] bytes = ENCODED;
        int size = 36 - offset;
        int index = salt + 4;
        int value = length + 46;
        byte[] buffer = new byte[size];
        size--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (bytes == null) {
            previous = value;
            delta = index;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                buffer[pos] = (byte) value;
                if (pos == size) {
                    return new String(buffer, 0).intern();
                }
                pos++;
                previous = value;
                delta = bytes[index];
                emit = false;
                continue;
            }
            value = previous + -delta - 1;
            index++;
            emit = true;
        }
    }
}
