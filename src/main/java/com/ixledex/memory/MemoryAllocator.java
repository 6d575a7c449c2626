package com.ixledex.memory;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.util.ArrayDeque;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * Direct native-ordered NIO buffers for GL and native calls, and per-thread pools of temporary
 * math objects. An alloc* result holds whatever values it had when freed, so callers set it
 * before use; each alloc* should be matched by one free once the object is no longer used.
 */
public final class MemoryAllocator {
	/** Objects beyond this many per type and thread are left to the garbage collector. */
	private static final int MAX_POOLED = 256;
	
	private static final Pool<Vec3> VEC3 = new Pool<>(Vec3::new);
	private static final Pool<Quat> QUAT = new Pool<>(Quat::new);
	private static final Pool<Mat4x4> MAT = new Pool<>(Mat4x4::new);
	private static final Pool<Transform> TRANSFORM = new Pool<>(Transform::new);
	
	private MemoryAllocator() {
	}
	
	public static final ByteBuffer newByteBuffer(final int bytes) {
		return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
	}
	
	public static final FloatBuffer newFloatBuffer(final int count) {
		return newByteBuffer(count << 2).asFloatBuffer();
	}
	
	public static final IntBuffer newIntBuffer(final int count) {
		return newByteBuffer(count << 2).asIntBuffer();
	}
	
	public static final LongBuffer newLongBuffer(final int count) {
		return newByteBuffer(count << 3).asLongBuffer();
	}
	
	/**
	 * Decodes length bytes from index offset with the platform charset (the one the GL wrappers
	 * encode names with). The buffer's position and limit are not changed.
	 */
	public static final String toString(final ByteBuffer buffer, final int offset, final int length) {
		final byte[] bytes = new byte[length];
		buffer.get(offset, bytes);
		return new String(bytes);
	}
	
	public static final Vec3 allocVec3() { return VEC3.alloc(); }
	
	public static final Quat allocQuat() { return QUAT.alloc(); }
	
	public static final Mat4x4 allocMat() { return MAT.alloc(); }
	
	public static final Transform allocTransform() { return TRANSFORM.alloc(); }
	
	public static final void free(final Vec3 v) { VEC3.free(v); }
	
	public static final void free(final Quat q) { QUAT.free(q); }
	
	public static final void free(final Mat4x4 m) { MAT.free(m); }
	
	public static final void free(final Transform t) { TRANSFORM.free(t); }
	
	private static final class Pool<T> extends ThreadLocal<ArrayDeque<T>> {
		private final Supplier<T> factory;
		
		Pool(final Supplier<T> factory) {
			this.factory = factory;
		}
		
		@Override
		protected final ArrayDeque<T> initialValue() {
			return new ArrayDeque<>();
		}
		
		final T alloc() {
			final T t = this.get().pollLast();
			return t != null ? t : this.factory.get();
		}
		
		final void free(final T t) {
			Objects.requireNonNull(t);
			final ArrayDeque<T> free = this.get();
			if(free.size() < MAX_POOLED) free.addLast(t);
		}
	}
}
