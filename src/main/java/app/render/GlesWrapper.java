/*
 * Adapts the IGL interface to a JOGL GL2ES1 fixed-function context held in the public gl field,
 * which the constructor leaves unset, so it must be assigned before any method that forwards to it
 * runs. Most methods pass their arguments straight to the matching GL2ES1 call, with overloads
 * choosing the int, float or array variant and the glc matrix loads going through the modelview
 * and projection matrix stacks. isSupported builds a capability table once from fixed per-enum
 * answers. Shader, generic-attribute, instancing, compute, buffer-mapping and 3D-texture methods
 * throw, while framebuffer, query, uniform-block and a few state methods do nothing or return 0. A
 * one-int scratch buffer is reused by several calls for scalar results and object ids.
 */
package app.render;

import com.ixledex.io.log.Log;
import com.ixledex.memory.BufferPool;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.LoaderLoop;
import com.jogamp.opengl.GL2ES1;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
 * Final and implementing IGL, so other code reaches GL only through the interface methods, and
 * every method here is final as well.
 */
public final class GlesWrapper implements IGL {
	/**
	 * Public and not set by the constructor; each forwarding method dereferences it on every call,
	 * so it must refer to a usable GL2ES1 before the first such call, and reassigning it redirects
	 * all later calls.
	 */
	public GL2ES1 gl;
	/**
	 * One-int scratch buffer allocated once; glGetInteger, glGenBuffer, glDeleteBuffer and
	 * glGenTexture write slot 0 and read it back within the same call, so its value lasts only
	 * until the next of those calls.
	 */
	private final IntBuffer intResult;
	/**
	 * Null until the first isSupported call, then an array indexed by GLApiExt ordinal whose
	 * length equals the number of enum constants.
	 */
	private boolean[] extensionSupport;
	/**
	 * A separate GLc built from the constructor argument; getGLc hands out this instance, not the
	 * one the caller passed in.
	 */
	private final GLc glc;

	/**
	 * Only the GLc copy and the scratch buffer are created here; gl stays null until assigned from
	 * outside.
	 */
	public GlesWrapper(final GLc glc) {
		this.glc = new GLc(glc);
		intResult = MemoryAllocator.newIntBuffer(1);
	}

	@Override
	public final boolean isSupported(final GLApiExt ext) {
		// support table is built once, on first query
		if (extensionSupport == null) {
			// The table is filled in a local array and stored in the field only after the loop
			// ends, so an exception partway through leaves the field null and the next call starts
			// the build again.
			final boolean[] result = new boolean[GLApiExt.values().length];
			for (GLApiExt gLApiExt : GLApiExt.values()) {
				boolean supported = false;
				// The answers are fixed per constant and do not consult gl, so this method gives
				// the same result on any context and can run before gl is assigned.
				switch (gLApiExt) {
					case blendEq:
						supported = false;
						break;
					case fixedPipeline:
						supported = true;
						break;
					case multiTexturing:
						supported = true;
						break;
					case queryTimer:
						supported = false;
						break;
					case texture3D:
						supported = false;
						break;
					case textureAlphaToCoverage:
						supported = true;
						break;
					case textureAnisotropic:
						supported = false;
						break;
					case textureClamp:
						supported = true;
						break;
					case textureClampToEdge:
						supported = true;
						break;
					case textureClampToBorder:
						supported = false;
						break;
					case textureLodBias:
						supported = false;
						break;
					case textureCompressed:
						supported = true;
						break;
					case textureCompressed3dc:
						supported = false;
						break;
					case textureCompressedEtc1:
						supported = false;
						break;
					case textureCompressedHwMipmap:
						supported = false;
						break;
					case textureCompressedLatc:
						supported = false;
						break;
					case textureCompressedRgtc:
						supported = false;
						break;
					case textureCompressedS3tc:
						supported = false;
						break;
					case textureCubeMap:
						supported = true;
						break;
					case textureFloat:
						supported = false;
						break;
					case textureHwMipmap:
						supported = true;
						break;
					case textureLuminanceAlpha:
						supported = true;
						break;
					case textureNpod:
						supported = false;
						break;
					case textureParamLodBias:
						supported = false;
						break;
					case va:
						supported = true;
						break;
					case vao:
						supported = false;
						break;
					case vbo:
						supported = true;
						break;
					case vboMap:
						supported = false;
						break;
					case fbo:
						supported = false;
						break;
					case fboMixed:
						supported = false;
						break;
					case instancing:
						supported = false;
						break;
					case mrt:
						supported = false;
						break;
					case shader:
						supported = false;
						break;
					case shaderCompute:
						supported = false;
						break;
					case shaderDerivative:
						supported = false;
						break;
					case tesselationShader:
						supported = false;
						break;
					case targetMultisample:
						supported = false;
						break;
					case ubo:
						supported = false;
						break;
					// Reached only for a GLApiExt constant with no case above, so adding a
					// constant to the enum without a case here makes the first isSupported call
					// throw.
					default:
						throw new RuntimeException();
				}
				// Indexing by ordinal keeps the table aligned with the enum; for example
				// fixedPipeline stores true at its own ordinal, and isSupported(fixedPipeline)
				// later reads that same slot.
				result[gLApiExt.ordinal()] = supported;
				// Logging happens only during the single build pass, so each supported capability
				// is printed once per instance.
				if (supported) {
					Log.printf("Extension:%s\n", gLApiExt.name());
				}
			}
			extensionSupport = result;
		}
		// After the first call this is a plain array lookup; the table is never rebuilt once
		// stored.
		return extensionSupport[ext.ordinal()];
	}

	@Override
	public final int glGetError() {
		// GL returns one recorded error flag per call and clears it, so a caller draining errors
		// must loop until this returns 0.
		return gl.glGetError();
	}

	@Override
	public final void glEnable(final int cap) {
		gl.glEnable(cap);
	}

	@Override
	public final void glDisable(final int cap) {
		gl.glDisable(cap);
	}

	@Override
	public final boolean glIsEnabled(final int cap) {
		return gl.glIsEnabled(cap);
	}

	@Override
	public final int glGetInteger(final int pname) {
		// Slot 0 is read after glGetIntegerv fills it, so only the first value written for pname
		// comes back; pnames that yield several values need a larger buffer than this method
		// offers.
		final IntBuffer intResult = this.intResult;
		gl.glGetIntegerv(pname, intResult);
		return intResult.get(0);
	}

	@Override
	public final void glGetFloat(final int pname, final FloatBuffer fb) {
		// Results go into the caller's buffer, which must have room for every value the pname
		// yields.
		gl.glGetFloatv(pname, fb);
	}

	@Override
	public final void glClear(final int mask) {
		// mask is a bitwise OR of buffer bits, so colour, depth and stencil can be cleared in one
		// call.
		gl.glClear(mask);
	}

	@Override
	public final void glReadPixels(final int x, final int y, final int width, final int height, final int format,
			final int type, final ByteBuffer pixels) {
		gl.glReadPixels(x, y, width, height, format, type, pixels);
	}

	@Override
	public final void glReadPixels(final int x, final int y, final int width, final int height, final int format,
			final int type, final FloatBuffer pixels) {
		gl.glReadPixels(x, y, width, height, format, type, pixels);
	}

	@Override
	public final void glDepthMask(final boolean flag) {
		gl.glDepthMask(flag);
	}

	@Override
	public final void glClearColor(final float red, final float green, final float blue, final float alpha) {
		gl.glClearColor(red, green, blue, alpha);
	}

	@Override
	public final void glColorMask(final boolean red,final boolean green,final boolean blue,final boolean alpha) {
		gl.glColorMask(red, green, blue, alpha);
	}

	@Override
	public final void glClearDepth(final double depth) {
		gl.glClearDepth(depth);
	}

	@Override
	public final void glDepthFunc(final int func) {
		gl.glDepthFunc(func);
	}

	@Override
	public final void glClearStencil(final int s) {
		gl.glClearStencil(s);
	}

	@Override
	public final void glStencilFunc(final int func, final int ref, final int mask) {
		gl.glStencilFunc(func, ref, mask);
	}

	@Override
	public final void glStencilOp(final int fail, final int zfail, final int zpass) {
		gl.glStencilOp(fail, zfail, zpass);
	}

	@Override
	public final void glBlendFunc(final int sfactor, final int dfactor) {
		gl.glBlendFunc(sfactor, dfactor);
	}

	@Override
	public final void glBlendEquation(final int equation) {
		// isSupported reports blendEq as false, matching this method throwing on every call.
		throw new RuntimeException();
	}

	@Override
	public final void glAlphaFunc(final int func, final float ref) {
		// Part of the fixed-function alpha test, which applies only while the alpha test
		// capability is enabled.
		gl.glAlphaFunc(func, ref);
	}

	@Override
	public final void glFog(final int pname, final int param) {
		// The int overload widens param to float and sends it through glFogf, so an integer value
		// such as a fog mode enum reaches GL as the same number in float form.
		gl.glFogf(pname, param);
	}

	@Override
	public final void glFog(final int pname, final float param) {
		gl.glFogf(pname, param);
	}

	@Override
	public final void glFog(final int pname, final FloatBuffer param) {
		gl.glFogfv(pname, param);
	}

	/**
	 * Ignores its arguments and makes no GL call, so the rasterization mode stays whatever the
	 * context already uses.
	 */
	@Override
	public final void glPolygonMode(final int face, final int mode) {
	}

	@Override
	public final void glCullFace(final int mode) {
		gl.glCullFace(mode);
	}

	@Override
	public final void glLineWidth(final float width) {
		gl.glLineWidth(width);
	}

	@Override
	public final GLc getGLc() {
		return glc;
	}

	@Override
	public final void glcLoadModelview(final FloatBuffer mat) {
		// The matrix mode is left at modelview, the same mode glcLoadProjection restores after it
		// runs.
		gl.glMatrixMode(GL2ES1.GL_MODELVIEW);
		gl.glLoadMatrixf(mat);
	}

	@Override
	public final void glcLoadProjection(final FloatBuffer mat) {
		gl.glMatrixMode(GL2ES1.GL_PROJECTION);
		// glLoadMatrixf replaces the current projection matrix outright; it does not multiply onto
		// it.
		gl.glLoadMatrixf(mat);
		// Switching back keeps the context in modelview mode between calls, so later
		// fixed-function matrix calls are not silently applied to the projection stack.
		gl.glMatrixMode(GL2ES1.GL_MODELVIEW);
	}

	@Override
	public final void glcLight(final int light, final int pname, final float param) {
		gl.glLightf(light, pname, param);
	}

	@Override
	public final void glcLight(final int light, final int pname, final FloatBuffer param) {
		gl.glLightfv(light, pname, param);
	}

	@Override
	public final void glcLightModel(final int pname, final float param) {
		gl.glLightModelf(pname, param);
	}

	@Override
	public final void glcLightModel(final int pname, final FloatBuffer param) {
		gl.glLightModelfv(pname, param);
	}

	@Override
	public final void glcMaterial(final int face, final int pname, final FloatBuffer param) {
		gl.glMaterialfv(face, pname, param);
	}

	@Override
	public final void glcMaterial(final int face, final int pname, final float param) {
		gl.glMaterialf(face, pname, param);
	}

	@Override
	public final void glViewport(final int x, final int y, final int width, final int height) {
		gl.glViewport(x, y, width, height);
	}

	@Override
	public final void glScissor(final int x, final int y, final int width, final int height) {
		gl.glScissor(x, y, width, height);
	}

	@Override
	public final void glcColor(final byte red, final byte green, final byte blue, final byte alpha) {
		// glColor4ub reads each byte as unsigned, so a Java byte of -1 means 255, full intensity,
		// and 127 means about half.
		gl.glColor4ub(red, green, blue, alpha);
	}

	@Override
	public final void glPolygonOffset(final float factor, final float units) {
		gl.glPolygonOffset(factor, units);
	}

	@Override
	public final void glEnableClientState(final int array) {
		gl.glEnableClientState(array);
	}

	@Override
	public final void glDisableClientState(final int array) {
		gl.glDisableClientState(array);
	}

	@Override
	public final void glEnableVertexAttribArray(final int index) {
		// isSupported reports shader as false; geometry in this class is described through the
		// client-state pointer methods instead of generic attributes.
		throw new RuntimeException();
	}

	@Override
	public final void glDisableVertexAttribArray(final int index) {
		throw new RuntimeException();
	}

	@Override
	public final void glVertexPointer(final int size, final int type, final int stride, final long pointer) {
		// The long overloads pass pointer as a byte offset into the currently bound array buffer,
		// while the buffer overloads below point GL at client memory.
		gl.glVertexPointer(size, type, stride, pointer);
	}

	@Override
	public final void glNormalPointer(final int type, final int stride, final long pointer) {
		gl.glNormalPointer(type, stride, pointer);
	}

	@Override
	public final void glTexCoordPointer(final int size, final int type, final int stride, final long pointer) {
		gl.glTexCoordPointer(size, type, stride, pointer);
	}

	@Override
	public final void glColorPointer(final int size, final int type, final int stride, final long pointer) {
		gl.glColorPointer(size, type, stride, pointer);
	}

	@Override
	public final void glVertexPointer(final int size, final int type, final int stride, final FloatBuffer pointer) {
		gl.glVertexPointer(size, type, stride, pointer);
	}

	@Override
	public final void glNormalPointer(final int type, final int stride, final FloatBuffer pointer) {
		gl.glNormalPointer(type, stride, pointer);
	}

	@Override
	public final void glTexCoordPointer(final int size, final int type, final int stride, final FloatBuffer pointer) {
		gl.glTexCoordPointer(size, type, stride, pointer);
	}

	@Override
	public final void glColorPointer(final int size, final int type, final int stride, final ByteBuffer pointer) {
		// Colours arrive as a ByteBuffer, which pairs with an unsigned-byte type, while positions,
		// normals and texture coordinates take FloatBuffers.
		gl.glColorPointer(size, type, stride, pointer);
	}

	@Override
	public final void glVertexAttribPointer(final int index, final int size, final int type, final boolean normalized,
			final int stride, final ByteBuffer buffer) {
		throw new RuntimeException();
	}

	@Override
	public final void glVertexAttribPointer(final int index, final int size, final int type, final boolean normalized,
			final int stride, final FloatBuffer buffer) {
		throw new RuntimeException();
	}

	@Override
	public final void glVertexAttribPointer(final int index, final int size, final int type, final boolean normalized,
			final int stride, final long offset) {
		throw new RuntimeException();
	}

	@Override
	public final void glDrawElements(final int mode, final int count, final int type, final IntBuffer indices) {
		// Indices are read from client memory, so type must match the element width of the buffer,
		// for example GL_UNSIGNED_INT with an IntBuffer and GL_UNSIGNED_SHORT with a ShortBuffer.
		gl.glDrawElements(mode, count, type, indices);
	}

	@Override
	public final void glDrawElements(final int mode, final int count, final int type, final ShortBuffer indices) {
		gl.glDrawElements(mode, count, type, indices);
	}

	@Override
	public final void glDrawElements(final int mode, final int count, final int type, final int offset) {
		// Here offset is a byte offset into the currently bound element array buffer rather than a
		// client pointer.
		gl.glDrawElements(mode, count, type, offset);
	}

	@Override
	public final int glGetUniformBlockIndex(final int program, final String uniformBlockName) {
		// Returns 0 without calling GL; isSupported reports ubo as false.
		return 0;
	}

	@Override
	public final void glGetActiveUniformBlock(final int program, final int index, final int pname, final IntBuffer params) {
	}

	@Override
	public final void glGetUniformIndices(final int program, final String[] uniformName, final IntBuffer uniformIndices) {
	}

	@Override
	public final void glGetActiveUniforms(final int program, final IntBuffer uniformIndices,
			final int pname, final IntBuffer params) {
	}

	@Override
	public final void glUniformBlockBinding(final int program, final int uniformBlockIndex,
			final int uniformBlockBinding) {
	}

	@Override
	public final void glBindBufferRange(final int target, final int index, final int buffer,
			final int offset, final int size) {
	}

	@Override
	public final void glDispatchCompute(final int num_groups_x, final int num_groups_y, final int num_groups_z) {
		// isSupported reports shaderCompute as false, matching this method throwing.
		throw new RuntimeException();
	}

	@Override
	public final void glMemoryBarrier(final int bars) {
		throw new RuntimeException();
	}

	@Override
	public final void glVertexAttribDivisor(final int index, final int divisor) {
		// isSupported reports instancing as false, matching the instancing methods throwing.
		throw new RuntimeException();
	}

	@Override
	public final void glDrawElementsInstanced(final int mode, final int count, final int type,
			final ShortBuffer indices, final int instancecount) {
		throw new RuntimeException();
	}

	@Override
	public final void glDrawElementsInstanced(final int mode, final int count, final int type,
			final IntBuffer indices, final int instancecount) {
		throw new RuntimeException();
	}

	@Override
	public final void glDrawElementsInstanced(final int mode, final int count, final int type, final long offset,
			final int instancecount) {
		throw new RuntimeException();
	}

	@Override
	public final int glGenBuffer() {
		final IntBuffer result = this.intResult;
		// Slot 0 is cleared first, so if GL writes no id the method returns 0, a value GL never
		// hands out as a buffer name.
		result.put(0, 0);
		gl.glGenBuffers(1, result);
		return result.get(0);
	}

	@Override
	public final void glDeleteBuffer(final int buffer) {
		final IntBuffer result = this.intResult;
		// glDeleteBuffers takes an array of names, so the single id is placed in the scratch slot
		// and a count of 1 is passed.
		result.put(0, buffer);
		gl.glDeleteBuffers(1, result);
	}

	@Override
	public final void glBindBuffer(final int target, final int buffer) {
		gl.glBindBuffer(target, buffer);
	}

	@Override
	public final void glBufferData(final int target, final int size, final ByteBuffer data, final int usage) {
		gl.glBufferData(target, size, data, usage);
	}

	@Override
	public final void glBufferSubData(final int target, final int offset, final ByteBuffer data) {
		// The size is the data's remaining bytes, so only the span from position to limit is
		// uploaded; for example position 4 and limit 20 upload 16 bytes starting at offset.
		gl.glBufferSubData(target, offset, data.remaining(), data);
	}

	@Override
	public final ByteBuffer glMapBuffer(final int target, final int accessMode) {
		// isSupported reports vboMap as false, matching this method throwing.
		throw new RuntimeException();
	}

	@Override
	public final void glUnmapBuffer(final int target) {
		throw new RuntimeException();
	}

	@Override
	public final int glGenVertexArray() {
		// Returns 0 without calling GL; isSupported reports vao as false.
		return 0;
	}

	@Override
	public final void glBindVertexArray(final int description) {
		throw new RuntimeException();
	}

	@Override
	public final void glDeleteVertexArray(final int description) {
		throw new RuntimeException();
	}

	@Override
	public final int glCreateShader(final int typeOfShader) {
		// Returns 0 without calling GL, and the shader methods after it throw; isSupported reports
		// shader as false.
		return 0;
	}

	@Override
	public final void glShaderSource(final int shader, final String code) {
		throw new RuntimeException();
	}

	@Override
	public final void glCompileShader(final int shader) {
		throw new RuntimeException();
	}

	@Override
	public final void glGetShader(final int shader, final int statusType, final IntBuffer status) {
		status.put(0, 0);
		throw new RuntimeException();
	}

	@Override
	public final String glGetShaderInfoLog(final int id) {
		throw new RuntimeException();
	}

	@Override
	public final void glDeleteShader(final int id) {
		throw new RuntimeException();
	}

	@Override
	public final int glCreateProgram() {
		throw new RuntimeException();
	}

	@Override
	public final void glAttachShader(final int program, final int shader) {
		throw new RuntimeException();
	}

	@Override
	public final void glLinkProgram(final int program) {
		throw new RuntimeException();
	}

	@Override
	public final void glGetProgram(final int program, final int statusType, final IntBuffer status) {
		throw new RuntimeException();
	}

	@Override
	public final String glGetProgramInfoLog(final int program) {
		throw new RuntimeException();
	}

	@Override
	public final void glValidateProgram(final int program) {
		throw new RuntimeException();
	}

	@Override
	public final void glDeleteProgram(final int program) {
		throw new RuntimeException();
	}

	@Override
	public final void glUseProgram(final int program) {
		throw new RuntimeException();
	}

	@Override
	public final void glGetActiveAttrib(final int programId, final int index, final int nameBufferSize,
			final IntBuffer lengthBuffer, final IntBuffer sizeBuffer, final IntBuffer typeBuffer,
			final ByteBuffer nameBuffer) {
		throw new RuntimeException();
	}

	@Override
	public final int glGetAttribLocation(final int shaderProgram, final String name) {
		throw new RuntimeException();
	}

	@Override
	public final void glBindAttribLocation(final int shaderProgram, final int shaderAttributeSlot,
			final String name) {
		throw new RuntimeException();
	}

	@Override
	public final void glGetActiveUniform(final int programId, final int index, final int nameBufferSize,
			final IntBuffer lengthBuffer, final IntBuffer sizeBuffer, final IntBuffer typeBuffer,
			final ByteBuffer nameBuffer) {
		throw new RuntimeException();
	}

	@Override
	public final int glGetUniformLocation(final int shaderProgram, final String name) {
		throw new RuntimeException();
	}

	@Override
	public final void glUniform(final int location, final int v0) {
		throw new RuntimeException();
	}

	@Override
	public final void glUniform(final int location, final float v0) {
		throw new RuntimeException();
	}

	@Override
	public final void glUniform(final int location, final float v0, final float v1) {
		throw new RuntimeException();
	}

	@Override
	public final void glUniform(final int location, final float v0, final float v1, final float v2) {
		throw new RuntimeException();
	}

	@Override
	public final void glUniform(final int location, final float v0, final float v1, final float v2, final float v3) {
		throw new RuntimeException();
	}

	@Override
	public final void glUniformMatrix3(final int location, final int count, final boolean transpose, final FloatBuffer value) {
		throw new RuntimeException();
	}

	@Override
	public final void glUniformMatrix4(final int location, final int count, final boolean transpose, final FloatBuffer value) {
		throw new RuntimeException();
	}

	@Override
	public final boolean glIsTexture(final int id) {
		return gl.glIsTexture(id);
	}

	@Override
	public final void glActiveTexture(final int textureUnit) {
		gl.glActiveTexture(textureUnit);
	}

	@Override
	public final void glBindTexture(final int target, final int texture) {
		// The bind goes through first; the step below adds work only when unbinding.
		gl.glBindTexture(target, texture);
		// unbinding on the loader thread flushes the pending texture commands
		if (texture == 0) {
			// Nonzero binds, and unbinds made on any thread other than the loader's, skip the
			// flush and cost nothing extra.
			if (LoaderLoop.isCurrentThread()) {
				gl.glFlush();
			}
		}
	}

	@Override
	public final void glBindImageTexture(final int unit, final int texture, final int level, final boolean layered, final int layer, final int access, final int format) {
		throw new RuntimeException();
	}

	@Override
	public final int glGenTexture() {
		// The new texture id is read back from the shared scratch slot right after GL writes it.
		final IntBuffer result = intResult;
		gl.glGenTextures(1, result);
		return result.get(0);
	}

	@Override
	public final void glGenerateMipmap(final int target) {
		// isSupported reports textureHwMipmap as true, so callers relying on that flag reach this
		// forwarding call.
		gl.glGenerateMipmap(target);
	}

	@Override
	public final void glDeleteTexture(final int id) {
		// The id is wrapped through BufferPool rather than intResult, so this call leaves the
		// scratch slot untouched.
		gl.glDeleteTextures(1, BufferPool.wrap(id));
	}

	@Override
	public final void glTexImage2D(final int target, final int level, final int internalformat, final int width, final int height, final int border, final int format, final int type, final ByteBuffer pixels) {
		gl.glTexImage2D(target, level, internalformat, width, height, border, format, type, pixels);
	}

	@Override
	public final void glTexImage3D(final int target, final int level, final int internalformat, final int width, final int height, final int depth, final int border, final int format, final int type, final ByteBuffer pixels) {
		// isSupported reports texture3D as false, matching this method throwing.
		throw new RuntimeException();
	}

	@Override
	public final void glTexSubImage2D(final int target, final int level, final int xoffset, final int yoffset,
			final int width, final int height, final int format, final int type, final ByteBuffer pixels) {
		// Updates a region of an already allocated level; xoffset plus width and yoffset plus
		// height must fit inside it.
		gl.glTexSubImage2D(target, level, xoffset, yoffset, width, height, format, type, pixels);
	}

	/**
	 * Ignores its arguments; isSupported reports targetMultisample as false.
	 */
	@Override
	public final void glTexImage2DMultisample(final int target, final int samples, final int internalformat, final int width,
			final int height, final boolean fixedsamplelocations) {

	}

	@Override
	public final void glCompressedTexImage2D(final int target, final int level, final int internalformat,
			final int width, final int height, final int border, final int imageSize,
			final ByteBuffer pixels) {
		// imageSize is passed as given, so it must equal the compressed byte count of pixels for
		// this level.
		gl.glCompressedTexImage2D(target, level, internalformat, width, height, border, imageSize, pixels);
	}

	@Override
	public final void glCopyTexImage2D(final int target, final int level, final int internalformat, final int x,
			final int y, final int width, final int height, final int border) {
		// Copies from the current read framebuffer into a newly specified texture level;
		// glCopyTexSubImage2D below copies into an existing one instead.
		gl.glCopyTexImage2D(target, level, internalformat, x, y, width, height, border);
	}

	@Override
	public final void glCopyTexSubImage2D(final int target, final int level, final int xoffset, final int yoffset,
			final int x, final int y, final int width, final int height) {
		gl.glCopyTexSubImage2D(target, level, xoffset, yoffset, x, y, width, height);
	}

	@Override
	public final void glPixelStore(final int pname, final int param) {
		// Always uses the integer form, since pixel store parameters such as row alignment are
		// integers.
		gl.glPixelStorei(pname, param);
	}

	@Override
	public final void glTexParameter(final int target, final int pname, final int param) {
		// The int and float overloads pick glTexParameteri or glTexParameterf by the Java type of
		// param, so enum values should be passed as int.
		gl.glTexParameteri(target, pname, param);
	}

	@Override
	public final void glTexParameter(final int target, final int pname, final float param) {
		gl.glTexParameterf(target, pname, param);
	}

	/**
	 * Ignores its arguments, so the texture environment is left unchanged.
	 */
	@Override
	public final void glTexEnv(final int target, final int pname, final float param) {

	}

	/**
	 * Ignores the buffer list; isSupported reports mrt as false.
	 */
	@Override
	public final void glDrawBuffers(final IntBuffer buffer) {

	}

	@Override
	public final int glGenFramebuffer() {
		// Returns 0 without calling GL; isSupported reports fbo as false, and the framebuffer and
		// renderbuffer methods below do nothing or return 0.
		return 0;
	}

	@Override
	public final void glDeleteFramebuffer(final int framebuffer) {

	}

	@Override
	public final int glGenRenderbuffer() {
		return 0;
	}

	@Override
	public final void glDeleteRenderbuffer(final int renderbuffer) {

	}

	@Override
	public final void glBindFramebuffer(final int target, final int framebuffer) {

	}

	@Override
	public final void glBindRenderbuffer(final int target, final int renderbuffer) {

	}

	@Override
	public final void glRenderbufferStorage(final int target, final int internalformat, final int width, final int height) {

	}

	@Override
	public final void glRenderbufferStorageMultisample(final int target, final int samples, final int internalformat,
			final int width, final int height) {

	}

	@Override
	public final void glFramebufferRenderbuffer(final int target, final int attachment, final int renderbuffertarget,
			final int renderbuffer) {

	}

	@Override
	public final void glFramebufferTexture2D(final int target, final int attachment, final int textarget,
			final int texture, final int level) {

	}

	@Override
	public final int glCheckFramebufferStatus(final int target) {
		// Returns 0, which differs from GL_FRAMEBUFFER_COMPLETE, so a status check against that
		// constant reads as incomplete.
		return 0;
	}

	@Override
	public final int glGenQuery() {
		// Returns 0 without calling GL; isSupported reports queryTimer as false, and the query
		// methods below do nothing or return 0.
		return 0;
	}

	@Override
	public final void glDeleteQuery(final int query) {

	}

	@Override
	public final void glQueryCounter(final int query, final int target) {

	}

	@Override
	public final long glGetQueryObjectui64(final int query, final int pname) {
		// Always 0, so an elapsed time computed from two of these readings is 0.
		return 0;
	}

	@Override
	public final void glPatchParameter(final int pname, final int value) {

	}

	@Override
	public final String glGetString(final int name) {
		// Returns GL's string for name, such as the vendor or version string, as supplied by the
		// context in gl.
		return gl.glGetString(name);
	}

	@Override
	public final void glPointSize(final float size) {
		// Sets the rasterized point diameter in pixels for point primitives drawn afterwards.
		gl.glPointSize(size);
	}
}
