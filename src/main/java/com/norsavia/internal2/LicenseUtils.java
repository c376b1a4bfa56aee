/*
 * Supplies licensing parameters to the rest of the package from three sources: names built by
 * decodeString from the shared byte table and placed under the SDK bases directory, device and
 * product values from the service locator's system settings, and limits, scheme and timing values
 * from the LicenseManager2 singleton. formatUuid reshapes a device identifier into dashed UUID
 * layout. No value is cached, so each call reads its source again.
 */
package com.norsavia.internal2;

import com.norsavia.NorsaVia;
import com.norsavia.license.LicensingScheme;
import com.evvania.ksn.locator.ServiceLocator;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.TimeUnit;

/**
 * Helper methods for retrieving licensing-related parameters.
 */
public final class LicenseUtils {

    /**
     * Every decodeString call reads its own run of entries from this table, so editing one entry
     * changes every name whose run covers it.
     */
    private static final byte[] encodedTable = {103,96,66,74,-2,-13,-2,11,3,-3,6,2,-19,15,55,-53,-15,-2,-12,0,4,-3,16,2,51,-60,-1,-8,-28,-6,3,15,-2,69,-83,-1,2,9,-5,7,71,-73,-10,83,-76,-3,1,7,2,-13,82,-84,12,3,-9,78,-71,-14,12,5,68,-76,7,-9,7,-13,12,71,6,-3,1,2,-2,2,-6,-2,3,11,6,-8,6,-15,70,-54,3,-19};

    private static int seedValue = 201;

    /**
     * Primary base file.
     */
    public static BaseDatabase getBaseFile() throws FileNotFoundException {
        return new BaseDatabaseFile(new File(NorsaVia.getPathToBases(), decodeString(47, encodedTable[19], encodedTable[59])));
    }

    /**
     * Secondary base file.
     */
    public static BaseDatabase getSecondaryBaseFile() {
        return new BaseDatabaseFile(new File(NorsaVia.getPathToBases(), decodeString(encodedTable[24] + 1, -encodedTable[57], encodedTable[46])));
    }

    /**
     * Key characters.
     */
    public static char[] getKeyChars() {
        // A new array is built on each call, so a caller may overwrite it without affecting later
        // calls.
        return new char[]{'p', 'l', 'a', 'c', 'e', 'h', 'o', 'l', 'd', 'e', 'r'};
    }

    /**
     * Device UUID.
     */
    public static String getDeviceUuid() {
        return ServiceLocator.getInstance().getSystemSettings().getUUID();
    }

    /**
     * Product version.
     */
    public static String getProductVersion2() {
        return ServiceLocator.getInstance().getSystemSettings().getProductVersion();
    }

    public static int getLicenseCount() {
        return LicenseManager2.getInstance().getMaxUsers();
    }

    public static int getLicenseStateCode() {
        return LicenseManager2.getInstance().getSeatCount();
    }

    public static String getServerUrl() {
        return LicenseManager2.getInstance().getProductName();
    }

    /**
     * Validity period (hours).
     */
    public static long getValidityHours() {
        // Returns getGraceDays unchanged; LicenseManager.rescheduleAlarm converts this number with
        // TimeUnit.HOURS when it schedules the next check.
        return LicenseManager2.getInstance().getGraceDays();
    }

    public static String getLicenseMessage() {
        return LicenseManager2.getInstance().getCustomerId();
    }

    /**
     * Licensing scheme of the current license.
     */
    public static LicensingScheme getLicensingScheme() {
        return LicenseManager2.getInstance().getLicensingScheme();
    }

    /**
     * Timeout converted from hours to milliseconds.
     */
    public static long getExpireTimeoutMillis() {
        // A timeout of 2 gives 7,200,000 ms; LicenseManager.isLicenseExpired adds this to a stored
        // timestamp under the PerUser scheme.
        return TimeUnit.HOURS.toMillis(LicenseManager2.getInstance().getTimeout());
    }

    /**
     * Decoded name up to and including its last dot, followed by the license setting.
     */
    public static String getLicenseFileName() {
        String licenseFileName = decodeString(encodedTable[19], encodedTable[19] | 0x40, encodedTable[19]);
        // Keeps the text through the last dot. With no dot, lastIndexOf gives -1, the prefix is
        // empty, and only the getMaxDevices number remains.
        licenseFileName = licenseFileName.substring(0, licenseFileName.lastIndexOf('.') + 1);
        return licenseFileName + LicenseManager2.getInstance().getMaxDevices();
    }

    public static String getBasesFilePath() {
        return NorsaVia.getPathToBases().getAbsolutePath()
                + File.separatorChar
                + decodeString(seedValue & 0x170, -encodedTable[41], encodedTable[19]);
    }

    public static String getTicketPath() {
        return ServiceLocator.getInstance().getSystemSettings().getTicketFilePath();
    }

    public static String getFormattedPcid() {
        final String pcid = ServiceLocator.getInstance().getSystemSettings().getPCID();
        return formatUuid(pcid);
    }

    /**
     * Left-pads the value with zeros to 32 characters and inserts dashes in UUID layout.
     */
    public static String formatUuid(final String pcid) {
        final int uuidLength = 32;
        final char prefix = '-';
        // For a 29-character value this is 3 zeros. A null value fails here with
        // NullPointerException, and a value over 32 characters is rejected by the next check.
        final int streamToBytes = uuidLength - pcid.length();

        if (streamToBytes < 0) {
            throw new IllegalArgumentException(decodeString(0x1f, 0x78 & 0x1f, (0x78 & 0x1f) | 0x07));
        }

        final StringBuilder builder = new StringBuilder(36);
        for (int i = 0; i < streamToBytes; i++) {
            builder.append('0');
        }

        builder.append(pcid);
        // With padding done, inserts at 8, 13, 18 and 23 (each index counting the dashes already
        // added) give 8-4-4-4-12 groups and 36 characters, which matches the builder's capacity.
        builder.insert(8, prefix);
        builder.insert(13, prefix);
        builder.insert(18, prefix);
        builder.insert(23, prefix);

        return builder.toString();
    }

    /**
     * Produces length + 10 bytes. The first byte is value + 52 cast to a byte, and each later byte
     * is the previous one minus the next table entry, starting at index + 4, so entries index + 4
     * through index + length + 12 must exist. Bytes become chars with a zero high byte, and the
     * string is interned.
     */
    private static String decodeString(int value, int index, int length) {
        byte[] table = encodedTable;
        int position = -1;
        value += 52;
        length += 10;
        index += 4;
        byte[] out = new byte[length];
        length--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (table == null) {
            previous = value;
            delta = index;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                position++;
                out[position] = (byte) value;
                if (position == length) {
                    return new String(out, 0).intern();
                }
                previous = value;
                delta = table[index];
                emit = false;
                continue;
            }
            value = previous - delta;
            index++;
            emit = true;
        }
    }
}
