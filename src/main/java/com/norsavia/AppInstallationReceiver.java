/*
 * Filters package broadcasts to three actions that carry a data URI, and forwards them to the
 * PackageEventReceiver singleton. register and unregister add or remove one shared instance at run
 * time under the class lock, and the volatile registered flag records whether that is in effect.
 * While it is set, a matching intent seen again within five seconds is dropped as a duplicate,
 * using a small map of recent intent keys and their times.
 */
package com.norsavia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dorrarex.components.utils.annotations.NotObfuscated;
import com.norsavia.internal2.IntentKey;
import com.norsavia.internal2.LruMap;
import com.norsavia.internal2.PackageEventReceiver;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@NotObfuscated
public class AppInstallationReceiver extends BroadcastReceiver {

    private static final byte[] ENCODED_BYTES = { 8,-53,65,-20,10,-7,-13,5,-11,-3,-18,5,-19,-2,1,0,49,-64,-10,-11,10,-14,-11,65,-56,-7,-22,6,-11,-4,59,-39,10,-7,-13,5,-11,-3,-31,8,8,-16,-1,6,-7,-7,-4,-18,5,-19,-2,1,0,49,-64,-10,-11,10,-14,-11,65,-56,-7,-22,6,-11,-4,59,-39,10,-7,-13,5,-11,-3,-31,25,-8,-5,-6,-4,-18,5,-19,-2,1,0,49,-64,-10,-11,10,-14,-11,65,-56,-7,-22,6,-11,-4,59,-39,10,-7,-13,5,-11,-3,-31,8,8,-13,-7,-12,12,-4};
    private static int KEY_MASK = 190;

    private static final String TAG = AppInstallationReceiver.class.getSimpleName();

    /**
     * The duplicate window is 5000 ms.
     */
    private static final long TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(5);
    /**
     * Using one instance lets unregister remove exactly the receiver that register added.
     */
    private static final AppInstallationReceiver INSTANCE = new AppInstallationReceiver();
    private static volatile boolean registered = false;

    /**
     * These are the only actions onReceive accepts.
     */
    private static final String[] ACTIONS = {
            decode(ENCODED_BYTES[15],(-ENCODED_BYTES[9]),KEY_MASK & 0x0063).intern(),
            decode(ENCODED_BYTES[15],ENCODED_BYTES[14],ENCODED_BYTES[15]).intern(),
            decode(ENCODED_BYTES[15],ENCODED_BYTES[15],(ENCODED_BYTES[15]|0x47)).intern()
    };

    /**
     * Maps each intent key to the time it was first seen, and is created with a size of 5.
     */
    private static LruMap<IntentKey, Long> recentIntents = new LruMap<>(5);

    @Override
    public void onReceive(Context context, Intent intent) {
        // Null intents, intents without data, and actions outside ACTIONS are ignored.
        if (intent == null || intent.getData() == null || !Arrays.asList(ACTIONS).contains(intent.getAction())) {
            return;
        }

        // Duplicate filtering runs only while the dynamic registration is active, and otherwise
        // every accepted intent is forwarded.
        if (registered && isDuplicate(intent)) {
            return;
        }

        PackageEventReceiver.getInstance().onReceive(context, intent);
    }

    public static synchronized void register(Context context) {
        if (!registered) {
            // The dynamic filter lists only the first entry of ACTIONS, with one data scheme.
            IntentFilter intentFilter = new IntentFilter(decode(ENCODED_BYTES[15],(-ENCODED_BYTES[9]),KEY_MASK & 0x0063).intern());
            intentFilter.addDataScheme(decode(ENCODED_BYTES[14],(-ENCODED_BYTES[38]),77).intern());
            context.registerReceiver(INSTANCE, intentFilter);
            // The flag is set after registration succeeds, and synchronized prevents a second
            // registration of the same instance.
            registered = true;
        }
    }

    public static synchronized void unregister(Context context) {
        if (registered) {
            context.unregisterReceiver(INSTANCE);
            registered = false;
        }
    }

    private static boolean isDuplicate(Intent intent) {
        long currentTime = System.currentTimeMillis();
        IntentKey intentKey = new IntentKey(intent);
        // Despite its name, this holds the timestamp at which the key was stored.
        Long timeSinceLastCall = recentIntents.get(intentKey);
        if (timeSinceLastCall == null) {
            // We don't have this intent in cache - this is the first time we receive it
            recentIntents.put(intentKey, currentTime);
            return false;
        }

        // An event with the same parameters was received before.
        // Drop it from the cache; it's a duplicate if it was received within the timeout.
        recentIntents.remove(intentKey);
        // Example: first seen at 1000, then again at 4000 gives 3000 < 5000, so the intent is a
        // duplicate. Its entry is removed, so a third arrival at 4500 is stored as new and
        // forwarded.
        return currentTime - timeSinceLastCall < TIMEOUT_MILLIS;
    }

    // Decodes a string from ENCODED_BYTES.
    private static String decode(int seed, int lengthOffset, int start) {
        // The first byte is 15 * seed + 97, and each later byte subtracts the next table entry
        // plus 5, starting at index 81 - start. The length is 38 - lengthOffset, and callers
        // intern the result.
        int index = 81 - start;
        byte[] data = ENCODED_BYTES;
        int count = 0;
        int value = 15 * seed + 97;
        int length = 38 - lengthOffset;
        byte[] result = new byte[length];
        int lastIndex = length - 1;
        while (true) {
            result[count] = (byte) value;
            if (count == lastIndex) {
                return new String(result, 0);
            }
            count++;
            value = value - data[index] - 5;
            index++;
        }
    }
}
