/*
 * Checks how Batch lays vertex attributes and indices out in its byte buffers, and how
 * BatchBuffer, HwVao and Batch's shaders turn a batch into GL calls. Batches are built through
 * quad or by hand, always in the order reserve, alloc, put, rewind, and each test frees them at
 * the end. GL-facing tests hand a proxy IGL from FakeGL or shaderCode to the code under test, then
 * assert on the recorded call strings or on the shader sources. No real GL context is needed.
 */
package com.ixledex.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixledex.math.Vec3;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;

import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import app.render.BatchBuffer;

import org.junit.Test;

public class BatchTest {
	/** Records every GL call but glc* as "name(args)"; buffers show as their remaining bytes' count, uploads are kept. */
	private static final class FakeGL {
		final List<String> calls = new ArrayList<>();
		final List<ByteBuffer> uploads = new ArrayList<>();
		final GLc glc = new GLc(null);
		int nextId = 1;
		final IGL gl;
		
		FakeGL(final GLApiExt... ext) {
			// EnumSet.copyOf on a plain list throws IllegalArgumentException when the list is
			// empty, so a FakeGL needs at least one extension.
			final EnumSet<GLApiExt> supported = EnumSet.copyOf(Arrays.asList(ext));
			this.gl = (IGL)Proxy.newProxyInstance(IGL.class.getClassLoader(), new Class<?>[] {IGL.class}, (p, m, a) -> {
				final String n = m.getName();
				if (n.equals("isSupported")) return supported.contains(a[0]);
				if (n.equals("getGLc")) return this.glc;
				// Generated names count up from 1 across all glGen calls, so ids follow the order
				// of creation and are never 0.
				if (n.startsWith("glGen")) return this.nextId++;
				// glc calls return here, before anything is recorded, so they never appear in
				// calls.
				if (n.startsWith("glc")) return null;
				final StringBuilder s = new StringBuilder(n).append('(');
				for (int i = 0; a != null && i < a.length; i++) s.append(i > 0 ? "," : "").append(a[i] instanceof Buffer b ? "buf" + b.remaining() : String.valueOf(a[i]));
				this.calls.add(s.append(')').toString());
				if (n.equals("glBufferSubData")) {
					final ByteBuffer d = (ByteBuffer)a[2];
					// The data is copied through a duplicate, so the caller's buffer keeps its
					// position; the copy is flipped and in native order, so tests read it back
					// with absolute gets from 0.
					this.uploads.add(ByteBuffer.allocate(d.remaining()).order(ByteOrder.nativeOrder()).put(d.duplicate()).flip());
				}
				return m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? false : null;
			});
		}
	}
	
	/** A volatile quad batch at x offset dx: positions, uvs (u = i, v = -i), colors (red) and, if asked, normals. */
	private static Batch quad(final float dx, final boolean normals) {
		final Batch b = Batch.newVolatile();
		b.reserve(4, 6, 4);
		b.alloc(true, normals, true);
		// Positions are (dx + i, 10 + i, 20 + i), so vertex 3 of quad(0, ...) sits at (3, 13, 23);
		// a normal is passed even when alloc left normals out.
		for (int i = 0; i < 4; i++) b.putVertex(Batch.pos(dx + i, 10 + i, 20 + i), Batch.uv(i, -i), Batch.n(new Vec3(0, 0, 1)), Batch.c(1, 0, 0, 1));
		b.putQuadAsTriangles(0, 1, 2, 3);
		// The batch is rewound before it is handed out, as every test does before reading,
		// uploading or drawing a batch.
		b.rewind();
		return b;
	}
	
	@Test
	public void allocLaysAttributesOutAsBlocksAndQuadsAsTwoTriangles() {
		// Blocks lie back to back, one per attribute: 4 positions of 3 floats take 48 bytes, 4 uvs
		// of 2 floats take 32 (ending at 80), 4 normals of 3 floats take 48 (ending at 128), and 4
		// colors of 4 bytes take 16, giving 144.
		final Batch b = quad(0, true);
		assertEquals(48, b.texCoordOffset);
		assertEquals(80, b.normalOffset);
		assertEquals(128, b.colorOffset);
		assertEquals(144, b.getTotalByteSize(true, true, true));
		assertEquals(4, b.getNumVertices());
		assertEquals(6, b.getNumIndices());
		final ByteBuffer v = b.vertexBuffer;
		// Byte 36 is float 9, the x of vertex 3, which quad set to 0 + 3; offset 48 + 28 is the v
		// of vertex 3, which is -3; offset 88 is the z of the first normal.
		assertEquals(3f, v.getFloat(9 * 4), 0);
		assertEquals(-3f, v.getFloat(48 + 7 * 4), 0);
		assertEquals(1f, v.getFloat(80 + 2 * 4), 0);
		// The color (1, 0, 0, 1) is stored as one byte per channel, so red reads as 255 and green
		// as 0.
		assertEquals((byte)255, v.get(128));
		assertEquals(0, v.get(129));
		// putQuadAsTriangles(0, 1, 2, 3) splits the quad along the 0-2 diagonal into (0, 1, 2) and
		// (0, 2, 3), written as shorts because 4 vertices fit in 16 bits.
		final short[] expected = {0, 1, 2, 0, 2, 3};
		for (int i = 0; i < 6; i++) assertEquals(expected[i], b.indexBuffer.getShort(i * 2));
		b.free();
	}
	
	@Test
	public void indicesWidenTo32BitAboveTheShortRangeAndPutIndicesCountsFromZero() {
		final Batch b = Batch.newVolatile();
		// 70000 indices do not fit the short range, so alloc picks 32-bit indices even though only
		// 3 vertices are reserved.
		b.reserve(3, 70000, 4);
		b.alloc(false, false, false);
		assertFalse(b.useShortIndices);
		b.putIndex(70001);
		// After one explicit index, putIndices fills the other 69999 slots with 0, 1, 2 and so on,
		// whatever its starting slot, so slot 1 holds 0 and the last slot, 69999, holds 69998.
		b.putIndices();
		b.rewind();
		assertEquals(70000, b.getNumIndices());
		assertEquals(70001, b.indexBuffer.getInt(0));
		assertEquals(0, b.indexBuffer.getInt(4));
		assertEquals(69998, b.indexBuffer.getInt(69999 * 4));
		b.free();
	}
	
	@Test
	public void moreThan65536VerticesUse32BitIndicesEvenForFewIndices() {
		final Batch b = Batch.newVolatile();
		// Only 3 indices are reserved, but vertex numbers up to 69999 do not fit a short, so the
		// index buffer is read as ints.
		b.reserve(70000, 3, 4);
		b.alloc(false, false, false);
		b.putIndex(69999);
		b.rewind();
		assertEquals(69999, b.indexBuffer.getInt(0));
		b.free();
	}
	
	@Test
	public void persistentBatchDrawsTexCoordsFromTheirOwnBlock() {
		// Only the va extension is supported, so the texcoord pointer is handed a buffer whose
		// remaining values are the uv block alone, not the whole vertex buffer.
		final FakeGL f = new FakeGL(GLApiExt.va);
		final Batch b = Batch.newPersistent();
		b.reserve(4, 6, 4);
		b.alloc(true, false, false);
		for (int i = 0; i < 4; i++) b.putVertex(Batch.pos(i, 10 + i, 20 + i), Batch.uv(i, -i), null, null);
		b.putQuadAsTriangles(0, 1, 2, 3);
		b.rewind();
		b.drawWithShader(f.gl, null, 1, true, null);
		// the 4 uv pairs are 8 floats, read from the texcoord block
		assertTrue(f.calls.toString(), f.calls.contains("glTexCoordPointer(2,5126,0,buf8)"));
	}
	
	@Test
	public void bufferUploadsRequestedBlocksAndDrawsFromTheirOffsets() {
		final FakeGL f = new FakeGL(GLApiExt.vbo, GLApiExt.vao);
		final BatchBuffer bb = new BatchBuffer();
		final HwVao vao = HwVao.alloc(f.gl);
		final Batch b = quad(0, true);
		// Normals are left out: positions 48, uvs 32 and colors 16 bytes are packed back to back.
		bb.upload(f.gl, b, true, false, true);
		final ByteBuffer up = f.uploads.get(0);
		// 96 is 48 + 32 + 16 with no gap for normals; uvs start at 48, so 48 + 12 is the v of
		// vertex 1 (-1), and colors start at 80, so byte 84 is vertex 1's red.
		assertEquals(96, up.remaining());
		assertEquals(-1f, up.getFloat(48 + 3 * 4), 0);
		assertEquals((byte)255, up.get(80 + 4));
		// The second upload holds the 6 short indices, which take 12 bytes.
		assertEquals(12, f.uploads.get(1).remaining());
		f.calls.clear();
		// The recorded pointers put positions at location 0 with offset 0, uvs at location 1 with
		// offset 48 and colors at location 3 with offset 80: the packed offsets of the upload, not
		// the batch's own colorOffset of 128.
		bb.draw(f.gl, 1, vao, b, true, 0, 1, 2, 3);
		assertTrue(f.calls.contains("glVertexAttribPointer(0,3,5126,false,0,0)"));
		assertTrue(f.calls.contains("glVertexAttribPointer(1,2,5126,false,0,48)"));
		assertTrue(f.calls.contains("glVertexAttribPointer(3,4,5121,true,0,80)"));
		// Location 2 is never enabled because normals were not uploaded.
		assertFalse(f.calls.contains("glEnableVertexAttribArray(2)"));
		assertTrue(f.calls.contains("glDrawElements(4,6,5123,0)"));
		b.free();
	}
	
	@Test
	public void uploadsAppendAtAlignedOffsetsAndRestartWhenTheStoreIsFull() {
		final FakeGL f = new FakeGL(GLApiExt.vbo, GLApiExt.vao);
		final BatchBuffer bb = new BatchBuffer();
		final HwVao vao = HwVao.alloc(f.gl);
		// A quad without normals takes 96 vertex bytes and 12 index bytes, the same sizes as in
		// the upload test above.
		final Batch a = quad(0, false);
		bb.upload(f.gl, a, true, false, true);
		a.free();
		final Batch b = quad(100, false);
		// a is freed first, yet b still lands after it: its position pointer starts at 96 and its
		// indices at byte 12 of the index store.
		bb.upload(f.gl, b, true, false, true);
		f.calls.clear();
		bb.draw(f.gl, 1, vao, b, true, 0, 1, -1, 3);
		assertTrue(f.calls.contains("glVertexAttribPointer(0,3,5126,false,0,96)"));
		assertTrue(f.calls.contains("glDrawElements(4,6,5123,12)"));
		b.free();
		// 200 positions take 2400 bytes, more than the 2048 byte store: it grows to 3072 and starts over.
		final Batch big = Batch.newVolatile();
		big.reserve(200, 6, 4);
		big.alloc(false, false, false);
		for (int i = 0; i < 200; i++) big.putVertex(Batch.pos(i, 0, 0), null, null, null);
		// The repeated 2 makes a degenerate quad, which is enough to give the batch its 6 indices.
		big.putQuadAsTriangles(0, 1, 2, 2);
		big.rewind();
		f.calls.clear();
		// The store is reallocated with null data, and the 2400 position bytes are written from
		// offset 0 rather than after b.
		bb.upload(f.gl, big, false, false, false);
		assertTrue(f.calls.contains("glBufferData(34962,3072,null,35040)"));
		assertTrue(f.calls.contains("glBufferSubData(34962,0,buf2400)"));
		big.free();
	}
	
	/** One draw's use of vao: bind, an attribute per (location, divisor) pair, bindEnd, unbind. */
	private static void use(final IGL gl, final HwVao vao, final int... locationDivisors) {
		vao.bind(gl);
		// Pairs are read two at a time, so the varargs length must be even; every attribute gets
		// the same size, type, stride and offset, and only the location and the divisor vary.
		for (int i = 0; i < locationDivisors.length; i += 2) vao.enableVertexAttribArray(gl, locationDivisors[i], 4, 5126, false, 0, 0, locationDivisors[i + 1]);
		vao.bindEnd(gl);
		vao.unbind(gl);
	}
	
	@Test
	public void sharedVaoDisablesArraysAndDivisorsLeftByAnEarlierDraw() {
		final FakeGL f = new FakeGL(GLApiExt.vao, GLApiExt.instancing);
		final HwVao vao = HwVao.alloc(f.gl);
		use(f.gl, vao, 0, 0, 3, 1);
		assertTrue(f.calls.contains("glVertexAttribDivisor(3,1)"));
		f.calls.clear();
		// Location 0 is still enabled from the first draw, so no enable is sent for it, while
		// location 3's divisor of 1 has to be set back to 0.
		use(f.gl, vao, 0, 0, 3, 0, -1, 0);
		assertFalse(f.calls.contains("glEnableVertexAttribArray(0)"));
		assertTrue(f.calls.contains("glVertexAttribDivisor(3,0)"));
		f.calls.clear();
		// Dropping location 3 gives exactly one disable call, for location 3; location 0 is left
		// as it was.
		use(f.gl, vao, 0, 0);
		assertEquals(List.of("glDisableVertexAttribArray(3)"), f.calls.stream().filter(c -> c.startsWith("glDisable")).toList());
	}
	
	/** Vertex and fragment code of the shader Batch.getShader builds for quad(): a GL that compiles anything. */
	private static List<String> shaderCode(final boolean textured, final boolean alphaTest) {
		final List<String> sources = new ArrayList<>();
		final GLc glc = new GLc(null);
		// Only the shader extension is supported; status queries get 1 written into their result
		// buffer, which lets isLoaded below succeed, and uniform and attribute lookups return -1.
		final IGL gl = (IGL)Proxy.newProxyInstance(IGL.class.getClassLoader(), new Class<?>[] {IGL.class}, (p, m, a) -> switch (m.getName()) {
			case "isSupported" -> a[0] == GLApiExt.shader;
			case "getGLc" -> glc;
			case "glShaderSource" -> sources.add((String)a[1]);
			case "glGetShader", "glGetProgram" -> ((IntBuffer)a[2]).put(0, 1);
			case "glCreateShader", "glCreateProgram" -> 1;
			case "glGetUniformLocation", "glGetAttribLocation" -> -1;
			default -> m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? false : null;
		});
		final Batch b = quad(0, false);
		assertTrue(b.getShader(gl, textured, alphaTest, false, null).isLoaded());
		b.free();
		return sources;
	}
	
	@Test
	public void spriteShadersSampleTheDiffuseMapTimesVertexColours() {
		// Three programs are built: textured, textured with alpha test, and untextured, each for
		// quad's layout of uvs and colors.
		final List<String> textured = shaderCode(true, false), tested = shaderCode(true, true), plain = shaderCode(false, false);
		// The pattern accepts either attribute or in, so it holds for both GLSL declaration
		// styles; the (?s) flag lets .* run across line breaks.
		assertTrue(textured.get(0).matches("(?s).*\\b(attribute|in) MEDIUMP vec2 uv;.*"));
		assertTrue(textured.get(0).matches("(?s).*\\b(attribute|in) LOWP vec4 color;.*"));
		assertTrue(textured.get(1).contains("uniform sampler2D diffuseMap;"));
		assertFalse(textured.get(1).contains("uniformColor"));
		assertFalse(textured.get(1).contains("discard"));
		// Only the alpha-tested variant adds discard to its fragment code.
		assertTrue(tested.get(1).contains("discard"));
		assertFalse(plain.get(1).contains("diffuseMap"));
		assertTrue(plain.get(0).matches("(?s).*\\b(attribute|in) LOWP vec4 color;.*"));
		assertFalse(plain.get(1).contains("uniformColor"));
	}
}
