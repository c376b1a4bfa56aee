/*
 * Hands out one shared AppControl per process and builds list items. getInstance lazily creates an
 * AppControlImpl under double-checked locking on the class, keeping the first caller's storage and
 * context until releaseInstance clears the reference. createItem checks its two arguments and
 * builds an AppControlItemImpl; for the rejected case it throws with a message decoded from
 * ENCODED.
 */
package com.norsavia.appcontrol;

import android.content.Context;

import com.dorrarex.components.utils.annotations.PublicAPI;
import com.norsavia.appcategorizer.AppCategory;
import com.norsavia.appcontrol.impl.AppControlImpl;
import com.norsavia.appcontrol.impl.AppControlItemImpl;
import com.norsavia.license.SdkLicenseViolationException;
import com.norsavia.shared.iface.ServiceStateStorage;

@PublicAPI
public final class AppControlFactory {
    private static final byte[] ENCODED = new byte[]{(byte) 83, (byte) -10, (byte) 51, (byte) -118, (byte) -49, (byte) -9, (byte) 8, (byte) 68, (byte) -84, (byte) 11, (byte) -6, (byte) -12, (byte) 6, (byte) -10, (byte) -2, (byte) 65, (byte) -82, (byte) 9, (byte) -16, (byte) 4, (byte) 65, (byte) -69, (byte) -17, (byte) 6, (byte) 64, (byte) -71, (byte) -2, (byte) -23, (byte) 11, (byte) -6, (byte) -12, (byte) -7, (byte) -11, (byte) 85, (byte) -71, (byte) -2, (byte) -17, (byte) 67, (byte) -81, (byte) 80, (byte) -70, (byte) -7, (byte) 65, (byte) -82, (byte) -11, (byte) 5, (byte) -4};
    private static int encodingSeed = 244;
    /**
     * Marked volatile so that a thread seeing a non-null reference outside the lock also sees the
     * fully constructed object.
     */
    private static volatile AppControl instance;

    private AppControlFactory() {
    }

    /**
     * The arguments matter only on the call that creates the instance; later calls return the
     * existing one and ignore them. If the constructor throws SdkLicenseViolationException,
     * instance stays null and the next call tries again.
     */
    public static AppControl getInstance(ServiceStateStorage stateStorage, Context context) throws SdkLicenseViolationException {
        if (instance == null) {
            synchronized (AppControlFactory.class) {
                if (instance == null) {
                    instance = new AppControlImpl(stateStorage, context);
                }
            }
        }
        return instance;
    }

    /**
     * Only drops the reference, so an instance that was started stays started, and the next
     * getInstance builds a new one.
     */
    public static void releaseInstance() {
        instance = null;
    }

    /**
     * Either argument may be null, but not both. A null name or a null category later acts as a
     * wildcard in matching, so createItem(null, category) covers every package in that category.
     */
    public static AppControlItem createItem(String name, AppCategory appCategory) {
        if (!(name == null && appCategory == null)) {
            return new AppControlItemImpl(name, appCategory);
        }
        throw new IllegalArgumentException(decode(0, 0, 0).intern());
    }

    // Decodes a string from ENCODED: each next character is the previous one minus the next byte minus 4.
    private static String decode(int lengthKey, int valueKey, int indexKey) {
        int outIndex = 0;
        int length = 44 - 4 * lengthKey;
        byte[] data = ENCODED;
        int dataIndex = 3 - 4 * indexKey;
        int value = 66 - 2 * valueKey;
        byte[] result = new byte[length];
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (data == null) {
            previous = value;
            delta = dataIndex;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                dataIndex++;
                result[outIndex++] = (byte) value;
                if (outIndex == length) {
                    return new String(result, 0);
                }
                previous = value;
                delta = data[dataIndex];
                emit = false;
                continue;
            }
            value = previous + -delta - 4;
            emit = true;
        }
    }
}
