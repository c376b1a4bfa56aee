/*
 * Keeps the black and white anti-spam lists together with SdkAntispamSettings in one Serializable
 * settings object that GeneralSettingsHolder loads and saves. newInstance loads a saved instance
 * or creates a new one. init then creates any list or settings object that is still null and
 * attaches the transient context and state storage. Changes stay in memory until save writes the
 * whole object back. List methods take list type 1 for black and 2 for white and return 0 on
 * success, -2 for a duplicate, -3 for a bad index and -4 for a bad item or list type.
 */
package com.norsavia.antispam.impl;

import android.content.Context;

import com.dorrarex.components.utils.annotations.NotObfuscated;
import com.norsavia.internal2.EmptyAntiSpamIterator;
import com.norsavia.internal2.GeneralSettingsHolder;
import com.norsavia.shared.GeneralSettingsStorage;
import com.norsavia.shared.iface.ServiceStateStorage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AntiSpamStorage extends GeneralSettingsStorage {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so it is not serialized; init sets it again after each load.
	 */
	protected transient Context mContext;

	/**
	 * Needed by save to build its holder; it is transient, so it is only usable after init.
	 */
	private transient ServiceStateStorage serviceStateStorage;
	private List<AntiSpamItem> mBlackItems;
	private List<AntiSpamItem> mWhiteItems;
	private SdkAntispamSettings mSettings;

    @NotObfuscated
    private AntiSpamStorage(Context context, ServiceStateStorage serviceStateStorage) {
		super(context, serviceStateStorage);
    }

	@Override
	public void init(final Context context, final ServiceStateStorage serviceStateStorage) {
		// The null checks keep lists restored from saved state and only fill in what is absent.
		if (mBlackItems == null) {
			mBlackItems = new ArrayList<AntiSpamItem>();
		}
		if (mWhiteItems == null) {
			mWhiteItems = new ArrayList<AntiSpamItem>();
		}
		if (mSettings == null) {
			mSettings = new SdkAntispamSettings();
		}

		mContext             = context;
		this.serviceStateStorage = serviceStateStorage;
	}

	public static final AntiSpamStorage newInstance(Context context, ServiceStateStorage serviceStateStorage) {
		return createInstance(context, serviceStateStorage);
	}

	private static final AntiSpamStorage createInstance(
			Context                              context,
			ServiceStateStorage                  serviceStateStorage) {
		final GeneralSettingsHolder<AntiSpamStorage> holder = new GeneralSettingsHolder<AntiSpamStorage>(serviceStateStorage);
		return (AntiSpamStorage) holder.loadOrCreate(context, AntiSpamStorage.class);
	}

	public int getBlackWhiteFlags()
	{
		return mSettings.getBlackWhiteFlags();
	}

	public void setBlackWhiteFlags(int blackWhiteFlags)
	{
		mSettings.setBlackWhiteFlags(blackWhiteFlags);
	}

	/**
	 * Returns the live settings object, so edits to it change this storage and are written by the
	 * next save.
	 */
	public SdkAntispamSettings getSettings(){
		return mSettings;
	}

	// returns 0 on success, -4 for an invalid item, -2 if the item already exists
	public synchronized int create(final AntiSpamItem item) {

		// Validity is checked first, so a null or incomplete item returns -4 before the duplicate
		// scan calls equals on it.
		if (!isValidItem(item)) {
			return -4;
		}

		// Searches both lists, so a rule equal to a black entry cannot be added as white either.
		if (checkItemExists(item)) {
			return -2;
		}

		if (item.mItemType == AntiSpamItem.BLACK_ITEM) {
			mBlackItems.add(item);
		}
		else if (item.mItemType == AntiSpamItem.WHITE_ITEM) {
			mWhiteItems.add(item);
		}
		else
			return -4;

		return 0;
	}

	// list type 1 is the black list, 2 the white list; -3 marks an invalid index
	public synchronized int delete(final int listType, final int index) {
		List<AntiSpamItem> items = null;

		if (listType == 1) {
			items = mBlackItems;
		}
		else if (listType == 2) {
			items = mWhiteItems;
		}
		else
			return -4;

		if (index < 0 || index >= items.size())
			return -3;

		items.remove(index);

		return 0;
	}

	/**
	 * Stores the item as given, without the validity or duplicate checks that create makes;
	 * checkItemExists(item, listType, patternIndex) can test it while ignoring the slot being
	 * replaced.
	 */
	public synchronized int replace(int listType, int patternIndex, AntiSpamItem item) {
		List<AntiSpamItem> items = null;

		if (listType == 1) {
			items = mBlackItems ;
		}
		else if (listType == 2) {
			items = mWhiteItems;
		}
		else
			return -4;

		if (patternIndex < 0 || patternIndex >= items.size())
			return -3;

		items.set(patternIndex, item);

		return 0;
	}

	public synchronized int deleteAll(final int listType) {
		List<AntiSpamItem> items = null;

		if (listType == 1) {
			items = mBlackItems;
		}
		else if (listType == 2) {
			items = mWhiteItems;
		}
		else
			return -4;
		
		items.clear();

		return 0;
	}

	/**
	 * Returns the list's own iterator, so a create or delete made while it is in use makes later
	 * next calls fail with ConcurrentModificationException; synchronization covers only the
	 * creation of the iterator.
	 */
	public synchronized Iterator<AntiSpamItem> getIterator(final int listType) {
		switch (listType) {
			case 1:
				return mBlackItems.iterator();
			case 2:
				return mWhiteItems.iterator();
			default:
				return new EmptyAntiSpamIterator(this);
		}
	}

	/**
	 * Unlike the other list methods, this one throws instead of returning error codes. It returns
	 * a copy, so changing the result does not alter the stored rule.
	 */
	public synchronized AntiSpamItem getItem(final int listType, final int index) {
		List<AntiSpamItem> items = null;

		if (listType == 1) {
			items = mBlackItems;
		}
		else if (listType == 2) {
			items = mWhiteItems;
		}
		else
			throw new IllegalArgumentException();

		if (index < 0 || index >= items.size())
			throw new IndexOutOfBoundsException();

		return new AntiSpamItem(items.get(index));
	}

	/**
	 * Builds a fresh holder around the storage that init attached and writes the whole object,
	 * including both lists and the settings.
	 */
	public synchronized void save() throws IOException {
		final GeneralSettingsHolder<AntiSpamStorage> holder = new GeneralSettingsHolder<AntiSpamStorage>(serviceStateStorage);
		holder.updateSettings(this);
	}

	/**
	 * Requires at least one event type, at least one valid-field flag and a known item type; the
	 * pattern strings themselves are not checked.
	 */
	private boolean isValidItem(AntiSpamItem item) {
		return (item != null &&
				item.mCellEventTypes != 0 &&
				item.mCellValidFields != 0 &&
				(item.mItemType == AntiSpamItem.BLACK_ITEM || item.mItemType == AntiSpamItem.WHITE_ITEM));
	}

	public boolean checkItemExists(final AntiSpamItem item) {
		return checkItemExists(item, -1, -1);
	}

	/**
	 * positionToSkip excludes one index, and only in the list that listType names. For example,
	 * (item, 1, 2) checks the black list except index 2 and the whole white list. Any other list
	 * type, or -1, skips nothing, because no index equals -1.
	 */
	public boolean checkItemExists(final AntiSpamItem item, int listType, int positionToSkip) {
		switch (listType) {
			case 1:
				return containsDuplicate(mBlackItems, item, positionToSkip) || containsDuplicate(mWhiteItems, item, -1);
			case 2:
				return containsDuplicate(mBlackItems, item, -1) || containsDuplicate(mWhiteItems, item, positionToSkip);
			default:
				return containsDuplicate(mBlackItems, item, -1) || containsDuplicate(mWhiteItems, item, -1);
		}
	}

	/**
	 * The stored item is the receiver of equals, so its valid-field flags decide which patterns
	 * are compared.
	 */
	private synchronized boolean containsDuplicate(final List<AntiSpamItem> items, final AntiSpamItem toCheck, final int positionToSkip) {
		for(int i = 0; i < items.size(); ++i) {
			final AntiSpamItem item = items.get(i);
			if (i != positionToSkip && item.equals(toCheck)) {
				return true;
			}
		}

		return false;
	}

	public synchronized int getBlackListCount() {
		return mBlackItems.size();
	}

	public synchronized int getWhiteListCount() {
		return mWhiteItems.size();
	}

	/**
	 * An unknown list type counts as 0 rather than giving an error code.
	 */
	public synchronized int getCount(final int listType) {
		switch (listType) {
			case 1:
				return mBlackItems.size();
			case 2:
				return mWhiteItems.size();
			default:
				return 0;
		}
	}
}
