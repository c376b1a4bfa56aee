/*
 * A map with a size bound that drops the oldest keys once it holds more than capacity entries. The
 * LinkedHashMap keeps insertion order, and neither get nor a repeated put moves a key. Eviction
 * therefore follows the order in which keys were first added, not recent use.
 */
package com.norsavia.internal2;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class LruMap<K, V> {

    private final int capacity;

    private final Map<K, V> entries;

    public LruMap(int capacity) {
        this.capacity = capacity;
        this.entries = new LinkedHashMap<K, V>();
    }

    public void put(K key, V value) {
        entries.put(key, value);
        while (entries.size() > capacity) {
            final Iterator<K> iterator = entries.keySet().iterator();
            iterator.next();
            iterator.remove();
        }
    }

    public V remove(K key) {
        return entries.remove(key);
    }

    public V get(K key) {
        return entries.get(key);
    }

}
