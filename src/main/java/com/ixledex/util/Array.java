package com.ixledex.util;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.NoSuchElementException;
import java.util.RandomAccess;

/**
 * Growable list over an Object[] that callers may read directly through fastAccess, also used as a
 * stack whose top is the last element.
 */
public class Array<T> extends AbstractList<T> implements RandomAccess, Cloneable {
	private Object[] data;
	private int size;
	/** Slots added when full; 0 doubles the capacity instead. */
	private final int increment;
	
	public Array() {
		this(10, 0);
	}
	
	public Array(final int capacity) {
		this(capacity, 0);
	}
	
	public Array(final int capacity, final int increment) {
		if(capacity < 0 || increment < 0) throw new IllegalArgumentException();
		this.data = new Object[capacity];
		this.increment = increment;
	}
	
	/**
	 * The elements are copied, so later writes to the given array do not show in the result.
	 */
	@SafeVarargs
	public static <T> Array<T> of(final T... elements) {
		final Array<T> a = new Array<>(elements.length);
		System.arraycopy(elements, 0, a.data, 0, elements.length);
		a.size = elements.length;
		return a;
	}
	
	private void ensureCapacity(final int capacity) {
		if(capacity > this.data.length) {
			final int grown = this.increment > 0 ? this.data.length + this.increment : this.data.length * 2 + 1;
			this.data = Arrays.copyOf(this.data, Math.max(capacity, grown));
		}
	}
	
	private void checkIndex(final int index, final int limit) {
		if(index < 0 || index >= limit) throw new IndexOutOfBoundsException("Index: " + index + ", size: " + this.size);
	}
	
	@Override
	public final int size() {
		return this.size;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public final T get(final int index) {
		checkIndex(index, this.size);
		return (T) this.data[index];
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public final T set(final int index, final T element) {
		checkIndex(index, this.size);
		final T old = (T) this.data[index];
		this.data[index] = element;
		return old;
	}
	
	/**
	 * Replaces the whole content by the elements of source.
	 */
	public final void set(final Array<? extends T> source) {
		if(source == this) return;
		this.modCount++;
		ensureCapacity(source.size);
		System.arraycopy(source.data, 0, this.data, 0, source.size);
		if(source.size < this.size) Arrays.fill(this.data, source.size, this.size, null);
		this.size = source.size;
	}
	
	@Override
	public final boolean add(final T element) {
		this.modCount++;
		ensureCapacity(this.size + 1);
		this.data[this.size++] = element;
		return true;
	}
	
	@Override
	public final void add(final int index, final T element) {
		checkIndex(index, this.size + 1);
		this.modCount++;
		ensureCapacity(this.size + 1);
		System.arraycopy(this.data, index, this.data, index + 1, this.size - index);
		this.data[index] = element;
		this.size++;
	}
	
	public final void addElements(final Iterable<? extends T> elements) {
		for(final T e : elements) add(e);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public final T remove(final int index) {
		checkIndex(index, this.size);
		this.modCount++;
		final T old = (T) this.data[index];
		System.arraycopy(this.data, index + 1, this.data, index, this.size - index - 1);
		this.data[--this.size] = null;
		return old;
	}
	
	@Override
	public final boolean remove(final Object element) {
		final int i = indexOf(element);
		if(i < 0) return false;
		remove(i);
		return true;
	}
	
	/**
	 * Throws NoSuchElementException when empty.
	 */
	@Override
	public final T removeLast() {
		if(this.size == 0) throw new NoSuchElementException();
		return remove(this.size - 1);
	}
	
	@Override
	public final int indexOf(final Object element) {
		for(int i = 0; i < this.size; i++)
			if(element == null ? this.data[i] == null : element.equals(this.data[i])) return i;
		return -1;
	}
	
	@Override
	public final boolean contains(final Object element) {
		return indexOf(element) >= 0;
	}
	
	@Override
	public final void clear() {
		this.modCount++;
		Arrays.fill(this.data, 0, this.size, null);
		this.size = 0;
	}
	
	@Override
	public final boolean isEmpty() {
		return this.size == 0;
	}
	
	/**
	 * Grows with null elements or drops the elements from newSize on.
	 */
	public final void setSize(final int newSize) {
		if(newSize < 0) throw new IllegalArgumentException();
		this.modCount++;
		ensureCapacity(newSize);
		if(newSize < this.size) Arrays.fill(this.data, newSize, this.size, null);
		this.size = newSize;
	}
	
	public final void push(final T element) {
		add(element);
	}
	
	/**
	 * Removes and returns the top (last) element. Throws NoSuchElementException when empty.
	 */
	public final T pop() {
		return removeLast();
	}
	
	/**
	 * Returns the top (last) element without removing it, or null when empty.
	 */
	@SuppressWarnings("unchecked")
	public final T peek() {
		return this.size == 0 ? null : (T) this.data[this.size - 1];
	}
	
	/**
	 * The backing array; only the first size() slots are elements. It is replaced when the array
	 * grows, so it must be fetched again after adding.
	 */
	public final Object[] fastAccess() {
		return this.data;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public final void sort(final Comparator<? super T> c) {
		Arrays.sort((T[]) this.data, 0, this.size, c);
		this.modCount++;
	}
	
	/**
	 * Shallow copy: the elements are shared.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Array<T> clone() {
		try {
			final Array<T> a = (Array<T>) super.clone();
			a.data = Arrays.copyOf(this.data, this.data.length);
			return a;
		} catch(final CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
