/*
 * Iterates one filter list in AntiSpamStorage, turning each stored item into a fresh
 * CallFilterItemImpl. position holds the index of the last item returned, starting at -1, and
 * remove deletes that index directly in storage.
 */
package com.norsavia.internal2;

import com.norsavia.antispam.CallFilterItem;
import com.norsavia.antispam.impl.AntiSpamItem;
import com.norsavia.antispam.impl.AntiSpamStorage;

import java.util.Iterator;

class FilterItemIterator implements Iterator {
    private int filterType;
    private AntiSpamStorage storage;
    private Iterator<AntiSpamItem> itemIterator;
    private int position = -1;


    public FilterItemIterator(AntiSpamStorage storage, int filterType) {
        this.filterType = filterType;
        this.storage = storage;
        itemIterator = storage.getIterator(filterType);
    }


    @Override
    public boolean hasNext() {
        return itemIterator.hasNext();
    }


    public CallFilterItem nextItem() {
        synchronized (storage) {
            if (itemIterator.hasNext()) {
                ++position;
                return new CallFilterItemImpl(FilterItemConverter.toCallFilterItem(itemIterator.next()));
            }

            // Returns null instead of throwing when the list is exhausted.
            return null;
        }
    }


    @Override
    public void remove() {
        storage.delete(filterType, position);

        // Example: removing the last of three items at position 2 leaves a count of 2, so position
        // drops to 1; position is then kept at 0 or above.
        if (storage.getCount(filterType) <= position) {
            --position;
        }

        if (position < 0) {
            position = 0;
        }
    }


    @Override
    public Object next() {
        return nextItem();
    }
}
