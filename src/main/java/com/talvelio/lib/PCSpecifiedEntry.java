package com.talvelio.lib;

import java.util.Map;

/**
 * Simple key/value pair, used wherever a single {@link Map.Entry} is handed around without a map.
 */
public class PCSpecifiedEntry<K, V> implements Map.Entry<K, V> {
    private final K mKey;
    private V mValue;

    public PCSpecifiedEntry(K key, V value) {
        mKey = key;
        mValue = value;
    }

    @Override
    public K getKey() {
        return mKey;
    }

    @Override
    public V getValue() {
        return mValue;
    }

    @Override
    public V setValue(V value) {
        V oldValue = mValue;
        mValue = value;
        return oldValue;
    }
}
