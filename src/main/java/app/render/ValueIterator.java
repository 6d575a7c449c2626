package app.render;

import com.ixledex.util.SoftHashMap$4;

import java.util.Iterator;
import java.util.Map;

/**
 * Turns an entry iterator into one over values; remove is forwarded, so it removes the whole
 * entry.
 */
public final class ValueIterator<K, V> implements Iterator<V> {

    private Iterator<Map.Entry<K, V>> delegate;

    public ValueIterator(SoftHashMap$4 map) {
        this.delegate = map.a.iterator();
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
