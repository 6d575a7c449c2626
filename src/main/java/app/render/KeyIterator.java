/*
 * Iterates the keys of a SoftHashMapKeys by walking its entries collection and returning each
 * entry's key; remove deletes the current entry through that same iterator.
 */
package app.render;

import com.ixledex.util.SoftHashMapKeys;

import java.util.Iterator;
import java.util.Map;

public final class KeyIterator<K, V> implements Iterator<K> {

    private Iterator<Map.Entry<K, V>> delegate;

    public KeyIterator(SoftHashMapKeys map) {
        this.delegate = map.entries.iterator();
    }

    @Override
    public final boolean hasNext() {
        return delegate.hasNext();
    }

    @Override
    public final K next() {
        return delegate.next().getKey();
    }

    @Override
    public final void remove() {
        delegate.remove();
    }
}
