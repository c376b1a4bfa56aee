/*
 * Receives broadcast intents and compares each action with six names that decodeString builds from
 * the encodedActions table. On a match it passes a state flag and the intent to every registered
 * MountListener. Four of the actions give false and two give true, and any other action is
 * ignored. Listeners live in a set guarded by its own lock, so registration and notification can
 * run on different threads.
 */
package com.norsavia.internal2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norsavia.shared.MountListener;
import com.norsavia.shared.MountReceiver;

import java.util.HashSet;
import java.util.Set;

public class MountBroadcastReceiver extends BroadcastReceiver {

    /**
     * A HashSet, so registering the same listener twice keeps one entry and the notification order
     * is not fixed.
     */
    private Set<MountListener> listeners = new HashSet<MountListener>();
    final MountReceiver receiver;

    private MountBroadcastReceiver(MountReceiver mountReceiver) {
        this.receiver = mountReceiver;
    }

    /**
     * The marker argument is required but not stored, and only the receiver is forwarded.
     */
    public MountBroadcastReceiver(MountReceiver mountReceiver, AccessMarker marker) {
        this(mountReceiver);
    }

    public void addListener(MountListener listener) {
        // Null listeners are rejected, so the notification loop never meets one.
        if (listener != null) {
            synchronized(listeners) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(MountListener listener) {
        synchronized(listeners) {
            listeners.remove(listener);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        handleIntent(intent);
    }

    public void handleIntent(Intent intent) {
        // state starts false. handled turns true only when an action matches, and only then are
        // listeners called.
        boolean state = false;
        boolean handled = false;

        try {
            final String action = intent.getAction();
            final int base = encodedActions[9];
            if (action.equals(decodeString(base, base, -encodedActions[25]))) {
                state = false;
                handled = true;
            } else if (intent.getAction().equals(decodeString(encodedActions[64], base, base | 0x11))) {
                state = false;
                handled = true;
            } else if (intent.getAction().equals(decodeString(encodedActions[26], base, base | 0x57))) {
                state = false;
                handled = true;
            } else if (intent.getAction().equals(decodeString(encodedActions[8], base, base | 0x47))) {
                state = false;
                handled = true;
            } else if (intent.getAction().equals(decodeString(encodedActions[64], base, base | 0x35))) {
                handled = true;
                state = true;
            } else if (intent.getAction().equals(decodeString(-encodedActions[23], base, base))) {
                state = true;
                handled = true;
            } else {
                // Unknown actions leave here before any listener is touched.
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (handled) {
            synchronized(listeners) {
                try {
                    // Listeners run while the set's lock is held. An exception from one listener
                    // ends the loop, so later listeners are not told about that intent.
                    for (MountListener l : listeners) {
                        l.mediaChanged(state, intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static int seed = 237;
    private static final byte[] encodedActions =
            new byte[]{50, -23, -93, 121, -18, 5, -19, -2, 1, 0, 49, -64, -10, -11, 10,
                    -14, -11, 65, -56, -7, -22, 6, -11, -4, 59, -36, 3, -4, -10, 3, -35, 21, -10, 0, -3, -22, -18, 5, -19, -2,
                    1, 0, 49, -64, -10, -11, 10, -14, -11, 65, -56, -7, -22, 6, -11, -4, 59, -36, 3, -4, -10, 3, -35, 5, 2, -4,
                    -7, -11, 2, -11, 10, -4, -18, 5, -19, -2, 1, 0, 49, -64, -10, -11, 10, -14, -11, 65, -56, -7, -22, 6, -11,
                    -4, 59, -36, 3, -4, -10, 3, -35, 13, -7, -11, 2, -11, 10, -4, -18, 5, -19, -2, 1, 0, 49, -64, -10, -11, 10,
                    -14, -11, 65, -56, -7, -22, 6, -11, -4, 59, -36, 3, -4, -10, 3, -35, 24, -4, -8, -32, 8, 8, -13, -7, -12,
                    16, -16, -18, 5, -19, -2, 1, 0, 49, -64, -10, -11, 10, -14, -11, 65, -56, -7, -22, 6, -11, -4, 59, -36, 3,
                    -4, -10, 3, -35, 8, 8, -13, -7, -12, 12, -4, -18, 5, -19, -2, 1, 0, 49, -64, -10, -11, 10, -14, -11, 65,
                    -56, -7, -22, 6, -11, -4, 59, -42, 11, -20, 8, -5, -14, -22, 11, -4};

    // Decodes a string from the byte table.
    private static String decodeString(int lengthKey, int valueKey, int offsetKey) {
        final byte[] data = encodedActions;
        // The keys set the first character, the length and the start index, which moves back two
        // places per key step. Each later character subtracts the table byte and then 5.
        int value = 97 - 4 * valueKey;
        final int length = 39 - 2 * lengthKey;
        int index = 178 - 2 * offsetKey;
        final byte[] chars = new byte[length];

        int pos = 0;
        while (true) {
            chars[pos] = (byte) value;
            if (pos == length - 1) {
                return new String(chars, 0).intern();
            }
            pos++;
            value = value - data[index] - 5;
            index++;
        }
    }

}
