/*
 * Ranks OpenSslUtils keys by the byte length of their key material.
 */
package com.norsavia.internal2;

import com.dorrarex.components.updater.OpenSslUtils;

import java.util.Comparator;

// Orders keys from the longest to the shortest
final class KeyLengthComparator
implements Comparator<OpenSslUtils.Key> {
    KeyLengthComparator() {
    }

    @Override
    public int compare(OpenSslUtils.Key key, OpenSslUtils.Key other) {
        int length = key.getKey().length;
        int otherLength = other.getKey().length;
        if (length > otherLength) {
            return -1;
        }
        if (length == otherLength) {
            return 0;
        }
        return 1;
    }
}
