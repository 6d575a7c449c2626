package com.ixledex.util;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Lazy views over iterables: nothing is copied, so changes to the sources show in later walks.
 */
public final class Iterables {
	private Iterables() {
	}
	
	public static <T> Iterable<T> empty() {
		return Collections.emptyList();
	}
	
	/**
	 * All elements of a, then all of b. remove is forwarded to the source being walked.
	 */
	public static <T> Iterable<T> concat(final Iterable<? extends T> a, final Iterable<? extends T> b) {
		return () -> new Iterator<T>() {
			private Iterator<? extends T> current = a.iterator();
			private boolean second;
			private Iterator<? extends T> last = this.current;
			
			@Override
			public boolean hasNext() {
				if(!this.second && !this.current.hasNext()) {
					this.second = true;
					this.current = b.iterator();
				}
				return this.current.hasNext();
			}
			
			@Override
			public T next() {
				if(!hasNext()) throw new NoSuchElementException();
				this.last = this.current;
				return this.last.next();
			}
			
			@Override
			public void remove() {
				this.last.remove();
			}
		};
	}
	
	/**
	 * Each element of source passed through converter, converted when it is reached.
	 */
	public static <O, I> Iterable<O> map(final Iterable<I> source, final IConverter<O, ? super I> converter) {
		return () -> new Iterator<O>() {
			private final Iterator<I> it = source.iterator();
			
			@Override
			public boolean hasNext() {
				return this.it.hasNext();
			}
			
			@Override
			public O next() {
				return converter.convert(this.it.next());
			}
			
			@Override
			public void remove() {
				this.it.remove();
			}
		};
	}
}
