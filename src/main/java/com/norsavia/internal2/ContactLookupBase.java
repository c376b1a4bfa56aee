package com.norsavia.internal2;

import android.content.Context;

import java.util.Set;

/**
 * Finds the contacts that hold a phone number.
 */
abstract class ContactLookupBase {
    private static ContactLookupBase instance;

    static synchronized ContactLookupBase getInstance() {
        if (instance == null) {
            instance = new ContactIdLookup();
        }
        return instance;
    }

    /**
     * @return the ids of the contacts that hold the number; empty when there are none
     */
    public Set<Long> lookup(Context context, String phoneNumber) {
        return lookupContactIds(context, phoneNumber);
    }

    public abstract Set<Long> lookupContactIds(Context context, String phoneNumber);
}
