/*
 * A key made from an Intent's action and the encoded scheme-specific part of its data URI, with
 * equals and hashCode for use in hash-based collections.
 */
package com.norsavia.internal2;

import android.content.Intent;

public class IntentKey {
    private final String data;
    private final String action;

    public IntentKey(Intent intent) {
        // The intent must have a data URI and, for equals and hashCode to work, a non-null action.
        data = intent.getData().getEncodedSchemeSpecificPart();
        action = intent.getAction();
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof  IntentKey) {
            IntentKey other = (IntentKey) o;
            return data.equals(other.data) && action.equals(other.action);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return data.hashCode() * action.hashCode();
    }
}
