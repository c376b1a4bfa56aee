package com.norsavia.antispam;

import com.dorrarex.components.utils.annotations.PublicAPI;

import java.io.IOException;
import java.util.Iterator;

/**
 * Call and SMS filtering: the black and white lists, the filtering mode and the monitor that
 * applies them. Changes are kept by {@link #saveChanges()}.
 * <p>
 * The add, replace and delete calls return 0 on success, -2 for an item that is already listed,
 * -3 for an index out of range and -4 for an invalid item.
 */
@PublicAPI
public interface CallFilterControl {
    /** 1 black list only, 2 white list only, 3 both lists with the custom filter for the rest. */
    void setFilteringMode(int mode);

    int getFilteringMode();

    /** Starts watching calls and SMS; does nothing while filtering. */
    void startFiltering();

    /** Stops watching; must follow {@link #startFiltering()}. */
    void stopFiltering();

    /** Writes the lists and settings to the host's storage. */
    void saveChanges() throws IOException;

    /** Whether contacts count as white-listed. */
    void addContactsToWhiteList(boolean enabled);

    /** Whether senders whose number holds other characters than digits are blocked. */
    void blockNonNumericNumbers(boolean enabled);

    int addToBlackList(CallFilterItem item);

    int addToWhiteList(CallFilterItem item);

    Iterator<CallFilterItem> getBlackList();

    int getBlackListItemsCount();

    int getWhiteListItemsCount();

    Iterator<CallFilterItem> getWhiteList();

    void deleteBlackList();

    void deleteWhiteList();

    /** Returns null for an index out of range. */
    CallFilterItem getWhiteListItem(int itemIndex);

    int replaceWhiteListItem(int index, CallFilterItem item);

    /** Returns null for an index out of range. */
    CallFilterItem getBlackListItem(int itemIndex);

    int replaceBlackListItem(int index, CallFilterItem item);

    int deleteWhiteListItem(int itemIndex);

    int deleteBlackListItem(int itemIndex);

    boolean getNonNumericNumbersState();

    boolean getContactsToWhiteListState();

    boolean isFiltering();
}
