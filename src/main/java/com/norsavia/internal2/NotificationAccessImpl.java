/*
 * Checks whether the app's package name appears in a secure-settings string, watches a content URI
 * for changes while a listener is set, and supplies an Intent for granting access. All of this is
 * gated on API level 18 or above. The setting name, the observed URI and the Intent action are
 * each rebuilt at run time by decode from scrambledTable, so the table must stay unchanged byte
 * for byte. setListener keeps at most one ProviderObserver registered while a listener is set.
 * isEnabled and getGrantingIntent use no instance state besides the context.
 */
package com.norsavia.internal2;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.norsavia.notificationsaccess.NotificationAccess;
import com.norsavia.notificationsaccess.NotificationAccessListener;

public class NotificationAccessImpl implements NotificationAccess {
    /**
     * decode adds each entry it reads to a running value, so changing, inserting or removing any
     * byte alters every later character of the strings it builds. Single entries are also read to
     * pick decode arguments.
     */
    private static final byte[] scrambledTable = new byte[]{
            78, 10, -62, -118, 12, -1, 6, -15, 9, 6,
            -58, -11, 0, 68, -14, 15, 0, -11, 5, -7,
            12, -68, 68, -14, -2, 18, -3, -13, -54, 54,

            9, -13, 1, 10, -7, -1, -5, 15, 1, 5,
            -11, -3, 3, -6, -2, 19, -11, 6, -1, -15,
            13, -3, 10, 1, -15, 9, -9, 13, 1, 9,
            -13, 1, 10, -7, -1, -5, 15, 1, 5, -11,

            -3, 3, -6, -2, 19, -11, 6, -1, -15, 13,
            -3, 10, 1, -15, 9, -9, 13, 1, 13, -10,
            14, -3, -6, -5, -54, 69, -14, 15, 0, -11,
            5, -7, 12, -69, 19, 2, 17, -11, 6, -1,

            17, -17, 1, 5, -11, -3, 3, -6, -2, 19,
            -11, 6, -1, 17, -19, -3, 10, 1, -15, 9,
            -9, 13, 13, -12, -14, 15, 0, -11, 5, -7,
            12
    };

    private static int ORIGINAL_KEY = 18;
    private static final Uri ENABLED_LISTENERS_URI;
    private static final boolean supportsListeners;

    static {
        // Built once at class load from table entries used as decode arguments, so the URI depends
        // on those entries staying fixed.
        ENABLED_LISTENERS_URI = Uri.parse(decode(scrambledTable[32], 84, scrambledTable[12]).intern());
        // Gates every public method: below API 18, isEnabled returns false, getGrantingIntent
        // returns null and setListener does nothing.
        supportsListeners = Build.VERSION.SDK_INT >= 18;
    }

    private final Context context;
    /**
     * Package-private field; ProviderObserver is constructed with this instance.
     */
    NotificationAccessListener listener;
    /**
     * Non-null exactly while an observer is registered through setListener, which prevents
     * registering twice or unregistering nothing.
     */
    private ProviderObserver observer;

    public NotificationAccessImpl(Context context) {
        this.context = context;
    }

    @Override
    public boolean isEnabled() {
        if (!supportsListeners)
            return false;

        // Settings.Secure.getString returns null when the setting is absent, and the check below
        // treats that as not enabled.
        final String enabledListeners = Settings.Secure.getString(
                context.getContentResolver(),
                decode(scrambledTable[105], 29, scrambledTable[50]).intern()
        );

        final String packageName = context.getPackageName();
        // Plain substring test on the whole setting value, with no splitting into separate
        // entries.
        return enabledListeners != null && enabledListeners.contains(packageName);
    }

    @Override
    public Intent getGrantingIntent() {
        if (!supportsListeners)
            return null;

        // One entry supplies both the value and offset arguments, and another entry supplies the
        // length key.
        final byte b = scrambledTable[12];
        return new Intent(decode(b, b, scrambledTable[32]).intern());
    }

    @Override
    public void setListener(NotificationAccessListener listener) {
        if (!supportsListeners)
            return;

        // Stored before the observer is touched, including when it is null.
        this.listener = listener;

        final ContentResolver resolver = context.getContentResolver();

        if (listener == null) {
            if (observer != null) {
                resolver.unregisterContentObserver(observer);
                observer = null;
            }
        } else {
            if (observer == null) {
                observer = new ProviderObserver(this);
                // notifyForDescendants is true, so changes under sub-paths of the URI are
                // delivered too. Setting a second listener reuses the existing observer.
                resolver.registerContentObserver(ENABLED_LISTENERS_URI, true, observer);
            }
        }
    }

    // Builds the string from a start value and running sums of the table entries.
    private static String decode(int value, int offset, int lengthKey) {
        // Worked trace: offset 29 gives index 58, and index is incremented before each write, so
        // the first delta added is entry 59, then 60, and so on. The length is 56 minus twice
        // lengthKey, so a lengthKey above 28 gives a negative length and new byte[] throws.
        int index = 87 - offset;
        final int length = 56 - 2 * lengthKey;
        int current = 2 * value + 97;
        int pos = 0;
        final byte[] out = new byte[length];
        while (true) {
            index++;
            // The (byte) cast keeps the low 8 bits. new String(bytes, 0) is the high-byte
            // constructor, so each char equals its byte's unsigned value, from 0 to 255.
            out[pos++] = (byte) current;
            // The length is checked before the next delta is added, so an n-char string reads only
            // n-1 table entries.
            if (pos == length) {
                return new String(out, 0);
            }
            current += scrambledTable[index];
        }
    }

}
