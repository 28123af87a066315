package com.bralazo.audio.player;

/**
 * An immutable pair, such as a file name and its play time in seconds.
 */
public class KeyValueObject<K, V> {
    private final K key;
    private final V value;

    public KeyValueObject(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
