/*
 * Adapts the IGL rendering interface to LWJGL's static OpenGL bindings, mostly forwarding each
 * call one-to-one to GL11, GL12, GL13, GL15 or an ARB or EXT extension class. Extension
 * availability is probed once, on the first isSupported call, and cached as a flag array indexed
 * by GLApiExt ordinal. The buffer, vertex-array, framebuffer and renderbuffer generators and
 * glBindImageTexture consult that cache, while the matching bind and delete calls do not. Several
 * wrappers drop an explicit count, type, size or image-size argument because the LWJGL overload
 * derives it from the Java buffer passed. Info-log and name lookups stage data in a per-instance
 * one-int scratch buffer and in direct buffers taken from BufferPool.
 */
package app.render;

import com.ixledex.memory.BufferPool;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.LoaderLoop;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import org.lwjgl.opengl.ARBComputeShader;
import org.lwjgl.opengl.ARBDrawBuffers;
import org.lwjgl.opengl.ARBDrawInstanced;
import org.lwjgl.opengl.ARBFramebufferObject;
import org.lwjgl.opengl.ARBInstancedArrays;
import org.lwjgl.opengl.ARBShaderImageLoadStore;
import org.lwjgl.opengl.ARBShaderObjects;
import org.lwjgl.opengl.ARBTessellationShader;
import org.lwjgl.opengl.ARBTextureCompression;
import org.lwjgl.opengl.ARBTextureMultisample;
import org.lwjgl.opengl.ARBTimerQuery;
import org.lwjgl.opengl.ARBUniformBufferObject;
import org.lwjgl.opengl.ARBVertexArrayObject;
import org.lwjgl.opengl.ARBVertexBufferObject;
import org.lwjgl.opengl.ARBVertexProgram;
import org.lwjgl.opengl.ARBVertexShader;
import org.lwjgl.opengl.EXTBlendMinmax;
import org.lwjgl.opengl.EXTFramebufferObject;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;

/**
 * Implementation of IGL backed by LWJGL.
 */
public final class LwjglGlApi implements IGL, Cloneable {

	/**
	 * Copy of the GLc passed at construction.
	 */
	private final GLc context;
	
	/**
	 * Scratch integer buffer for queries.
	 */
	private final IntBuffer scratchIntBuffer;
	
	/**
	 * Extension flags cache.
	 */
	private boolean[] extensionSupport;
	
	/**
	 * Stores a new GLc built from the argument rather than the argument itself. The one-int
	 * scratch buffer is allocated once here and reused by every info-log query on this instance.
	 */
	public LwjglGlApi(GLc context) {
		this.context = new GLc(context);
		this.scratchIntBuffer = MemoryAllocator.newIntBuffer(1);
		// Null marks the extension flags as not yet probed; the probe is deferred to the first
		// isSupported call rather than run here.
		this.extensionSupport = null;
	}
	
	/**
	 * The first call asks GLApiExt.checkOpenGLSupport for one flag per extension, passing this
	 * instance in; every later call reads the cached array at the extension's ordinal, so a result
	 * never changes for the life of the object. The array must hold an entry for every GLApiExt
	 * constant, since it is indexed by ordinal with no bounds check.
	 */
	@Override
	public final boolean isSupported(GLApiExt extension) {
		if (extensionSupport == null) {
			extensionSupport = GLApiExt.checkOpenGLSupport(this, false);
		}
		return extensionSupport[extension.ordinal()];
	}
	
	/**
	 * Builds the C-style string that the LWJGL name-lookup overloads read: the string's bytes in
	 * the platform default charset, then one zero byte. For "uv" a 3-byte buffer is requested,
	 * holding 'u', 'v', 0.
	 */
	private static ByteBuffer toNullTerminatedBuffer(String str) {
		byte[] bytes = str.getBytes();
		ByteBuffer buffer = BufferPool.useByteBuffer(bytes.length + 1);
		buffer.put(bytes);
		buffer.put((byte) 0);
		// After the puts the position sits past the terminator; rewinding it to 0 lets the GL call
		// read the name from its first byte.
		buffer.rewind();
		return buffer;
	}
	
	@Override
	public final int glGetError() {
		return GL11.glGetError();
	}

	@Override
	public final void glEnable(int cap) {
		GL11.glEnable(cap);
	}
	
	@Override
	public final void glDisable(int cap) {
		GL11.glDisable(cap);
	}
	
	@Override
	public final boolean glIsEnabled(int cap) {
		return GL11.glIsEnabled(cap);
	}
	
	@Override
	public final int glGetInteger(int pname) {
		return GL11.glGetInteger(pname);
	}
	
	@Override
	public final void glGetFloat(int pname, FloatBuffer params) {
		GL11.glGetFloat(pname, params);
	}
	
	/**
	 * Returns the copy made in the constructor, the same object on each call, not the GLc the
	 * caller supplied.
	 */
	@Override
	public final GLc getGLc() {
		return context;
	}
	
	/**
	 * Selects the modelview stack before loading, so the matrix lands there whatever mode an
	 * earlier call left; the mode stays on modelview afterwards.
	 */
	@Override
	public final void glcLoadModelview(FloatBuffer matrix) {
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glLoadMatrix(matrix);
	}
	
	/**
	 * Switches to the projection stack only for the load.
	 */
	@Override
	public final void glcLoadProjection(FloatBuffer matrix) {
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glLoadMatrix(matrix);
		// Restoring modelview keeps the rule both glc load methods share: after either returns,
		// the current matrix mode is modelview, so later fixed-function transform calls hit the
		// modelview stack.
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
	}
	
	/**
	 * The bytes are passed through unchanged and read by GL as unsigned, so a component of 200
	 * arrives here as (byte) 200, which is -56 in Java, and still means 200 out of 255.
	 */
	@Override
	public final void glcColor(byte red, byte green, byte blue, byte alpha) {
		GL11.glColor4ub(red, green, blue, alpha);
	}
	
	/**
	 * The scalar and FloatBuffer overloads of glcLight, glcLightModel and glcMaterial map to the
	 * f-suffixed and the vector GL11 calls respectively.
	 */
	@Override
	public final void glcLight(int light, int pname, float param) {
		GL11.glLightf(light, pname, param);
	}
	
	@Override
	public final void glcLight(int light, int pname, FloatBuffer params) {
		GL11.glLight(light, pname, params);
	}
	
	@Override
	public final void glcLightModel(int pname, float param) {
		GL11.glLightModelf(pname, param);
	}
	
	@Override
	public final void glcLightModel(int pname, FloatBuffer params) {
		GL11.glLightModel(pname, params);
	}
	
	@Override
	public final void glcMaterial(int face, int pname, FloatBuffer params) {
		GL11.glMaterial(face, pname, params);
	}
	
	@Override
	public final void glcMaterial(int face, int pname, float param) {
		GL11.glMaterialf(face, pname, param);
	}

	@Override
	public final void glClear(int mask) {
		GL11.glClear(mask);
	}
	
	/**
	 * Format and type decide how many bytes each pixel takes, so the buffer must have room for
	 * width times height pixels; GL_RGBA with GL_UNSIGNED_BYTE needs 4 bytes each, 400 bytes for a
	 * 10 by 10 read.
	 */
	@Override
	public final void glReadPixels(int x, int y, int width, int height, int format, int type, ByteBuffer pixels) {
		GL11.glReadPixels(x, y, width, height, format, type, pixels);
	}
	
	@Override
	public final void glReadPixels(int x, int y, int width, int height, int format, int type, FloatBuffer pixels) {
		GL11.glReadPixels(x, y, width, height, format, type, pixels);
	}
	
	@Override
	public final void glDepthMask(boolean flag) {
		GL11.glDepthMask(flag);
	}
	
	@Override
	public final void glClearColor(float red, float green, float blue, float alpha) {
		GL11.glClearColor(red, green, blue, alpha);
	}
	
	@Override
	public final void glColorMask(boolean red, boolean green, boolean blue, boolean alpha) {
		GL11.glColorMask(red, green, blue, alpha);
	}
	
	@Override
	public final void glClearDepth(double depth) {
		GL11.glClearDepth(depth);
	}
	
	@Override
	public final void glDepthFunc(int func) {
		GL11.glDepthFunc(func);
	}
	
	@Override
	public final void glClearStencil(int s) {
		GL11.glClearStencil(s);
	}
	
	@Override
	public final void glStencilFunc(int func, int ref, int mask) {
		GL11.glStencilFunc(func, ref, mask);
	}
	
	@Override
	public final void glStencilOp(int fail, int zfail, int zpass) {
		GL11.glStencilOp(fail, zfail, zpass);
	}
	
	@Override
	public final void glBlendFunc(int sfactor, int dfactor) {
		GL11.glBlendFunc(sfactor, dfactor);
	}
	
	/**
	 * Routed through the EXT blend-minmax entry point rather than a core one; no isSupported check
	 * precedes it.
	 */
	@Override
	public final void glBlendEquation(int mode) {
		EXTBlendMinmax.glBlendEquationEXT(mode);
	}

	@Override
	public final void glAlphaFunc(int func, float ref) {
		GL11.glAlphaFunc(func, ref);
	}
	
	/**
	 * The three glFog overloads choose glFogi, glFogf or the vector form by the Java type of the
	 * value.
	 */
	@Override
	public final void glFog(int pname, int params) {
		GL11.glFogi(pname, params);
	}
	
	@Override
	public final void glFog(int pname, float param) {
		GL11.glFogf(pname, param);
	}
	
	@Override
	public final void glFog(int pname, FloatBuffer params) {
		GL11.glFog(pname, params);
	}
	
	@Override
	public final void glPolygonMode(int face, int mode) {
		GL11.glPolygonMode(face, mode);
	}
	
	@Override
	public final void glCullFace(int mode) {
		GL11.glCullFace(mode);
	}
	
	@Override
	public final void glLineWidth(float width) {
		GL11.glLineWidth(width);
	}
	
	@Override
	public final void glViewport(int x, int y, int width, int height) {
		GL11.glViewport(x, y, width, height);
	}
	
	@Override
	public final void glScissor(int x, int y, int width, int height) {
		GL11.glScissor(x, y, width, height);
	}
	
	@Override
	public final void glPolygonOffset(float factor, float units) {
		GL11.glPolygonOffset(factor, units);
	}
	
	@Override
	public final void glEnableClientState(int cap) {
		GL11.glEnableClientState(cap);
	}
	
	@Override
	public final void glDisableClientState(int array) {
		GL11.glDisableClientState(array);
	}
	
	/**
	 * The long overloads pass a byte offset into the currently bound array buffer; with stride 32
	 * and pointer 12, components are read starting 12 bytes into each 32-byte vertex.
	 */
	@Override
	public final void glVertexPointer(int size, int type, int stride, long pointer) {
		GL11.glVertexPointer(size, type, stride, pointer);
	}
	
	@Override
	public final void glNormalPointer(int type, int stride, long pointer) {
		GL11.glNormalPointer(type, stride, pointer);
	}
	
	@Override
	public final void glTexCoordPointer(int size, int type, int stride, long pointer) {
		GL11.glTexCoordPointer(size, type, stride, pointer);
	}
	
	@Override
	public final void glColorPointer(int size, int type, int stride, long pointer) {
		GL11.glColorPointer(size, type, stride, pointer);
	}
	
	/**
	 * type is not forwarded; the FloatBuffer overload in LWJGL always declares float components.
	 * The same holds for the normal and texture-coordinate overloads below.
	 */
	@Override
	public final void glVertexPointer(int size, int type, int stride, FloatBuffer pointer) {
		GL11.glVertexPointer(size, stride, pointer);
	}
	
	@Override
	public final void glNormalPointer(int type, int stride, FloatBuffer pointer) {
		GL11.glNormalPointer(stride, pointer);
	}

	@Override
	public final void glTexCoordPointer(int size, int type, int stride, FloatBuffer pointer) {
		GL11.glTexCoordPointer(size, stride, pointer);
	}
	
	/**
	 * LWJGL's ByteBuffer overload takes a signedness flag instead of a GL type, so the type is
	 * reduced to true only for GL_UNSIGNED_BYTE; GL_BYTE, or any other value, is sent as signed
	 * bytes.
	 */
	@Override
	public final void glColorPointer(int size, int type, int stride, ByteBuffer pointer) {
		GL11.glColorPointer(size, (type == GL11.GL_UNSIGNED_BYTE), stride, pointer);
	}
	
	/**
	 * count and type are dropped: LWJGL draws the buffer's remaining indices and infers unsigned
	 * int from the IntBuffer (unsigned short in the ShortBuffer overload). A buffer with position
	 * 6 and limit 12 therefore draws 6 indices, starting at the seventh.
	 */
	@Override
	public final void glDrawElements(int mode, int count, int type, IntBuffer indices) {
		GL11.glDrawElements(mode, indices);
	}
	
	@Override
	public final void glDrawElements(int mode, int count, int type, ShortBuffer indices) {
		GL11.glDrawElements(mode, indices);
	}
	
	/**
	 * Here indices is a byte offset into the bound element array buffer, widened to long for
	 * LWJGL; count and type are used as given.
	 */
	@Override
	public final void glDrawElements(int mode, int count, int type, int indices) {
		GL11.glDrawElements(mode, count, type, indices);
	}
	
	/**
	 * Returns 0, GL's reserved no-object name, without calling GL when the vbo extension is
	 * absent, so callers can test for 0; the bind, data and delete wrappers do not repeat the
	 * check.
	 */
	@Override
	public final int glGenBuffer() {
		return (isSupported(GLApiExt.vbo)) ? ARBVertexBufferObject.glGenBuffersARB() : 0;
	}
	
	@Override
	public final void glDeleteBuffer(int buffer) {
		ARBVertexBufferObject.glDeleteBuffersARB(buffer);
	}
	
	@Override
	public final void glBindBuffer(int target, int buffer) {
		ARBVertexBufferObject.glBindBufferARB(target, buffer);
	}
	
	/**
	 * With null data it reserves size bytes of uninitialised storage. With a buffer, size is
	 * ignored and the store takes the buffer's remaining bytes: position 0 and limit 256 create
	 * 256 bytes whatever size says.
	 */
	@Override
	public final void glBufferData(int target, int size, ByteBuffer data, int usage) {
		if (data == null) {
			ARBVertexBufferObject.glBufferDataARB(target, size, usage);
		} else {
			ARBVertexBufferObject.glBufferDataARB(target, data, usage);
		}
	}
	
	@Override
	public final void glBufferSubData(int target, int offset, ByteBuffer data) {
		ARBVertexBufferObject.glBufferSubDataARB(target, offset, data);
	}
	
	/**
	 * Passing null as the buffer to reuse makes LWJGL wrap the mapped memory in a new ByteBuffer;
	 * per GL, the mapping may be used only until glUnmapBuffer is called for the same target.
	 */
	@Override
	public final ByteBuffer glMapBuffer(int target, int access) {
		return ARBVertexBufferObject.glMapBufferARB(target, access, null);
	}
	
	@Override
	public final void glUnmapBuffer(int target) {
		ARBVertexBufferObject.glUnmapBufferARB(target);
	}
	
	/**
	 * Same fallback as glGenBuffer: 0 when the vao extension is absent.
	 */
	@Override
	public final int glGenVertexArray() {
		return (isSupported(GLApiExt.vao)) ? ARBVertexArrayObject.glGenVertexArrays() : 0;
	}
	
	@Override
	public final void glBindVertexArray(int array) {
		ARBVertexArrayObject.glBindVertexArray(array);
	}
	
	@Override
	public final void glDeleteVertexArray(int array) {
		ARBVertexArrayObject.glDeleteVertexArrays(array);
	}
	
	/**
	 * Shader and program names here are ARB shader-object handles, which is why both kinds are
	 * deleted through the same glDeleteObjectARB call.
	 */
	@Override
	public final int glCreateShader(int type) {
		return ARBShaderObjects.glCreateShaderObjectARB(type);
	}
	
	@Override
	public final void glShaderSource(int obj, String string) {
		ARBShaderObjects.glShaderSourceARB(obj, BufferPool.wrap(string));
	}
	
	@Override
	public final void glCompileShader(int shader) {
		ARBShaderObjects.glCompileShaderARB(shader);
	}
	
	@Override
	public final void glGetShader(int shader, int pname, IntBuffer params) {
		ARBShaderObjects.glGetObjectParameterARB(shader, pname, params);
	}
	
	/**
	 * Two-step read: the log length is first queried into the scratch buffer, then a direct buffer
	 * one byte larger is taken inside a BufferPool push and pop frame and filled by
	 * glGetInfoLogARB, which overwrites the same scratch slot with the count of characters
	 * written. Only that count becomes the String, leaving out the terminator: a reported length
	 * of 42 gives a 43-byte buffer, and if 41 characters are written the log has 41.
	 */
	@Override
	public final String glGetShaderInfoLog(int shader) {
		IntBuffer nameLengthHolder = scratchIntBuffer;
		glGetShader(shader, ARBShaderObjects.GL_OBJECT_INFO_LOG_LENGTH_ARB, nameLengthHolder);
		// The length is copied out here because the next GL call reuses the same scratch slot for
		// the written count.
		int length = nameLengthHolder.get(0);
		BufferPool.push();
		ByteBuffer nameDirectBuffer = BufferPool.useByteBuffer(length + 1);
		ARBShaderObjects.glGetInfoLogARB(shader, nameLengthHolder, nameDirectBuffer);
		String log = MemoryAllocator.toString(nameDirectBuffer, 0, nameLengthHolder.get(0));
		// The String is built before the pop, since the pop ends the frame the pooled buffer was
		// taken in.
		BufferPool.pop();
		return log;
	}
	
	@Override
	public final void glDeleteShader(int shader) {
		ARBShaderObjects.glDeleteObjectARB(shader);
	}
	
	@Override
	public final int glCreateProgram() {
		return ARBShaderObjects.glCreateProgramObjectARB();
	}
	
	@Override
	public final void glAttachShader(int program, int shader) {
		ARBShaderObjects.glAttachObjectARB(program, shader);
	}
	
	@Override
	public final void glLinkProgram(int program) {
		ARBShaderObjects.glLinkProgramARB(program);
	}
	
	@Override
	public final void glGetProgram(int program, int pname, IntBuffer params) {
		ARBShaderObjects.glGetObjectParameterARB(program, pname, params);
	}
	
	/**
	 * Same two-step read as glGetShaderInfoLog, applied to the program; both share the scratch
	 * buffer, so calls on one instance must not overlap.
	 */
	@Override
	public final String glGetProgramInfoLog(int program) {
		IntBuffer nameLengthHolder = scratchIntBuffer;
		glGetProgram(program, ARBShaderObjects.GL_OBJECT_INFO_LOG_LENGTH_ARB, nameLengthHolder);
		int length = nameLengthHolder.get(0);
		BufferPool.push();
		ByteBuffer nameDirectBuffer = BufferPool.useByteBuffer(length + 1);
		ARBShaderObjects.glGetInfoLogARB(program, nameLengthHolder, nameDirectBuffer);
		String log = MemoryAllocator.toString(nameDirectBuffer, 0, nameLengthHolder.get(0));
		BufferPool.pop();
		return log;
	}
	
	@Override
	public final void glValidateProgram(int program) {
		ARBShaderObjects.glValidateProgramARB(program);
	}
	
	@Override
	public final void glDeleteProgram(int program) {
		ARBShaderObjects.glDeleteObjectARB(program);
	}
		
	@Override
	public final void glUseProgram(int program) {
		ARBShaderObjects.glUseProgramObjectARB(program);
	}
	
	/**
	 * bufSize is not forwarded; LWJGL takes the name capacity from the remaining bytes of name.
	 * The same holds for glGetActiveUniform.
	 */
	@Override
	public final void glGetActiveAttrib(int program, int index, int bufSize, IntBuffer length, IntBuffer size, IntBuffer type, ByteBuffer name) {
		ARBVertexShader.glGetActiveAttribARB(program, index, length, size, type, name);
	}
	
	/**
	 * The name is converted to a null-terminated buffer because this LWJGL overload reads a C
	 * string from a ByteBuffer; GL answers -1 for a name that is not an active attribute.
	 */
	@Override
	public final int glGetAttribLocation(int program, String name) {
		return ARBVertexShader.glGetAttribLocationARB(program, toNullTerminatedBuffer(name));
	}

	@Override
	public final void glBindAttribLocation(int program, int index, String name) {
		ARBVertexShader.glBindAttribLocationARB(program, index, toNullTerminatedBuffer(name));
	}
	
	@Override
	public final void glGetActiveUniform(int program, int index, int bufSize, IntBuffer length, IntBuffer size, IntBuffer type, ByteBuffer name) {
		ARBShaderObjects.glGetActiveUniformARB(program, index, length, size, type, name);
	}
	
	@Override
	public final int glGetUniformLocation(int program, String name) {
		return ARBShaderObjects.glGetUniformLocationARB(program, toNullTerminatedBuffer(name));
	}
	
	/**
	 * The glUniform overloads choose the uniform width by arity: a single int maps to glUniform1i,
	 * and one to four floats map to glUniform1f through glUniform4f.
	 */
	@Override
	public final void glUniform(int location, int v0) {
		ARBShaderObjects.glUniform1iARB(location, v0);
	}
	
	@Override
	public final void glUniform(int location, float v0) {
		ARBShaderObjects.glUniform1fARB(location, v0);
	}
	
	@Override
	public final void glUniform(int location, float v0, float v1) {
		ARBShaderObjects.glUniform2fARB(location, v0, v1);
	}
	
	@Override
	public final void glUniform(int location, float v0, float v1, float v2) {
		ARBShaderObjects.glUniform3fARB(location, v0, v1, v2);
	}
	
	@Override
	public final void glUniform(int location, float v0, float v1, float v2, float v3) {
		ARBShaderObjects.glUniform4fARB(location, v0, v1, v2, v3);
	}
	
	/**
	 * count is dropped; LWJGL uploads as many 3x3 matrices as the buffer's remaining floats hold,
	 * 9 per matrix, so 18 remaining floats set two.
	 */
	@Override
	public final void glUniformMatrix3(int location, int count, boolean transpose, FloatBuffer value) {
		ARBShaderObjects.glUniformMatrix3ARB(location, transpose, value);
	}
	
	/**
	 * Likewise at 16 floats per 4x4 matrix: 32 remaining floats upload two matrices.
	 */
	@Override
	public final void glUniformMatrix4(int location, int count, boolean transpose, FloatBuffer value) {
		ARBShaderObjects.glUniformMatrix4ARB(location, transpose, value);
	}
	
	@Override
	public final void glEnableVertexAttribArray(int index) {
		ARBVertexProgram.glEnableVertexAttribArrayARB(index);
	}
	
	@Override
	public final void glDisableVertexAttribArray(int index) {
		ARBVertexProgram.glDisableVertexAttribArrayARB(index);
	}
	
	/**
	 * As with glColorPointer, the type collapses to an unsigned flag: true for GL_UNSIGNED_BYTE,
	 * and signed for anything else.
	 */
	@Override
	public final void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, ByteBuffer pointer) {
		ARBVertexProgram.glVertexAttribPointerARB(index, size, (type == GL11.GL_UNSIGNED_BYTE), normalized, stride, pointer);
	}
	
	/**
	 * type is not forwarded; the FloatBuffer overload always declares float components.
	 */
	@Override
	public final void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, FloatBuffer pointer) {
		ARBVertexProgram.glVertexAttribPointerARB(index, size, normalized, stride, pointer);
	}
	
	/**
	 * pointer is a byte offset into the bound array buffer, and type is used as given.
	 */
	@Override
	public final void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, long pointer) {
		ARBVertexProgram.glVertexAttribPointerARB(index, size, type, normalized, stride, pointer);
	}
	
	/**
	 * Unlike the attribute and uniform lookups above, this LWJGL overload takes the String
	 * directly, so no null-terminated buffer is built.
	 */
	@Override
	public final int glGetUniformBlockIndex(int program, String uniformBlockName) {
		return ARBUniformBufferObject.glGetUniformBlockIndex(program, uniformBlockName);
	}
	
	@Override
	public final void glGetActiveUniformBlock(int program, int uniformBlockIndex, int pname, IntBuffer params) {
		ARBUniformBufferObject.glGetActiveUniformBlock(program, uniformBlockIndex, pname, params);
	}
	
	@Override
	public final void glGetUniformIndices(int program, String[] uniformNames, IntBuffer uniformIndices) {
		ARBUniformBufferObject.glGetUniformIndices(program, uniformNames, uniformIndices);
	}
	
	@Override
	public final void glGetActiveUniforms(int program, IntBuffer uniformIndices, int pname, IntBuffer params) {
		ARBUniformBufferObject.glGetActiveUniforms(program, uniformIndices, pname, params);
	}
	
	@Override
	public final void glUniformBlockBinding(int program, int uniformBlockIndex, int uniformBlockBinding) {
		ARBUniformBufferObject.glUniformBlockBinding(program, uniformBlockIndex, uniformBlockBinding);
	}
		
	@Override
	public final void glBindBufferRange(int target, int index, int buffer, int offset, int size) {
		ARBUniformBufferObject.glBindBufferRange(target, index, buffer, offset, size);
	}
	
	@Override
	public final void glDispatchCompute(int num_groups_x, int num_groups_y, int num_groups_z) {
		ARBComputeShader.glDispatchCompute(num_groups_x, num_groups_y, num_groups_z);
	}
	
	@Override
	public final void glMemoryBarrier(int barriers) {
		ARBShaderImageLoadStore.glMemoryBarrier(barriers);
	}
	
	@Override
	public final void glVertexAttribDivisor(int index, int divisor) {
		ARBInstancedArrays.glVertexAttribDivisorARB(index, divisor);
	}
	
	/**
	 * count and type are dropped as in glDrawElements: the index count comes from the buffer's
	 * remaining elements, and instancecount repeats the draw that many times.
	 */
	@Override
	public final void glDrawElementsInstanced(int mode, int count, int type, ShortBuffer indices, int instancecount) {
		ARBDrawInstanced.glDrawElementsInstancedARB(mode, indices, instancecount);
	}
	
	@Override
	public final void glDrawElementsInstanced(int mode, int count, int type, IntBuffer indices, int instancecount) {
		ARBDrawInstanced.glDrawElementsInstancedARB(mode, indices, instancecount);
	}
	
	/**
	 * Offset form: indices is a byte offset into the bound element array buffer, and count and
	 * type are used as given.
	 */
	@Override
	public final void glDrawElementsInstanced(int mode, int count, int type, long indices, int instancecount) {
		ARBDrawInstanced.glDrawElementsInstancedARB(mode, count, type, indices, instancecount);
	}
	
	@Override
	public final boolean glIsTexture(int texture) {
		return GL11.glIsTexture(texture);
	}
	
	@Override
	public final void glActiveTexture(int texture) {
		GL13.glActiveTexture(texture);
	}
	
	/**
	 * Binding a real texture, or unbinding on any thread other than the one LoaderLoop reports, is
	 * a plain bind with no extra cost.
	 */
	@Override
	public final void glBindTexture(int target, int texture) {
		GL11.glBindTexture(target, texture);
		// Flush after unbinding when running on the loader thread
		if (texture == 0 && LoaderLoop.isCurrentThread()) {
			// glFlush submits the commands queued so far, such as uploads to the texture just
			// unbound, without waiting for them to finish.
			GL11.glFlush();
		}
	}
	
	/**
	 * When shaderCompute is reported unsupported, the call does nothing at all and raises no
	 * error.
	 */
	@Override
	public final void glBindImageTexture(int textureUnit, int texture, int level, boolean layered, int layer, int access, int format) {
		if (isSupported(GLApiExt.shaderCompute)) {
			ARBShaderImageLoadStore.glBindImageTexture(textureUnit, texture, level, layered, layer, access, format);
		}
	}
	
	@Override
	public final int glGenTexture() {
		return GL11.glGenTextures();
	}
	
	@Override
	public final void glGenerateMipmap(int target) {
		EXTFramebufferObject.glGenerateMipmapEXT(target);
	}
	
	/**
	 * The single name is wrapped in a pooled IntBuffer for the buffer-taking LWJGL delete call.
	 */
	@Override
	public final void glDeleteTexture(int texture) {
		GL11.glDeleteTextures(BufferPool.wrap(texture));
	}
	
	@Override
	public final void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, ByteBuffer pixels) {
		GL11.glTexImage2D(target, level, internalformat, width, height, border, format, type, pixels);
	}
	
	@Override
	public final void glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height, int format, int type, ByteBuffer pixels) {
		GL11.glTexSubImage2D(target, level, xoffset, yoffset, width, height, format, type, pixels);
	}

	@Override
	public final void glTexImage3D(int target, int level, int internalformat, int width, int height, int depth, int border, int format, int type, ByteBuffer pixels) {
		GL12.glTexImage3D(target, level, internalformat, width, height, depth, border, format, type, pixels);
	}
	
	@Override
	public final void glTexImage2DMultisample(int target, int samples, int internalformat, int width, int height, boolean fixedsamplelocations) {
		ARBTextureMultisample.glTexImage2DMultisample(target, samples, internalformat, width, height, fixedsamplelocations);
	}
	
	/**
	 * imageSize is not forwarded; the data buffer's remaining bytes are taken as the compressed
	 * size.
	 */
	@Override
	public final void glCompressedTexImage2D(int target, int level, int internalformat, int width, int height, int border, int imageSize, ByteBuffer data) {
		ARBTextureCompression.glCompressedTexImage2DARB(target, level, internalformat, width, height, border, data);
	}
	
	@Override
	public final void glCopyTexImage2D(int target, int level, int internalformat, int x, int y, int width, int height, int border) {
		GL11.glCopyTexImage2D(target, level, internalformat, x, y, width, height, border);
	}
	
	@Override
	public final void glCopyTexSubImage2D(int target, int level, int xoffset, int yoffset, int x, int y, int width, int height) {
		GL11.glCopyTexSubImage2D(target, level, xoffset, yoffset, x, y, width, height);
	}
	
	@Override
	public final void glPixelStore(int pname, int param) {
		GL11.glPixelStorei(pname, param);
	}
	
	@Override
	public final void glTexParameter(int target, int pname, int param) {
		GL11.glTexParameteri(target, pname, param);
	}

	@Override
	public final void glTexParameter(int target, int pname, float param) {
		GL11.glTexParameterf(target, pname, param);
	}
	
	@Override
	public final void glTexEnv(int target, int pname, float param) {
		GL11.glTexEnvf(target, pname, param);
	}
	
	@Override
	public final void glDrawBuffers(IntBuffer buffers) {
		ARBDrawBuffers.glDrawBuffersARB(buffers);
	}
	
	/**
	 * Returns 0 without calling GL when the fbo extension is absent; glGenRenderbuffer below uses
	 * the same rule.
	 */
	@Override
	public final int glGenFramebuffer() {
		return (isSupported(GLApiExt.fbo)) ? EXTFramebufferObject.glGenFramebuffersEXT() : 0;
	}
	
	@Override
	public final void glDeleteFramebuffer(int framebuffer) {
		EXTFramebufferObject.glDeleteFramebuffersEXT(framebuffer);
	}
	
	@Override
	public final void glBindFramebuffer(int target, int framebuffer) {
		EXTFramebufferObject.glBindFramebufferEXT(target, framebuffer);
	}
	
	@Override
	public final int glGenRenderbuffer() {
		return (isSupported(GLApiExt.fbo)) ? EXTFramebufferObject.glGenRenderbuffersEXT() : 0;
	}
	
	@Override
	public final void glDeleteRenderbuffer(int renderbuffer) {
		EXTFramebufferObject.glDeleteRenderbuffersEXT(renderbuffer);
	}
	
	@Override
	public final void glBindRenderbuffer(int target, int renderbuffer) {
		EXTFramebufferObject.glBindRenderbufferEXT(target, renderbuffer);
	}
	
	@Override
	public final void glRenderbufferStorage(int target, int internalformat, int width, int height) {
		EXTFramebufferObject.glRenderbufferStorageEXT(target, internalformat, width, height);
	}

	/**
	 * Multisample storage goes through the ARB framebuffer entry point, while the other
	 * framebuffer and renderbuffer calls here use EXT ones.
	 */
	@Override
	public final void glRenderbufferStorageMultisample(int target, int samples, int internalformat, int width, int height) {
		ARBFramebufferObject.glRenderbufferStorageMultisample(target, samples, internalformat, width, height);
	}
	
	@Override
	public final void glFramebufferRenderbuffer(int target, int attachment, int renderbuffertarget, int renderbuffer) {
		EXTFramebufferObject.glFramebufferRenderbufferEXT(target, attachment, renderbuffertarget, renderbuffer);
	}
	
	@Override
	public final void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {
		EXTFramebufferObject.glFramebufferTexture2DEXT(target, attachment, textarget, texture, level);
	}
	
	@Override
	public final int glCheckFramebufferStatus(int target) {
		return EXTFramebufferObject.glCheckFramebufferStatusEXT(target);
	}
	
	@Override
	public final int glGenQuery() {
		return GL15.glGenQueries();
	}
	
	@Override
	public final void glDeleteQuery(int id) {
		GL15.glDeleteQueries(id);
	}
	
	@Override
	public final void glQueryCounter(int id, int target) {
		ARBTimerQuery.glQueryCounter(id, target);
	}
	
	/**
	 * GL's unsigned 64-bit result is returned in a signed long, so values at or above 2^63 would
	 * read as negative in Java.
	 */
	@Override
	public final long glGetQueryObjectui64(int id, int pname) {
		return ARBTimerQuery.glGetQueryObjectui64(id, pname);
	}
	
	@Override
	public final void glPatchParameter(int pname, int value) {
		ARBTessellationShader.glPatchParameteri(pname, value);
	}
	
	/**
	 * Returns the driver's string for the given name, such as GL_VERSION or GL_RENDERER.
	 */
	@Override
	public final String glGetString(int name) {
		return GL11.glGetString(name);
	}

	@Override
	public final void glPointSize(float size) {
		GL11.glPointSize(size);
	}
}
