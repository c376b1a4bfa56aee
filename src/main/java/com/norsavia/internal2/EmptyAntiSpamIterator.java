/*
 * An iterator over AntiSpamItem that never yields an element: hasNext is always false and next
 * always throws NoSuchElementException.
 */
package com.norsavia.internal2;

import com.norsavia.antispam.impl.AntiSpamItem;
import com.norsavia.antispam.impl.AntiSpamStorage;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class EmptyAntiSpamIterator implements Iterator<AntiSpamItem> {

    final AntiSpamStorage storage;

    public EmptyAntiSpamIterator(AntiSpamStorage storage) {
        this.storage = storage;
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public AntiSpamItem next() {
        throw new NoSuchElementException();
    }

    /**
     * Does nothing, because there is never a current element to remove.
     */
    @Override
    public void remove() {

    }
}
