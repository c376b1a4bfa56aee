/*
 * Manages call-filter settings, the black and white lists, and the start and stop of live
 * filtering. List and settings calls go straight to an AntiSpamStorage created at construction,
 * which keeps both lists and tells them apart by a list id. startFiltering links a
 * SettingsCallFilter to a ListRecordFilter and to the shared CommEventMonitor, and stopFiltering
 * takes that chain apart again. isFiltering reports whether the chain currently exists.
 */
package com.norsavia.internal2;

import android.content.Context;

import com.norsavia.antispam.CallFilterControl;
import com.norsavia.antispam.CallFilterItem;
import com.norsavia.antispam.CustomFilter;
import com.norsavia.antispam.impl.AntiSpamItem;
import com.norsavia.antispam.impl.AntiSpamStorage;
import com.norsavia.license.SdkLicenseViolationException;
import com.norsavia.shared.iface.ServiceStateStorage;

import java.io.IOException;
import java.util.Iterator;

/**
 * Controls the {@link CommEventMonitor} and {@link SettingsCallFilter} objects used for call filtering
 * and manages the black and white lists.
 */
public final class CallFilterControlImpl implements CallFilterControl {

    /**
     * These ids select the list inside AntiSpamStorage, and the same value is set as the filter
     * type on CallFilterItemImpl items.
     */
    private static final int BLACK_LIST = 1;
    private static final int WHITE_LIST = 2;

    private CustomFilter customFilter;
    private SettingsCallFilter filterEngine;
    private CommEventMonitor listStorage;
    private Context context;
    private AntiSpamStorage antiSpamStorage;
    private ServiceStateStorage serviceState;
    private ListRecordFilter dispatcher;

    public CallFilterControlImpl ( ServiceStateStorage serviceState, CustomFilter customFilter, Context context )
            throws SdkLicenseViolationException {
        // The license check runs before any field is assigned, so a violation stops construction
        // before any storage is created.
        LicenseChecker.check ();
        this.serviceState = serviceState;
        this.customFilter = customFilter;
        this.context = context;
        this.antiSpamStorage = AntiSpamStorage.newInstance( context, serviceState );
    }

    @Override
    public void setFilteringMode ( int mode ) {
        antiSpamStorage.getSettings().setBlackWhiteFlags( mode );
    }

    @Override
    public int getFilteringMode () {
        return antiSpamStorage.getSettings().getBlackWhiteFlags();
    }

    @Override
    public synchronized void startFiltering () {
        // The null check turns repeated calls into no-ops while filtering runs, and
        // synchronization with stopFiltering keeps the fields changing together.
        if ( filterEngine != null ) {
            return;
        }
        filterEngine = new SettingsCallFilter(context, antiSpamStorage, customFilter);
        dispatcher = new ListRecordFilter();
        filterEngine.setListener(dispatcher);
        listStorage = CommEventMonitor.getInstance(context);
        listStorage.registerReceivers(context, null);
        dispatcher.setListStorage(listStorage);
        // The engine is added as a handler last, after the dispatcher has its storage reference,
        // which ListRecordFilter needs for pending SMS and mode 3 call events.
        listStorage.addHandler(filterEngine);
    }

    @Override
    public synchronized void stopFiltering () {
        // This expects an earlier startFiltering, because listStorage is used without a null
        // check. Clearing filterEngine makes isFiltering return false and lets startFiltering
        // build a new chain.
        listStorage.removeHandler(filterEngine);
        listStorage = null;
        filterEngine = null;
        dispatcher = null;
    }

    @Override
    public void saveChanges () throws IOException {
        // Writes the storage out; any IOException from save() reaches the caller.
        antiSpamStorage.save();
    }

    @Override
    public void addContactsToWhiteList ( boolean enabled ) {
        antiSpamStorage.getSettings().setCheckContacts( enabled );
    }

    @Override
    public void blockNonNumericNumbers ( boolean enabled ) {
        antiSpamStorage.getSettings().setBlockNonNumeric( enabled );
    }

    @Override
    public int addToBlackList ( CallFilterItem item ) {
        // The item is tagged before conversion so the stored record carries its list type; items
        // of other CallFilterItem classes are converted untagged.
        markListType( item, BLACK_LIST );
        return antiSpamStorage.create( FilterItemConverter.toAntiSpamItem( item ) );
    }

    @Override
    public int addToWhiteList ( CallFilterItem item ) {
        markListType( item, WHITE_LIST );
        return antiSpamStorage.create( FilterItemConverter.toAntiSpamItem( item ) );
    }

    @Override
    public Iterator<CallFilterItem> getBlackList () {
        // Each call returns a new FilterItemIterator bound to the black list of the current
        // storage.
        return new FilterItemIterator( antiSpamStorage, BLACK_LIST );
    }

    @Override
    public int getBlackListItemsCount () {
        return antiSpamStorage.getBlackListCount();
    }

    @Override
    public int getWhiteListItemsCount () {
        return antiSpamStorage.getWhiteListCount();
    }

    @Override
    public Iterator<CallFilterItem> getWhiteList () {
        return new FilterItemIterator( antiSpamStorage, WHITE_LIST );
    }

    @Override
    public void deleteBlackList () {
        antiSpamStorage.deleteAll( BLACK_LIST );
    }

    @Override
    public void deleteWhiteList () {
        antiSpamStorage.deleteAll( WHITE_LIST );
    }

    @Override
    public CallFilterItem getWhiteListItem ( int itemIndex ) {
        // Valid indexes run from 0 to count minus 1. For example, with 3 white-list items, index 3
        // or -1 returns null without reading the storage, and a null item from storage also gives
        // null.
        if ( itemIndex < 0 || itemIndex >= antiSpamStorage.getWhiteListCount() ) {
            return null;
        } else {
            AntiSpamItem item = antiSpamStorage.getItem( WHITE_LIST, itemIndex );
            if ( item != null ) {
                return FilterItemConverter.toCallFilterItem( item );
            } else {
                return null;
            }
        }
    }

    @Override
    public int replaceWhiteListItem ( int index, CallFilterItem item ) {
        // Unlike the getters, this does no range check: the index and the converted item go
        // straight to the storage, and its return value is passed back.
        markListType( item, WHITE_LIST );
        return antiSpamStorage.replace( WHITE_LIST, index, FilterItemConverter.toAntiSpamItem( item ) );
    }

    @Override
    public CallFilterItem getBlackListItem ( int itemIndex ) {
        if ( itemIndex < 0 || itemIndex >= antiSpamStorage.getBlackListCount() ) {
            return null;
        } else {
            AntiSpamItem item = antiSpamStorage.getItem( BLACK_LIST, itemIndex );
            if ( item != null ) {
                return FilterItemConverter.toCallFilterItem( item );
            } else {
                return null;
            }
        }
    }

    @Override
    public int replaceBlackListItem ( int index, CallFilterItem item ) {
        markListType( item, BLACK_LIST );
        return antiSpamStorage.replace( BLACK_LIST, index, FilterItemConverter.toAntiSpamItem( item ) );
    }

    @Override
    public int deleteWhiteListItem ( int itemIndex ) {
        // No range check is made here, so the storage alone decides how an out-of-range index is
        // handled and what is returned.
        return antiSpamStorage.delete( WHITE_LIST, itemIndex );
    }

    @Override
    public int deleteBlackListItem ( int itemIndex ) {
        return antiSpamStorage.delete( BLACK_LIST, itemIndex );
    }

    @Override
    public boolean getNonNumericNumbersState () {
        return antiSpamStorage.getSettings().blockNonNumeric();
    }

    @Override
    public boolean getContactsToWhiteListState () {
        return antiSpamStorage.getSettings().checkContacts();
    }

    @Override
    public boolean isFiltering () {
        return filterEngine != null;
    }

    private static void markListType ( CallFilterItem item, int listType ) {
        // Only CallFilterItemImpl can carry a list type; for any other CallFilterItem the method
        // does nothing.
        if ( item instanceof CallFilterItemImpl ) {
            ( (CallFilterItemImpl) item ).setFilterType( listType );
        }
    }
}
