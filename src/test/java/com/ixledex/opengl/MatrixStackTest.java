/*
 * Checks two parts of the OpenGL layer. The first is MatrixStack: push copies the current top,
 * multiply and multiply3x4 compose onto the top, pop restores the entry below, set and push(m)
 * store copies, and an empty stack throws EmptyStackException. The second is
 * GLApiExt.checkOpenGLSupport, which turns a context's version and extension strings into one flag
 * per GLApiExt constant. A dynamic proxy stands in for IGL, so the support checks need no real
 * context.
 */
package com.ixledex.opengl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.helper.MatrixStack;

import java.lang.reflect.Proxy;
import java.util.EmptyStackException;

import org.junit.Test;

public class MatrixStackTest {
	/**
	 * Absolute tolerance for comparing matrix entries and transformed points.
	 */
	private static final float EPS = 1e-5f;
	
	/**
	 * fail() throws an AssertionError, which these catch blocks do not catch, so a peek or pop
	 * that returns normally fails the test.
	 */
	private static void assertEmpty(final MatrixStack s) {
		assertEquals(0, s.depth());
		try { s.peek(); fail(); } catch(final EmptyStackException e) { /* expected */ }
		try { s.pop(); fail(); } catch(final EmptyStackException e) { /* expected */ }
	}
	
	@Test
	public void pushCopiesTheTopAndPopRestoresIt() {
		final MatrixStack s = new MatrixStack();
		assertEmpty(s);
		// Pushing onto an empty stack yields the identity, since there is no top to copy.
		assertTrue(s.push().isIdentity());
		final Mat4x4 t = Mat4x4.identity().setTranslationWorld(new Vec3(1, 2, 3));
		// The top is the identity, so composing t onto it leaves exactly t, and the next push
		// copies t.
		s.multiply3x4(t);
		final Mat4x4 top = s.push();
		assertArrayEquals(t.m, top.m, EPS);
		s.multiply(Mat4x4.identity().scale(new Vec3(2, 2, 2)));
		// the pushed transform acts first: translate(scale(p))
		final Vec3 p = s.peek().multiply(new Vec3(), new Vec3(1, 1, 1));
		// Worked through: (1, 1, 1) scaled by 2 gives (2, 2, 2), and translating by (1, 2, 3)
		// gives (3, 4, 5).
		assertEquals(0, p.distance(new Vec3(3, 4, 5)), EPS);
		assertEquals(2, s.depth());
		s.pop();
		// Pop discards the scaled copy and leaves the pushed-from entry holding t.
		assertArrayEquals(t.m, s.peek().m, EPS);
		
		// push(m) and set(m) keep copies: later writes to m do not reach the stack
		final Mat4x4 m = Mat4x4.identity().setTranslationWorld(new Vec3(5, 0, 0));
		assertNotSame(m, s.push(m));
		// set stores a copy, so resetting t to identity afterwards does not change the stack.
		s.set(t);
		t.setIdentity();
		// Entry 13 is the y translation in this column-major layout, so it still reads 2 from the
		// translation (1, 2, 3).
		assertEquals(2, s.peek().m[13], EPS);
		s.clear();
		assertEmpty(s);
		// set is also accepted on an empty stack, and the returned top holds m's entries.
		assertArrayEquals(m.m, s.set(m).m, EPS);
	}
	
	@Test
	public void multiply3x4DropsTheProjectiveRowThatMultiplyKeeps() {
		final Mat4x4 proj = new Mat4x4().setPerspectiveProjection(1f, 1.5f, 0.1f, 100f);
		final MatrixStack full = new MatrixStack();
		full.push();
		// Composing onto the identity keeps all 16 projection entries, including the projective
		// bottom row.
		assertArrayEquals(proj.m, full.multiply(proj).m, EPS);
		final MatrixStack affine = new MatrixStack();
		affine.push();
		final Mat4x4 a = affine.multiply3x4(proj);
		// In column-major order, entries 3, 7, 11 and 15 form the bottom row, and multiply3x4 must
		// leave it exactly 0 0 0 1 (tolerance 0).
		assertArrayEquals(new float[] {0, 0, 0, 1}, new float[] {a.m[3], a.m[7], a.m[11], a.m[15]}, 0f);
	}
	
	/** An IGL that answers only GL_VERSION and GL_EXTENSIONS; any other call fails the test. */
	private static IGL fakeGL(final String version, final String extensions) {
		// The handler answers by method name and first argument only; args[0] is unboxed as an
		// Integer code.
		return (IGL)Proxy.newProxyInstance(IGL.class.getClassLoader(), new Class<?>[] {IGL.class}, (proxy, method, args) -> {
			if(method.getName().equals("glGetString") && (Integer)args[0] == 0x1F02) return version;
			if(method.getName().equals("glGetString") && (Integer)args[0] == 0x1F03) return extensions;
			throw new AssertionError("unexpected call " + method.getName());
		});
	}
	
	@Test
	public void supportComesFromVersionOrWholeExtensionNames() {
		final boolean[] s = GLApiExt.checkOpenGLSupport(fakeGL("2.1 Mesa 23.2.1",
				"GL_EXT_framebuffer_object GL_ARB_vertex_array_object GL_EXT_texture_compression_s3tc_srgb GL_ARB_instanced_arrays"), false);
		// One flag per GLApiExt constant, read by ordinal.
		assertEquals(GLApiExt.values().length, s.length);
		assertTrue(s[GLApiExt.shader.ordinal()] && s[GLApiExt.vbo.ordinal()] && s[GLApiExt.fixedPipeline.ordinal()]);
		assertTrue(s[GLApiExt.fbo.ordinal()] && s[GLApiExt.vao.ordinal()]);
		// EXT framebuffers cannot mix attachment formats; a longer name is not the extension itself;
		// instancing needs both draw_instanced and instanced_arrays
		assertFalse(s[GLApiExt.fboMixed.ordinal()] || s[GLApiExt.textureCompressedS3tc.ordinal()] || s[GLApiExt.instancing.ordinal()]);
		assertFalse(s[GLApiExt.ubo.ordinal()] || s[GLApiExt.queryTimer.ordinal()]);
	}
	
	@Test
	public void coreContextsLoseTheFixedPipelineWhateverTheirVersion() {
		// A null extension string leaves only what the 3.3 version number and the true second
		// argument imply.
		final boolean[] core = GLApiExt.checkOpenGLSupport(fakeGL("3.3 (Core Profile) Mesa 23.2.1", null), true);
		assertTrue(core[GLApiExt.ubo.ordinal()] && core[GLApiExt.instancing.ordinal()] && core[GLApiExt.fboMixed.ordinal()]);
		assertFalse(core[GLApiExt.shaderCompute.ordinal()] || core[GLApiExt.tesselationShader.ordinal()]);
		assertFalse(core[GLApiExt.fixedPipeline.ordinal()] || core[GLApiExt.va.ordinal()]
				|| core[GLApiExt.textureLuminanceAlpha.ordinal()] || core[GLApiExt.textureClamp.ordinal()]);
		
		// Versions become major * 10 + minor: "3.2" gives 32 after the "OpenGL ES" prefix, "4.6.0"
		// gives 46 with the third part ignored, and no number gives 0.
		assertEquals(32, GLApiExt.parseVersion("OpenGL ES 3.2 Mesa 23.2.1"));
		assertEquals(46, GLApiExt.parseVersion("4.6.0 NVIDIA 535.54"));
		assertEquals(0, GLApiExt.parseVersion("unknown"));
		// no version string: only what a compatibility context has by definition
		final boolean[] none = GLApiExt.checkOpenGLSupport(fakeGL(null, ""), false);
		assertTrue(none[GLApiExt.fixedPipeline.ordinal()] && none[GLApiExt.va.ordinal()]);
		assertFalse(none[GLApiExt.shader.ordinal()] || none[GLApiExt.multiTexturing.ordinal()]);
	}
}
