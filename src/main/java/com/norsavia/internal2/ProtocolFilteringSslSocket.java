/*
 * Wraps an SSLSocket so that two fixed protocol names are kept out of its enabled protocols. The
 * constructor first switches on a boolean setting through reflection for every implementation
 * class but one. It then re-applies the socket's current protocols through the overriding
 * setEnabledProtocols, which strips the excluded names. The names and the reflection targets are
 * stored as delta-encoded bytes and rebuilt by decodeString.
 */
package com.norsavia.internal2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;

class ProtocolFilteringSslSocket extends DelegatingSslSocket {

    ProtocolFilteringSslSocket(final SSLSocket delegate) {
        super(delegate);

        // Unless the delegate is of one specific implementation class, a boolean option is switched on via reflection
        if (!delegate.getClass().getCanonicalName().equals(decodeString(0, 19, 7).intern())) {
            ReflectionHelper.invokeMethod(
                    delegate,
                    decodeString(7, 0, 8).intern(),
                    new Class<?>[]{Boolean.TYPE},
                    true);
        }
        // This call dispatches to the override below, so the list is filtered again and reduced to
        // unique, non-empty entries.
        final List<String> enabledProtocols = getFilteredProtocols();
        setEnabledProtocols(enabledProtocols.toArray(new String[enabledProtocols.size()]));
    }

    @Override
    public void setEnabledProtocols(final String[] protocols) {
        // The result is a union, not a replacement. It starts from the protocols already enabled
        // on the wrapped socket, minus the excluded names, and appends requested ones. A protocol
        // that is already enabled therefore stays enabled even when it is absent from the request.
        // A null array goes to the superclass unchanged.
        String[] realProtocols = protocols;
        if (protocols != null) {
            final List<String> filteredProtocols = getFilteredProtocols();
            for (final String protocol: protocols) {
                // TextUtils.isEmpty rejects null and empty entries, and the contains test keeps
                // each name once. For example, a request naming the same protocol twice adds it
                // only once.
                if (!TextUtils.isEmpty(protocol)
                        && !decodeString(10, 73, 0).intern().equals(protocol)
                        && !decodeString(10, 77, 0).intern().equals(protocol)
                        && !filteredProtocols.contains(protocol)) {
                    filteredProtocols.add(protocol);
                }
            }
            realProtocols = filteredProtocols.toArray(new String[filteredProtocols.size()]);
        }

        super.setEnabledProtocols(realProtocols);
    }

    private List<String> getFilteredProtocols() {
        // A fresh ArrayList is needed because Arrays.asList is fixed-size and callers append to
        // the result. List.remove(Object) drops only the first matching entry.
        final List<String> enabledProtocols = new ArrayList<String>(Arrays.asList(delegate.getEnabledProtocols()));
        enabledProtocols.remove(decodeString(10, 73, 0).intern());
        enabledProtocols.remove(decodeString(10, 77, 0).intern());
        return enabledProtocols;
    }

    private static final byte[] encodedStrings = {67, -120, 61, 91, -14, 15, -31, 30, -14, -18, 18, 14, 0, -10, 6, -1,
            -26, 21, -6, 8, -6, 15, -1, 3, -11, -57, 51, 15, -15, 2, 5, -3, -55, 58, -7, 17, -5, 2, -1, 11, -75, 74,
            -10, -9, 15, -70, 66, 2, -3, 7, -13, -5, 1, 13, -68, 60, 9, 0, -14, -55, 33, 33, -11, 9, -27, 0, -7, 7, 28,
            -12, 8, -6, 15, -43, 36, 3, -4, 0, -7, 42, -68, 0, -7, 42, -67};
    private static int offsetValue = 92;

    /**
     * Builds a string of 55 - 5*lengthOffset bytes; for example, lengthOffset 2 gives 45. The
     * first byte is 4*firstChar + 83, and deltas are read from encodedStrings starting at index +
     * 4. new String(bytes, 0) maps each byte to the char whose high byte is zero.
     */
    private static String decodeString(final int lengthOffset, final int index, final int firstChar) {
        final byte[] encoded = encodedStrings;
        int position = index + 4;
        int current = 4 * firstChar + 83;
        final byte[] decoded = new byte[55 - 5 * lengthOffset];
        // Decode: each next character is the previous one plus the next delta
        for (int i = 0; ; ) {
            decoded[i++] = (byte) current;
            if (i == decoded.length) {
                return new String(decoded, 0);
            }
            current += encoded[position++];
        }
    }
}
