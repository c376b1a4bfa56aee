/*
 * Keeps a bounded, insertion-ordered record of application threats keyed by package name. It holds
 * at most ten and drops the earliest-inserted entry to make room. The constructor registers a
 * package broadcast receiver that holds this store. removeAndNotify reports an entry to the
 * quarantine manager only when that package was actually tracked. The receiver stays registered
 * until the store is finalized, and a flag makes sure unregistering happens at most once.
 */
package com.norsavia.internal2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.norsavia.antivirus.ThreatInfo;

import java.util.LinkedHashMap;
import java.util.Set;

final class ApplicationThreatStore {

    private static final String TAG = ApplicationThreatStore.class.getSimpleName();
    private final Context context;
    private final QuarantineManager listener;
    private boolean receiverRegistered;

    /**
     * Uses LinkedHashMap's default insertion order, so the first key returned by its iterator is
     * the earliest-inserted package. Putting an existing key again keeps its original position.
     */
    private final LinkedHashMap<String, ThreatInfo> threats;

    ApplicationThreatStore(Context context, QuarantineManager listener) {
        this.context = context;
        this.listener = listener;
        threats = new LinkedHashMap<>(10);
        registerReceiver();
    }

    void add(ThreatInfo info) {
        // Only application threats are accepted; anything else throws IllegalArgumentException
        // before the map is touched.
        if (!info.isApplication())
            throw new IllegalArgumentException(decode(encryptedTable[65] - 1, -encryptedTable[7], encryptedTable[36]).intern());
        // Eviction runs before put, even when the package is already present. At ten entries,
        // re-adding a tracked package still drops the oldest, so the map shrinks to nine. If the
        // re-added package was itself the oldest, it is removed and then re-inserted at the end.
        if (threats.size() >= 10)
            removeOldest();
        threats.put(info.getPackageName(), info);
    }

    private void removeOldest() {
        Set<String> keySet = threats.keySet();
        // Only reached when the size is at least ten, so next() never meets an empty iterator.
        String pkg = keySet.iterator().next();
        threats.remove(pkg);
    }

    void removeAndNotify(String packageName) {
        // A null result means the package was not tracked, and the listener is then not called.
        ThreatInfo info = threats.remove(packageName);
        if (info != null)
            listener.markThreatDeleted(info);
    }

    private void registerReceiver() {
        final String action = decode(encryptedTable[37] - 1, encryptedTable[70], encryptedTable[6]).intern();
        IntentFilter filter = new IntentFilter(action);
        byte schemeKey = encryptedTable[30];
        final String scheme = decode(schemeKey, schemeKey, schemeKey).intern();
        filter.addDataScheme(scheme);
        // The receiver field is already set here because field initializers run before the
        // constructor body, wherever they sit in the source.
        context.registerReceiver(receiver, filter);
        receiverRegistered = true;
    }

    private void unregisterReceiver() {
        if (receiverRegistered) {
            context.unregisterReceiver(receiver);
            receiverRegistered = false;
        }
    }

    private BroadcastReceiver receiver = new ThreatStorePackageReceiver(this);

    @Override
    protected void finalize() throws Throwable {
        try {
            unregisterReceiver();
        } finally {
            super.finalize();
        }
    }

    private static final byte[] encryptedTable = {9, 48, 37, -44, -12, 5, 11, -7, 9, 1, 23, 13, -10, -1, 22, -40, 40, -5, 12, -76, 81, 4, 8, -81, 68, -62, 68, 18, 3, -1, 0, -3, 1, 22, -8, 9, 2, 16, -7, 17, 0, -3, -2, -51, 62, 8, 9, -12, 12, 9, -67, 54, 5, 20, -8, 9, 2, -61, 37, -12, 5, 11, -7, 9, 1, 29, -10, -10, 11, 5, 10, -14, 2};

    private static int keyOffset = 38;

    // Rebuilds an encoded string from the byte table.
    private static String decode(int seed, int lengthKey, int offsetKey) {
        // Produces 3 × lengthKey + 7 bytes (lengthKey 2 gives 13). The first byte is 112 − seed,
        // and each later byte is the previous one plus a table entry minus 3, reading the table
        // forward from index 3 × offsetKey + 4.
        int value = 112 - seed;
        int offset = 3 * offsetKey;
        offset += 4;
        int index = 0;
        int last = 3 * lengthKey;
        last += 7;
        byte[] table = encryptedTable;
        byte[] result = new byte[last];
        last--;
        int previous = 0;
        int delta = 0;
        int emit;
        if (table == null) {
            previous = last;
            delta = offset;
            emit = 0;
        } else {
            emit = 1;
        }
        while (true) {
            if (emit != 0) {
                result[index] = (byte) value;
                if (index == last) {
                    // The hibyte constructor maps each byte to a char in the 0–255 range with no
                    // charset, so a byte of −1 becomes char 255.
                    return new String(result, 0);
                }
                previous = value;
                delta = table[offset];
                index++;
                emit = 0;
                continue;
            }
            value = previous + delta - 3;
            offset++;
            emit = 1;
        }
    }
}
