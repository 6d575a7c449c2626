/*
 * Exercises flat vector arrays over raw float or byte storage, and the static direct-buffer pool
 * with its object pool. The array tests mutate through set, block copies, filter, matrix
 * transforms and interpolation, then check the wrapped raw array directly. The pool tests follow a
 * scope stack: push opens a scope, the use calls hand out memory inside it, pop releases it, and
 * rewind drops every open scope. resetPool rewinds before each test so scopes one test leaves open
 * cannot reach the next.
 */
package com.ixledex.math;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixledex.memory.BufferPool;
import com.ixledex.memory.MemoryAllocator;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.junit.Before;
import org.junit.Test;

public class VecArrayTest {
	/**
	 * Tolerance for results that go through normalization and so carry rounding error.
	 */
	private static final float EPS = 1e-6f;
	
	@Before
	public void resetPool() {
		// The pool is static state shared by every test, so it is rewound to an empty scope stack
		// before each one.
		BufferPool.rewind();
	}
	
	@Test
	public void flatStorageWrapsAndChecksIndices() {
		final float[] raw = {1, 2, 3, 4, 5, 6, 7};
		// Seven floats hold two whole Vec3s plus one spare float, which is why the length is 2.
		final Vec3Array a = new Vec3Array(raw);
		assertEquals(2, a.length);
		// The array wraps the caller's array, so the set below writes raw[3..5] in place and
		// leaves the trailing 7 alone.
		assertSame(raw, a.raw());
		
		a.set(1, new Vec3(8, 9, 10));
		assertArrayEquals(new float[] {1, 2, 3, 8, 9, 10, 7}, raw, 0);
		final Vec3 out = new Vec3();
		// get fills the passed vector and returns that same object.
		assertSame(out, a.get(0, out));
		assertEquals(3, out.z, 0);
		try {
			// Index 2 would need raw[6..8], but only raw[6] exists.
			a.get(2, out);
			fail("the trailing partial vector is not an element");
		} catch(final IndexOutOfBoundsException expected) { }
	}
	
	@Test
	public void copiesPlaceBlocksAtOffsetsAndFilterKeepsFlagged() {
		// Five elements means ten floats, all zero at first.
		final Vec2Array dst = new Vec2Array(5);
		dst.setElements(new Vec2Array(new float[] {1, 1, 2, 2}), 0, 0);
		// The last argument is the destination element index, so this three-element block fills
		// elements 2 to 4.
		dst.setElements(new Vec2Array(new float[] {3, 3, 4, 4, 5, 5}), 0, 2);
		assertArrayEquals(new float[] {1, 1, 2, 2, 3, 3, 4, 4, 5, 5}, dst.raw(), 0);
		
		// The kept count 3 matches the three true flags, at indices 1, 3 and 4.
		final Vec2Array kept = dst.filter(new boolean[] {false, true, false, true, true}, 3);
		assertArrayEquals(new float[] {2, 2, 4, 4, 5, 5}, kept.raw(), 0);
		
		try {
			dst.setElements(kept, 0, 3);
			fail("3 elements do not fit from index 3 of 5");
		} catch(final IndexOutOfBoundsException expected) { }
		
		final Vec3Array small = new Vec3Array(1);
		// Only the first three floats fit the single element; 4 and 5 are ignored.
		small.setElements(new float[] {1, 2, 3, 4, 5});
		assertArrayEquals(new float[] {1, 2, 3}, small.raw(), 0);
	}
	
	@Test
	public void pointsTakeTranslationDirectionsDoNot() {
		final Mat4x4 m = Mat4x4.identity();
		// Setting m[12] to 10 shifts x by 10, as the point result below shows.
		m.m[12] = 10;
		final Vec3Array a = new Vec3Array(new float[] {0, 3, 4});
		a.multiply(m, false);
		assertArrayEquals(new float[] {10, 3, 4}, a.raw(), 0);
		
		final Vec3Array d = new Vec3Array(new float[] {0, 3, 4, 0, 0, 0});
		// As directions, elements skip the translation and come out normalized: (0,3,4) has length
		// 5 and becomes (0,0.6,0.8), while the zero vector stays zero.
		d.transform(m, true);
		assertArrayEquals(new float[] {0, 0.6f, 0.8f, 0, 0, 0}, d.raw(), EPS);
		
		// (x,y,z) becomes (x,z,-y): (0,0.6,0.8) turns into (0,0.8,-0.6), and the zero element gets
		// -0 in z.
		d.swapAxis();
		assertArrayEquals(new float[] {0, 0.8f, -0.6f, 0, 0, -0f}, d.raw(), EPS);
	}
	
	@Test
	public void interpolateAndSubtractNeedEqualLengths() {
		final Vec3Array a = new Vec3Array(new float[] {2, 0, 0});
		final Vec3Array b = new Vec3Array(new float[] {0, 2, 0});
		// The output may be one of the inputs; at t 0.5 the midpoint of (2,0,0) and (0,2,0) is
		// (1,1,0).
		a.interpolate(a, b, 0.5f, false);
		assertArrayEquals(new float[] {1, 1, 0}, a.raw(), EPS);
		// At t 0 a keeps (1,1,0), and the true flag normalizes it, so x² + y² is 1.
		a.interpolate(a, b, 0, true);
		assertEquals(1, a.raw()[0] * a.raw()[0] + a.raw()[1] * a.raw()[1], EPS);
		
		try {
			// a holds one element and the argument holds two.
			a.subtract(new Vec3Array(2));
			fail("length mismatch");
		} catch(final IllegalArgumentException expected) { }
	}
	
	@Test
	public void byteVectorsUseTheirComponentCount() {
		// Four bytes per element, two elements.
		final VecByteArray c = new VecByteArray(4, 2);
		// Only the four components are copied; the fifth byte 99 is ignored.
		c.set(1, new byte[] {1, 2, 3, 4, 99});
		final VecByteArray copy = new VecByteArray(4, 1);
		// Copies element 1 of c into element 0 of copy.
		copy.set(c, 1, 0);
		// get writes four bytes, so the fifth slot of the target keeps its 0.
		assertArrayEquals(new byte[] {1, 2, 3, 4, 0}, copy.get(0, new byte[5]));
		try {
			copy.set(new VecByteArray(3, 1), 0, 0);
			fail("component counts differ");
		} catch(final IllegalArgumentException expected) { }
	}
	
	@Test
	public void poolScopesReuseMemoryAndKeepOuterBuffers() {
		BufferPool.push();
		final ByteBuffer outer = BufferPool.useByteBuffer(8);
		// Pool buffers are direct and use native byte order.
		assertTrue(outer.isDirect());
		assertEquals(ByteOrder.nativeOrder(), outer.order());
		outer.putInt(0, 7);
		
		BufferPool.push();
		final ByteBuffer first = BufferPool.useByteBuffer(4);
		first.putInt(0, 42);
		BufferPool.pop();
		BufferPool.push();
		// The pool does not clear memory: after pop, an equal request in a new scope gets the same
		// slot and still reads 42.
		assertEquals("same slot after pop", 42, BufferPool.useByteBuffer(4).getInt(0));
		// A request larger than the pool moves to new memory without touching earlier buffers.
		final FloatBuffer big = BufferPool.useFloatBuffer(1 << 16);
		// Capacity counts floats, not bytes.
		assertEquals(1 << 16, big.capacity());
		BufferPool.pop();
		BufferPool.pop();
		// The outer buffer keeps its 7 through both pops.
		assertEquals(7, outer.getInt(0));
		
		try {
			// Both pushes are matched by now, so one more pop fails.
			BufferPool.pop();
			fail("pop without push");
		} catch(final IllegalStateException expected) { }
		BufferPool.push();
		// rewind empties the scope stack, leaving no scope for pop to close.
		BufferPool.rewind();
		try {
			BufferPool.pop();
			fail("rewind drops open scopes");
		} catch(final IllegalStateException expected) { }
	}
	
	@Test
	public void wrapsAndPooledObjects() {
		// Wrapping a single int gives a buffer with 5 at index 0.
		assertEquals(5, BufferPool.wrap(5).get(0));
		final ByteBuffer s = BufferPool.wrap("abc");
		assertEquals(3, s.remaining());
		// Reads two bytes from offset 1 without moving the buffer's position.
		assertEquals("bc", MemoryAllocator.toString(s, 1, 2));
		assertEquals(0, s.position());
		
		final FloatBuffer f = MemoryAllocator.newFloatBuffer(4);
		// Fills the given buffer and returns it, with two floats remaining, the length of the
		// array.
		assertSame(f, BufferPool.wrap(f, new float[] {1, 2}));
		assertEquals(2, f.remaining());
		
		final Mat4x4 m = MemoryAllocator.allocMat();
		MemoryAllocator.free(m);
		// A freed matrix is the one the next allocation hands back.
		assertSame(m, MemoryAllocator.allocMat());
		// Returned to the pool so it is free again for later use.
		MemoryAllocator.free(m);
	}
}
