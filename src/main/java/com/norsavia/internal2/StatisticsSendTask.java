/*
 * Reports every installed package, as listed by InstalledPackageInfo.listInstalled, to the
 * statistics plugin while holding a wake lock. On success it sets flag F and calls reset on the
 * shared SettingsAccessor; StatisticsScheduler checks that flag to skip later scheduling. On
 * failure the state is left untouched. The wake-lock tag comes from decode over this file's own
 * table.
 */
package com.norsavia.internal2;

import android.content.Context;
import android.os.PowerManager;

import com.norsavia.plugins.impl.KfpStatisticPluginImpl;

final class StatisticsSendTask extends StatisticsTask {
    private static final byte[] scrambledTable = new byte[]{
            0, -85, 32, 36, -13, 1, 62, -62, 9, -22,
            2, 14, -8, 60, -62, 4, -11, -4, -2, 18,
            -20, 20, -21, 13, -10, 9, -2, -14, 18, -22,
            18, -7
    };

    private static int ORIGINAL_KEY = 228;

    final Context context;
    final KfpStatisticPluginImpl plugin;
    final SettingsAccessor state;

    StatisticsSendTask(String tag, String name, Context context, KfpStatisticPluginImpl plugin, SettingsAccessor state) {
        super(tag, name);
        this.context = context;
        this.plugin = plugin;
        this.state = state;
    }

    @Override
    public boolean perform() {
        final byte b = scrambledTable[0];
        // A single entry supplies all three decode keys.
        final String wakeLockTag = decode(b, b, b).intern();
        final PowerManager.WakeLock lock = DeviceIdUtils.acquireWakeLock(context, wakeLockTag);
        try {
            final boolean result = plugin.reportApplicationsInfo(InstalledPackageInfo.listInstalled(context));
            if (result) {
                // The state is changed only when the plugin reports success, and the flag is set
                // before reset is called.
                state.setFlagF(true);
                state.reset();
            }
            return result;
        } finally {
            // Released in finally, so the lock is dropped even when listing or reporting throws.
            DeviceIdUtils.releaseWakeLock(lock);
        }
    }

    // Builds the string from a start value, stepping through the table differences.
    private static String decode(int indexKey, int valueKey, int lengthKey) {
        // Worked numbers: indexKey 0 starts at entry 4, and lengthKey 0 gives 29 chars. Those 29
        // chars read entries 4 through 31, the last entry of the 32-byte table, so a longer length
        // would index past it.
        int index = 2 * indexKey + 4;
        int current = 99 - 2 * valueKey;
        final int length = 2 * lengthKey + 29;
        final byte[] out = new byte[length];
        int pos = 0;
        while (true) {
            out[pos++] = (byte) current;
            if (pos == length) {
                return new String(out, 0);
            }
            current = current - scrambledTable[index++] - 1;
        }
    }
}
