/*
 * Iterates the values of a SoftHashMapValues by walking its entries collection and returning each
 * entry's value; remove deletes the current entry through that same iterator.
 */
package app.render;

import com.ixledex.util.SoftHashMapValues;

import java.util.Iterator;
import java.util.Map;

public final class ValueIterator<K, V> implements Iterator<V> {

    private Iterator<Map.Entry<K, V>> delegate;

    public ValueIterator(SoftHashMapValues map) {
        this.delegate = map.entries.iterator();
    }

    @Override
    public final boolean hasNext() {
        return delegate.hasNext();
    }

    @Override
    public final V next() {
        return delegate.next().getValue();
    }

    @Override
    public final void remove() {
        delegate.remove();
    }
}
