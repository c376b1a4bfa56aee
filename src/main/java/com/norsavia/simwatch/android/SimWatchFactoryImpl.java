package com.norsavia.simwatch.android;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.dorrarex.components.utils.annotations.PublicAPI;
import com.norsavia.internal2.SimWatchFactoryBase;
import com.norsavia.internal2.TelephonyWrapper;
import com.norsavia.license.SdkLicenseViolationException;
import com.norsavia.shared.iface.ServiceStateStorage;

@PublicAPI
public class SimWatchFactoryImpl extends SimWatchFactoryBase {
    private static final byte[] encodedTable = new byte[]{83, 110, -93, 75, 7, -8, 0, 8};
    private static int seed = 235;

    public SimWatchFactoryImpl(ServiceStateStorage storage, Context context) throws SdkLicenseViolationException {
        // Arguments reach super in a different order: context comes first, then storage. The
        // telephony service is looked up by a decoded name and wrapped in TelephonyWrapper.
        super(context, storage, new TelephonyWrapper((TelephonyManager) context.getSystemService(decodeString(encodedTable[6], encodedTable[6], encodedTable[6]).intern())));
    }

    // Rebuilds an obfuscated string from the delta-encoded table
    private static String decodeString(int lengthOffset, int valueOffset, int indexOffset) {
        int index = 2 * indexOffset;
        index += 4;
        byte[] table = encodedTable;
        int last = 5 - 3 * lengthOffset;
        int pos = 0;
        int value = 112 - 3 * valueOffset;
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
                out[pos] = (byte) value;
                if (pos == last) {
                    return new String(out, 0);
                }

                previous = value;
                delta = table[index];
                ++pos;
                emit = false;
            } else {
                ++index;
                value = previous + -delta - 1;
                emit = true;
            }
        }
    }
}
