/*
 * Checks whether an event's address matches at least one contact through ContactLookupBase, and
 * returns 8 on a hit and 0 otherwise; 8 is the bit SettingsCallFilter tests.
 */
package com.norsavia.internal2;

import android.content.Context;

class ContactsChecker {
    protected Context context;


    public ContactsChecker(Context context) {
        this.context = context;
    }


    public int checkContacts(MonitorEvent event) {
        return ContactLookupBase.getInstance().lookup(context, event.address).size() > 0 ? 8 : 0;
    }
}
