/*
 * Persisted list of SMS filter items, loaded or created through GeneralSettingsHolder and written
 * back by save. newInstance is the public way in, because the constructor is private. init fills
 * in the list when none was loaded and stores the state storage that save uses later. Methods that
 * change or read the list are synchronized on the instance. add refuses null items, items with
 * empty numbers and duplicates by phone number.
 */
package com.norsavia.securesms;

import android.content.Context;
import android.text.TextUtils;

import com.dorrarex.components.utils.annotations.NotObfuscated;
import com.norsavia.internal2.GeneralSettingsHolder;
import com.norsavia.shared.GeneralSettingsStorage;
import com.norsavia.shared.iface.ServiceStateStorage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class SecureSmsSettingsStorage extends GeneralSettingsStorage {
    private static final long serialVersionUID = 1L;

    private List<SecureSmsFilterItem> mSecureSmsItems;

    /**
     * This field is transient, so it is not saved with the list and must be set again by init.
     * save builds its holder from it.
     */
    private transient ServiceStateStorage stateStorage;

    @NotObfuscated
    private SecureSmsSettingsStorage(Context mContext, ServiceStateStorage stateStorage) {
        super(mContext, stateStorage);
    }

    public static final SecureSmsSettingsStorage newInstance(Context mContext, ServiceStateStorage stateStorage) {
        return loadSettings(mContext, stateStorage);
    }

    @Override
    public void init(Context mContext, ServiceStateStorage stateStorage) {
        // A loaded instance keeps its saved list. Only a missing list is replaced with an empty
        // one.
        if (mSecureSmsItems == null) {
            mSecureSmsItems = new ArrayList<SecureSmsFilterItem>();
        }
        this.stateStorage = stateStorage;
    }

    private static final SecureSmsSettingsStorage loadSettings(Context mContext, ServiceStateStorage stateStorage) {
        GeneralSettingsHolder<SecureSmsSettingsStorage> settings = new GeneralSettingsHolder<SecureSmsSettingsStorage>(stateStorage);
        return settings.loadOrCreate(mContext,
                SecureSmsSettingsStorage.class);
    }

    public synchronized boolean add(SecureSmsFilterItem ainfo) {
        if (!isValidItem(ainfo)) {
            return false;
        }
        if (checkItemExists(ainfo)) {
            return false;
        }
        // Duplicates are judged by SecureSmsFilterItem.equals, which compares stripped phone
        // numbers. For example, adding the same number twice returns false the second time.
        return mSecureSmsItems.add(ainfo);
    }

    public synchronized boolean delete(int position) {
        if (position < 0 || position >= mSecureSmsItems.size()) {
            return false;
        }
        mSecureSmsItems.remove(position);
        return true;
    }

    /**
     * Removes the first element with an equal phone number, which need not be the same object.
     */
    public synchronized boolean delete(SecureSmsFilterItem item) {
        return mSecureSmsItems.remove(item);
    }

    public synchronized void deleteAll() {
        mSecureSmsItems.clear();
    }

    public synchronized Iterator<SecureSmsFilterItem> getIterator() {
        return mSecureSmsItems.iterator();
    }

    public synchronized SecureSmsFilterItem getItem(int index) {
        if (index >= 0 && index < mSecureSmsItems.size()) {
            return mSecureSmsItems.get(index);
        } else {
            // Unlike delete(int), an index out of range throws here instead of returning false.
            throw new IndexOutOfBoundsException();
        }
    }

    public synchronized boolean save() {
        GeneralSettingsHolder<SecureSmsSettingsStorage> settingsHolder = new GeneralSettingsHolder<SecureSmsSettingsStorage>(stateStorage);
        try {
            settingsHolder.updateSettings(this);
        } catch (IOException e) {
            // An IOException is only printed. Callers learn of it only from the false result.
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private boolean isValidItem(SecureSmsFilterItem item) {
        if (item == null) {
            return false;
        }

        if (TextUtils.isEmpty(item.getPhoneNumber())) {
            return false;
        }

        return true;
    }

    public boolean checkItemExists(SecureSmsFilterItem item) {
        // Index -1 never matches a position, so every item is compared.
        return checkItemExists(item, -1);
    }

    public synchronized boolean checkItemExists(SecureSmsFilterItem item, int index) {
        for (int i = 0; i < mSecureSmsItems.size(); ++i) {
            SecureSmsFilterItem ai = mSecureSmsItems.get(i);
            // Skipping this position leaves the item stored there out of the comparison.
            if (i == index) {
                continue;
            }
            // A null item never matches, because SecureSmsFilterItem.equals returns false for
            // anything that is not an item.
            if (ai.equals(item)) {
                return true;
            }
        }
        return false;
    }

    public synchronized int getCount() {
        return mSecureSmsItems.size();
    }

}
