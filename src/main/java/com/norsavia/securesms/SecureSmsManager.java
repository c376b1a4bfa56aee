/*
 * Public facade that forwards every call to one SecureSmsFilter made in the constructor. Filter
 * items are added, removed, counted and read by index there, and filtering is started, stopped or
 * run over the inbox through that same engine. Both constructors declare
 * SdkLicenseViolationException.
 */
package com.norsavia.securesms;

import android.content.Context;

import com.dorrarex.components.utils.annotations.PublicAPI;
import com.norsavia.internal2.SecureSmsFilter;
import com.norsavia.license.SdkLicenseViolationException;
import com.norsavia.shared.iface.ServiceStateStorage;

import java.util.Iterator;

@PublicAPI
public final class SecureSmsManager {
    private final SecureSmsFilter engine;

    public SecureSmsManager(ServiceStateStorage settingsStorage, SecureSmsCallback callback, Context context) throws SdkLicenseViolationException {
        this.engine = new SecureSmsFilter(settingsStorage, callback, context);
    }

    /**
     * The versionChecker flag goes straight to the engine. The other constructor leaves it out.
     */
    public SecureSmsManager(ServiceStateStorage settingsStorage, SecureSmsCallback callback, Context context, boolean versionChecker) throws SdkLicenseViolationException {
        this.engine = new SecureSmsFilter(settingsStorage, callback, context, versionChecker);
    }

    /**
     * Returns what the engine reports. No checks are made here before the item is passed on.
     */
    public boolean addFilterItem(SecureSmsFilterItem item) {
        return engine.addItem(item);
    }

    public boolean removeFilterItem(SecureSmsFilterItem item) {
        return engine.deleteItem(item);
    }

    public Iterator<SecureSmsFilterItem> getFilters() {
        return engine.getItemIterator();
    }

    public void clearFilter() {
        engine.deleteAll();
    }

    public int getSecureSmsFilterItemsCount(){
        return engine.getItemCount();
    }

    /**
     * Bounds on the index are left to the engine.
     */
    public SecureSmsFilterItem getSecureSmsFilterItem(int index){
        return engine.getItem(index);
    }

    /** $description
     * Saves changes in secure sms filter
    $*/
    public void saveChanges() {
        engine.save();
    }

    /** $description
     * Starts monitoring incoming sms messages contents
    $*/
    public void startFiltering() {
        engine.start();
    }

    /** $description
     * Stops monitoring incoming sms messages contents
    $*/
    public void stopFiltering() {
        engine.stop();
    }

    /**
     * Forwards to the engine's inbox scan, separate from the start and stop calls.
     */
    public void processInbox(){
        engine.scanInbox();
    }
}
