/*
 * Describes one installed package: its name, APK source path, installer package name, a statistics
 * string from SdkUtils, and whether the installer is in either of two fixed name sets.
 * listInstalled builds one entry for each package returned by SdkUtils.getInstalledPackages and
 * drops packages whose lookup fails. fromPackageInfo and fromPackageName build single entries.
 * Every field is final, and the installer check is computed once in the constructor.
 */
package com.norsavia.internal2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.norsavia.shared.SdkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class InstalledPackageInfo {
    private static final String TAG = InstalledPackageInfo.class.getSimpleName();

    private static final byte[] encodedTable = new byte[]{108, 15, -75, 72, -12, 2, 63, -69, 14, 2, 53, -61, -3, -1, -9, 74, -53, -12, 1, -6, 19, -8, -5, 9, -13, 17, -6, 2, -9, -6, -12, 2, 63, -69, 14, 2, 53, -51, -13, 10, -14, 3, 6, 5, 54, -55, 4, -18, -6, 44, -34, -7, 17, -13, -12, 2, 63, -69, 14, 2, 53, -51, -13, 10, -14, 3, 6, 5, 54, -66, -2, 13, -7, -3, 14, -3, -5, -5, -5, -1, 19, -11, 0, 7, -13, -12, 2, 63, -57, -8, 0, 8, -5, 7, 55, -51, -13, 10, -14, 3, 6, 5, 54, -56, 1, 0, 1, 2, 1, -2, -8, -12, 2, 63, -69, 18, -12, -6, -2, 7, 7, 57, -51, -13, 10, -14, 3, 6, 5, 54, -51, -15, 0, 66, -73, 22, -19, 17, -5, -5, 12, -13, 13, -6, 2, -13, -12, 2, 63, -69, 14, 2, 53, -51, -13, 10, -14, 3, 6, 5, 54, -51, -15, 0, 66, -69, 18, -12, -6, -2, 7, 7, 6, -15, 0, -3, -12, 2, 63, -51, -13, 10, -14, 3, 6, 5, 54, -72, 17, -9, 10, -5, -5, 7};
    private static int seed = 227;

    /**
     * Both sets are built through decodeString while the class loads. Static initializers run in
     * textual order, so encodedTable must stay declared above these sets, or it would still be
     * null here.
     */
    private static final Set<String> trustedPackages = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(decodeString(encodedTable[25], 172, encodedTable[82]), decodeString(encodedTable[23], 81, encodedTable[82]))));
    /**
     * isTrustedInstaller treats membership in this set the same as membership in trustedPackages.
     */
    private static final Set<String> watchedPackages = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(decodeString(encodedTable[43], 142, encodedTable[82]), decodeString(encodedTable[23], encodedTable[82], encodedTable[82]), decodeString(-encodedTable[81], 26, encodedTable[82]), decodeString(encodedTable[82], 'k', encodedTable[82]), decodeString(encodedTable[46], 50, encodedTable[82]))));
    private final String packageName;
    private final String sourceDir;
    private final String installer;
    private final String packageStats;
    private final boolean installerTrusted;

    public static List<InstalledPackageInfo> listInstalled(Context context) {
        List<PackageInfo> installedPackages = SdkUtils.getInstalledPackages(context, 0);
        // Sized to the full package list. Entries that fail are skipped, so the result can be
        // shorter.
        List<InstalledPackageInfo> installedPackageInfoList = new ArrayList<>(installedPackages.size());
        for (PackageInfo packageInfo : installedPackages) {
            try {
                // A NameNotFoundException for one package drops only that package, and the rest
                // are still listed.
                installedPackageInfoList.add(fromPackageInfo(context, packageInfo));
            } catch (PackageManager.NameNotFoundException ignore) {
            }
        }
        return installedPackageInfoList;
    }

    public static InstalledPackageInfo fromPackageInfo(Context context, PackageInfo packageInfo) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        String installerPackageName;
        try {
            // An IllegalArgumentException from the installer lookup is converted into
            // NameNotFoundException, so callers handle a single exception type.
            installerPackageName = packageManager.getInstallerPackageName(packageInfo.packageName);
        } catch (IllegalArgumentException illegalArgumentException) {
            throw new PackageManager.NameNotFoundException(packageInfo.packageName);
        }
        // applicationInfo is read without a null check, so the PackageInfo must carry it.
        return new InstalledPackageInfo(packageInfo.packageName, packageInfo.applicationInfo.sourceDir, installerPackageName, SdkUtils.getPackageStringForStatistics(packageInfo));
    }

    static InstalledPackageInfo fromPackageName(Context context, String packageName) throws PackageManager.NameNotFoundException {
        try {
            // Looks the package up with flags 0 and then builds the entry through fromPackageInfo.
            // A missing package surfaces as NameNotFoundException.
            return fromPackageInfo(context, context.getPackageManager().getPackageInfo(packageName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            throw e;
        }
    }

    InstalledPackageInfo(String packageName, String sourceDir, String installer, String packageStats) {
        this.packageName = packageName;
        this.sourceDir = sourceDir;
        // A null installer is stored as an empty string, so getInstaller never returns null and
        // the set lookups always get a non-null key.
        this.installer = installer != null ? installer : "";
        this.packageStats = packageStats;
        // Computed once from the stored installer, after null has been replaced.
        installerTrusted = isTrustedInstaller(this.installer);
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSourceDir() {
        return sourceDir;
    }

    public String getInstaller() {
        return installer;
    }

    public String getPackageStats() {
        return packageStats;
    }

    public boolean isInstallerTrusted() {
        return installerTrusted;
    }

    private static boolean isTrustedInstaller(String installer) {
        // True when the installer name is in either set. Matching is exact and case-sensitive,
        // because HashSet compares with String.equals.
        return trustedPackages.contains(installer) || watchedPackages.contains(installer);
    }

    // Rebuilds an obfuscated string from the deltas stored in encodedTable.
    private static String decodeString(int lengthBase, int offset, int startBase) {
        int current = 4 * startBase + 99;
        int index = offset + 4;
        int length = 36 - lengthBase;
        byte[] bytes = new byte[length];
        int last = length - 1;
        int count = -1;
        while (true) {
            count++;
            bytes[count] = (byte) current;
            if (count == last) {
                // The result is interned here, so the set elements are interned strings.
                return new String(bytes, 0).intern();
            }
            // Each next byte is the previous byte minus the table entry, reading from offset + 4
            // onward.
            current -= encodedTable[index];
            index++;
        }
    }
}
