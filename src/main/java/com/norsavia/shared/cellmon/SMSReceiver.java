package com.norsavia.shared.cellmon;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build.VERSION;
import android.os.Bundle;

import com.norsavia.internal2.CommEventMonitor;
import com.norsavia.internal2.GsmSmsParser;
import com.norsavia.internal2.MessageBase;
import com.norsavia.internal2.SmsIntentReceiver;
import com.norsavia.internal2.SmsPduParser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Hands each incoming message to CommEventMonitor and aborts the broadcast when the monitor
 * returns true, but only on API levels where the code allows it.
 */
public class SMSReceiver extends BroadcastReceiver {
    private static final String tag;
    private boolean originalOnly;
    private static final byte[] encodedTable = new byte[]{113, -36, 43, 49, 17, -6, 18, 1, -2, -1, -50, 70, 6, 1, 11, -9, -1, 5, 17, -64, 42, 21, 11, -3, 15, -4, 11, 3, 15, -71, 29, 16, -2, 22, -8, -2, 10, 16, -9, -9, 2, 6, 8, 17, -13, 3, 16, 2, -59, 55, 17, -6, 18, 1, -2, -1, -50, 67, 4, 10, 17, -6, 18, 1, -2, -1, -50, 70, 6, 1, 11, -9, -1, 5, 17, -64, 42, 21, 11, -3, 15, -4, 11, 3, 15, -71, 41, -2, 10, 16, -9, -9, 2, 6, 8, 17, -13, 3, 2, 19, -29, 22, 17, 8, -9, -2, 6, 17, -6, 18, 1, -2, -1, -50, 63, 9, 10, -11, 13, 10, -66, 55, 6, 21, -7, 10, 3, -60, 26, 1, 23, -15, 34, -8, -2, 10, 16, -9, -9, 2, 6, 8, 17, -13, 3, 7, -8, 2, 15, 0, 11, 8, 5, 2, 17, -7, 6, 11, -39, 47, 4, -26, 37, 9, -7, 1, 7, -2, 2, 23, -7, 10, 3, 9, -8, 21, 2, 5, 9, -7, 1, 7, -2, 2, 23, -7, 10, 3, -2, 10};
    private static int mask = 215;

    private static void ignoreException(Exception exception) {
    }

    /**
     * Both actions get the highest priority so this receiver runs before lower-priority receivers
     * of an ordered broadcast. abortBroadcast only holds back the receivers that come after it.
     */
    public static IntentFilter createReceiverFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(decodeString(encodedTable[49] + 1, encodedTable[58], encodedTable[149]));
        byte key = encodedTable[149];
        filter.addAction(decodeString(key, key, key));
        // This is Integer.MAX_VALUE, the highest priority an IntentFilter accepts.
        filter.setPriority(2147483647);
        return filter;
    }

    public static IntentFilter createPortFilter(int port) {
        IntentFilter filter = new IntentFilter(decodeString(103, encodedTable[58], encodedTable[149]));
        filter.addDataScheme(decodeString(184, 110 & 184, encodedTable[6]));
        // A port above zero limits the filter to that port. Zero or a negative port passes null,
        // which leaves the port open.
        filter.addDataAuthority(decodeString(141, encodedTable[132], encodedTable[14]), port > 0 ? String.valueOf(port) : null);
        filter.setPriority(2147483647);
        return filter;
    }

    public void setOriginalOnly() {
        this.originalOnly = true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any action other than the three decoded ones is ignored. These decodeString calls must
        // match the ones in the two filter methods.
        if (!decodeString(encodedTable[49] + 1, encodedTable[58], encodedTable[149]).equals(action)
                && !decodeString(103, encodedTable[58], encodedTable[149]).equals(action)) {
            byte key = encodedTable[149];
            if (!decodeString(key, key, key).equals(action)) {
                return;
            }
        }

        if (decodeString(103, encodedTable[58], encodedTable[149]).equals(action)) {
            SmsIntentReceiver message = new SmsIntentReceiver(intent);
            // The monitor is called on every API level. Only the abort is limited to below 19.
            if (message.isValid() && CommEventMonitor.getInstance(context).onSmsBroadcastData(message.getAddress(), message.getBody(), message.getUserData()) && VERSION.SDK_INT < 19) {
                this.abortBroadcast();
            }
        } else {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Object[] pdus = (Object[]) extras.get(decodeString(170, -encodedTable[158], encodedTable[24]));
                MessageBase parser;
                // Above API level 3, SmsPduParser reads the PDUs. At level 3 and below,
                // GsmSmsParser does.
                if (VERSION.SDK_INT > 3) {
                    parser = new SmsPduParser();
                } else {
                    parser = new GsmSmsParser();
                }

                parser.parsePdus(pdus);
                CommEventMonitor monitor = CommEventMonitor.getInstance(context);
                if (parser.isValid() && monitor.onSmsBroadcast(parser.getAddress(), parser.getBody(), 0)) {
                    // The abort happens only on API levels 4 through 18.
                    if (VERSION.SDK_INT > 3 && VERSION.SDK_INT < 19) {
                        this.abortBroadcast();
                    }

                    // Notifications are cleared only below API level 7.
                    if (VERSION.SDK_INT < 7) {
                        this.clearNotifications(context);
                    }
                }
            }
        }

    }

    // Reaches the hidden notification service through reflection and calls one of its methods
    private void clearNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(decodeString(173, 31, encodedTable[118]));

        // Every reflection failure caught below is dropped, so notifications stay as they are and
        // no error is reported.
        try {
            Method serviceGetter = NotificationManager.class.getDeclaredMethod(decodeString(94, encodedTable[132] - 1, encodedTable[12]));
            serviceGetter.setAccessible(true);
            Object service = serviceGetter.invoke(notificationManager);
            Method serviceMethod = service.getClass().getDeclaredMethod(decodeString(957 & mask, encodedTable[21], encodedTable[40]), new Class[]{String.class});
            serviceMethod.setAccessible(true);
            serviceMethod.invoke(service, new Object[]{decodeString(encodedTable[20], encodedTable[30] - 1, encodedTable[40])});
        } catch (SecurityException securityException) {
            ;
        } catch (NoSuchMethodException noSuchMethodException) {
            ignoreException(noSuchMethodException);
        } catch (IllegalArgumentException illegalArgumentException) {
            ignoreException(illegalArgumentException);
        } catch (IllegalAccessException illegalAccessException) {
            ignoreException(illegalAccessException);
        } catch (InvocationTargetException invocationTargetException) {
            ;
        }

    }

    // Rebuilds an obfuscated string from the delta-encoded table
    private static String decodeString(int index, int lengthOffset, int value) {
        value += 97;
        index += 4;
        byte[] table = encodedTable;
        int pos = -1;
        int last = 43 - lengthOffset;
        byte[] out = new byte[last];
        last--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (table == null) {
            previous = index;
            delta = value;
            emit = false;
        } else {
            emit = true;
        }

        while (true) {
            if (emit) {
                ++pos;
                out[pos] = (byte) value;
                if (pos == last) {
                    // The result is interned, so repeated decodes return the same instance.
                    // Comparisons still use equals.
                    return (new String(out, 0)).intern();
                }

                previous = value;
                delta = table[index];
                emit = false;
            } else {
                ++index;
                value = previous + delta - 4;
                emit = true;
            }
        }
    }

    static {
        tag = SMSReceiver.class.getSimpleName();
    }
}
