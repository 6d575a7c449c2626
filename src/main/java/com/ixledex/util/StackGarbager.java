package com.ixledex.util;

/**
 * A stack plus a pool of spare instances for reuse, so pushing and popping allocates nothing in the
 * steady state. Instances come from alloc() and go back with free().
 */
public final class StackGarbager<T> {
	private final Class<T> type;
	private final Array<T> stack = new Array<>();
	private final Array<T> pool = new Array<>();
	
	/**
	 * @param type class with a no-argument constructor to create instances when the pool is empty,
	 *             or null to have alloc() return null instead.
	 */
	public StackGarbager(final Class<T> type) {
		this.type = type;
	}
	
	/**
	 * Takes a pooled instance, holding whatever state it was freed with.
	 */
	public final T alloc() {
		if(!this.pool.isEmpty()) return this.pool.pop();
		if(this.type == null) return null;
		try {
			return this.type.getDeclaredConstructor().newInstance();
		} catch(final ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + this.type.getName(), e);
		}
	}
	
	public final void free(final T object) {
		this.pool.push(object);
	}
	
	public final void push(final T object) {
		this.stack.push(object);
	}
	
	public final T pop() {
		return this.stack.pop();
	}
	
	public final T peek() {
		return this.stack.peek();
	}
	
	/**
	 * Element at index from the bottom of the stack (0 is the first pushed).
	 */
	public final T peek(final int index) {
		return this.stack.get(index);
	}
	
	public final boolean isEmpty() {
		return this.stack.isEmpty();
	}
	
	public final int size() {
		return this.stack.size();
	}
}
