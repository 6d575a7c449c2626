/*
 * Key-value pair whose fields never change. setValue always throws, and without equals or hashCode
 * overrides, entries compare by identity.
 */
package app.render;

import java.util.Map;

public final class SimpleEntry<K, V> implements Map.Entry<K, V> {

    private final K key;
    private final V value;

    public SimpleEntry(K key, V value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public final K getKey() {
        return key;
    }

    @Override
    public final V getValue() {
        return value;
    }

    @Override
    public final V setValue(V value) {
        throw new UnsupportedOperationException();
    }
}
