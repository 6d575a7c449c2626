package com.ixledex.memory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

/**
 * Per-thread stack allocator of direct, native-ordered scratch buffers. push() marks the stack
 * top and pop() releases everything handed out since the matching push, so a buffer is valid only
 * until then. rewind() releases everything and drops open scopes (used after each loader task).
 * Buffers taken outside any scope stay valid until rewind() or until later unscoped requests no
 * longer fit, which restarts them at the bottom of the memory. A request that does not fit inside
 * a scope moves on to a new, larger memory block, so earlier buffers stay intact.
 */
public final class BufferPool {
	private static final int INITIAL_BYTES = 64 * 1024;
	private static final ThreadLocal<BufferPool> POOL = ThreadLocal.withInitial(BufferPool::new);
	
	private ByteBuffer memory = MemoryAllocator.newByteBuffer(INITIAL_BYTES);
	private int top;
	private int[] marks = new int[8];
	private int depth;
	
	private BufferPool() {
	}
	
	public static final void push() {
		final BufferPool p = POOL.get();
		if(p.depth == p.marks.length) p.marks = Arrays.copyOf(p.marks, p.depth * 2);
		p.marks[p.depth++] = p.top;
	}
	
	/** Throws IllegalStateException without a matching push on this thread. */
	public static final void pop() {
		final BufferPool p = POOL.get();
		if(p.depth == 0) throw new IllegalStateException("BufferPool.pop without push");
		p.top = p.marks[--p.depth];
	}
	
	public static final void rewind() {
		final BufferPool p = POOL.get();
		p.top = 0;
		p.depth = 0;
	}
	
	/** Buffer of exactly bytes capacity, position 0, limit bytes; contents are undefined. */
	public static final ByteBuffer useByteBuffer(final int bytes) {
		final BufferPool p = POOL.get();
		// 8-byte alignment keeps int, float and long views aligned.
		int start = (p.top + 7) & ~7;
		if(start + bytes > p.memory.capacity()) {
			if(p.depth == 0) start = 0;
			if(start + bytes > p.memory.capacity()) {
				p.memory = MemoryAllocator.newByteBuffer(Math.max(p.memory.capacity() * 2, start + bytes));
			}
		}
		p.top = start + bytes;
		return p.memory.slice(start, bytes).order(ByteOrder.nativeOrder());
	}
	
	public static final FloatBuffer useFloatBuffer(final int count) {
		return useByteBuffer(count << 2).asFloatBuffer();
	}
	
	/** One-int buffer holding value, e.g. a single GL name. */
	public static final IntBuffer wrap(final int value) {
		return useByteBuffer(4).putInt(0, value).asIntBuffer();
	}
	
	/** The string's bytes in the platform charset, without terminator, between position and limit. */
	public static final ByteBuffer wrap(final String s) {
		final byte[] bytes = s.getBytes();
		return useByteBuffer(bytes.length).put(bytes).flip();
	}
	
	/** Refills buffer with data from index 0 and returns it flipped for reading. */
	public static final FloatBuffer wrap(final FloatBuffer buffer, final float[] data) {
		buffer.clear();
		buffer.put(data);
		return buffer.flip();
	}
}
