package com.norsavia.internal2;

import android.content.Context;
import android.content.IntentFilter;
import android.os.PowerManager;

/**
 * Adds a screen-state check on top of PowerSaveNetworkStateNotifier and listens for one broadcast
 * action through ActionLogReceiver.
 */
public class ScreenStateMonitor extends PowerSaveNetworkStateNotifier {
    /**
     * Field initializers run after super(context) returns, so this receiver exists before the
     * constructor body registers it.
     */
    private final ActionLogReceiver receiver = new ActionLogReceiver(this);
    private static final byte[] encodedData = {118, 57, 64, -102, -12, 45, -35, -19, 11, 4, -4, 26, -29, -10, 5, 22, -36, 9,
            -3, -15, 8, -16, 1, 4, 3, 52, -67, -6, 67, -53, -4, -19, 9, -8, -1, 62, -24, -3, -19, 11, 4, -4, -28, 20, 3,
            -10, 5, -28, 16, -4, 9, -3, -28, 26, -7, 5, -15, 5, 0, -1, -1, -10, 16, -15};
    private static int keySeed = 235;

    public ScreenStateMonitor(Context context) {
        super(context);
        this.context.registerReceiver(this.receiver, new IntentFilter(decodeString(61 & keySeed, (61 & keySeed) - 4, encodedData[58]).intern()));
    }

    @Override
    protected void finalize() throws Throwable {
        // Unregistering in try with super.finalize in finally keeps the parent cleanup even if
        // unregistering throws.
        try {
            this.context.unregisterReceiver(this.receiver);
        } finally {
            super.finalize();
        }

    }

    final void updatePowerSaveState() {
        // State is dispatched only while the screen is reported off.
        if (!isScreenOn(this.context)) {
            updateState(getNetworkState(this.context), true);
        }

    }

    private static boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(decodeString(encodedData[58], encodedData[58], -encodedData[19]).intern());
        Object result = ReflectionHelper.invokeMethod(powerManager, decodeString(encodedData[1] - 1, encodedData[8], encodedData[20]).intern(), new Class[0]);
        // Any non-Boolean result, including null from the reflective call, counts as screen off.
        return result instanceof Boolean ? (Boolean) result : false;
    }

    // Decodes a string from the encoded table; each byte is the previous one minus a table delta minus 2.
    private static String decodeString(int indexSeed, int length, int value) {
        byte[] bytes = encodedData;
        value += 97;
        int index = 60 - indexSeed;
        length += 5;
        int position = 0;
        byte[] result = new byte[length];
        length--;
        int previous = 0;
        int delta = 0;
        boolean write;
        if (bytes == null) {
            previous = value;
            delta = length;
            write = false;
        } else {
            write = true;
        }
        while (true) {
            if (write) {
                result[position] = (byte) value;
                if (position++ == length) {
                    return new String(result, 0);
                }
                previous = value;
                delta = bytes[index];
                write = false;
                continue;
            }
            index++;
            value = previous + -delta - 2;
            write = true;
        }
    }
}
