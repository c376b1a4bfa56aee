/*
 * Reports one installed package to the statistics plugin while holding a wake lock for the whole
 * call. perform builds a one-entry list from the PackageInfo given at construction and returns the
 * result of KfpStatisticPluginImpl.reportApplicationsInfo. It returns false when the package
 * lookup throws NameNotFoundException. The wake-lock tag is rebuilt by decode from scrambledTable.
 */
package com.norsavia.internal2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import com.norsavia.plugins.impl.KfpStatisticPluginImpl;

import java.util.ArrayList;
import java.util.List;

final class PackageCheckTask extends StatisticsTask {
    private static final byte[] scrambledTable = new byte[]{
            44, 47, -126, -90, -13, 1, 62, -62, 9, -22,
            2, 14, -8, 60, -62, 4, -11, -4, -2, 18,
            -20, 20, -21, 13, -10, 9, -2, -14, 18, -22,
            18, -7
    };

    private static int ORIGINAL_KEY = 117;

    final Context context;
    final PackageInfo packageInfo;
    final KfpStatisticPluginImpl plugin;

    PackageCheckTask(String tag, String name, Context context, PackageInfo info, KfpStatisticPluginImpl plugin) {
        super(tag, name);
        this.context = context;
        this.packageInfo = info;
        this.plugin = plugin;
    }

    @Override
    public boolean perform() {
        // start and key both derive from entry 5, so changing that entry shifts the start index,
        // the length and the first value that decode uses for the tag.
        final int start = -scrambledTable[5];
        final int key = start + 1;
        final String wakeLockTag = decode(start, key, key).intern();
        final PowerManager.WakeLock lock = DeviceIdUtils.acquireWakeLock(context, wakeLockTag);

        try {
            List<InstalledPackageInfo> installedPackageInfos = new ArrayList<>();
            installedPackageInfos.add(InstalledPackageInfo.fromPackageInfo(context, packageInfo));

            return plugin.reportApplicationsInfo(installedPackageInfos);
        } catch (PackageManager.NameNotFoundException e) {
            // Only NameNotFoundException from building the entry is mapped to false; other
            // exceptions propagate after the lock is released.
            return false;
        } finally {
            // Released in finally, so the lock is dropped on success, on the caught exception and
            // on any other throw.
            DeviceIdUtils.releaseWakeLock(lock);
        }
    }

    // Builds the string from a start value, stepping through the table differences.
    private static String decode(int indexKey, int lengthKey, int valueKey) {
        // With lengthKey 0 the length is 29. The index starts at indexKey+4 and is incremented
        // before each write. Each step subtracts the next entry plus 1, so an entry d moves the
        // next char by -(d+1).
        final int length = 29 - 4 * lengthKey;
        int index = indexKey + 4;
        int current = 99 - 3 * valueKey;
        final byte[] out = new byte[length];
        final int last = length - 1;
        int pos = 0;
        while (true) {
            index++;
            out[pos] = (byte) current;
            if (pos == last) {
                return new String(out, 0);
            }
            pos++;
            current = current - scrambledTable[index] - 1;
        }
    }
}
