/*
 * Implements the IGL interface on LWJGL's static OpenGL bindings, forwarding most calls to core
 * GL11 to GL30 classes or to ARB and EXT extension classes. Fixed-function, fog, alpha-test and
 * client-array calls have empty bodies. Per-instance state is a lazily built capability table,
 * which isSupported fills on its first call, a one-int scratch buffer used by the info-log reads,
 * and a GLc returned by getGLc. The buffer, vertex-array, framebuffer and renderbuffer generators
 * return 0 when their capability is absent. Overloads that take NIO buffers let LWJGL derive
 * counts and sizes from the buffer's remaining elements, so the matching count or size parameters
 * are not forwarded.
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
import org.lwjgl.opengl.GL30;

/**
 * Lightweight Java Game Library based GL wrapper
 */
public final class LwjglGL implements IGL, Cloneable {

    /**
     * Holds one int. Each info-log method first stores the reported log length here, then the
     * length actually written, and reads the value back before making its next GL call.
     */
    private final IntBuffer intScratch;
    /**
     * Built in the constructor from the caller's GLc and returned as-is by getGLc.
     */
    private final GLc glc;
    /**
     * Per-capability flags indexed by GLApiExt ordinal. Null means the probe has not run yet, and
     * isSupported fills the array on first use.
     */
    private boolean[] extensionSupport;

    /**
     * Makes no call into the GL bindings, so the capability probe is deferred until the first
     * isSupported call.
     */
    public LwjglGL(GLc prot) {
        glc = new GLc(prot);
        intScratch = MemoryAllocator.newIntBuffer(1);
        extensionSupport = null;
    }

    @Override
    public final boolean isSupported(GLApiExt entry) {
        // The probe runs once per instance. checkOpenGLSupport receives this wrapper as its GL
        // access, and every later lookup reuses the stored array.
        if (extensionSupport == null) {
            extensionSupport = GLApiExt.checkOpenGLSupport(this, true);
        }
        // Assumes the array has a slot for each GLApiExt constant in declaration order, so the
        // constant with ordinal 3 reads slot 3.
        return extensionSupport[entry.ordinal()];
    }

    /**
     * Encodes with the platform default charset and appends a zero byte, so the pooled buffer is
     * length+1 bytes: "pos" becomes 3 letters plus 0, 4 bytes. The rewind puts the position back
     * to 0 so the binding reads from the first byte.
     */
    private static ByteBuffer toNullTerminated(String s) {
        byte[] bytes = s.getBytes();
        ByteBuffer buffer = BufferPool.useByteBuffer(bytes.length + 1);
        buffer.put(bytes);
        buffer.put((byte) 0);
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
    public final void glGetFloat(int pname, FloatBuffer buf) {
        GL11.glGetFloat(pname, buf);
    }

    @Override
    public final GLc getGLc() {
        return glc;
    }

    // Fixed-function compatibility calls are no-ops in this backend.
    @Override public final void glcLoadModelview(FloatBuffer matrix) {}
    @Override public final void glcLoadProjection(FloatBuffer matrix) {}
    @Override public final void glcColor(byte r, byte g, byte b, byte a) {}
    @Override public final void glcLight(int light, int pname, float param) {}
    @Override public final void glcLight(int light, int pname, FloatBuffer params) {}
    @Override public final void glcLightModel(int pname, float param) {}
    @Override public final void glcLightModel(int pname, FloatBuffer params) {}
    @Override public final void glcMaterial(int face, int pname, FloatBuffer params) {}
    @Override public final void glcMaterial(int face, int pname, float param) {}

    @Override
    public final void glClear(int mask) {
        GL11.glClear(mask);
    }

    @Override
    public final void glReadPixels(int x, int y, int width, int height, int format, int type, ByteBuffer buf) {
        GL11.glReadPixels(x, y, width, height, format, type, buf);
    }

    @Override
    public final void glReadPixels(int x, int y, int width, int height, int format, int type, FloatBuffer buf) {
        GL11.glReadPixels(x, y, width, height, format, type, buf);
    }

    @Override
    public final void glDepthMask(boolean flag) {
        GL11.glDepthMask(flag);
    }

    @Override
    public final void glClearColor(float r, float g, float b, float a) {
        GL11.glClearColor(r, g, b, a);
    }

    @Override
    public final void glColorMask(boolean r, boolean g, boolean b, boolean a) {
        GL11.glColorMask(r, g, b, a);
    }

    @Override
    public final void glClearDepth(double d) {
        GL11.glClearDepth(d);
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
     * Blend equations go through the EXT_blend_minmax entry point rather than a core one.
     */
    @Override
    public final void glBlendEquation(int mode) {
        EXTBlendMinmax.glBlendEquationEXT(mode);
    }

    /**
     * Alpha-test and fog settings are accepted and dropped, so callers see neither an effect nor a
     * GL error.
     */
    @Override public final void glAlphaFunc(int func, float ref) {}
    @Override public final void glFog(int pname, int param) {}
    @Override public final void glFog(int pname, float param) {}
    @Override public final void glFog(int pname, FloatBuffer params) {}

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

    /**
     * Client-side array setup is dropped as well. Vertex data has to be described through the
     * glVertexAttribPointer overloads instead.
     */
    @Override public final void glEnableClientState(int array) {}
    @Override public final void glDisableClientState(int array) {}
    @Override public final void glVertexPointer(int size, int type, int stride, long pointer) {}
    @Override public final void glNormalPointer(int type, int stride, long pointer) {}
    @Override public final void glTexCoordPointer(int size, int type, int stride, long pointer) {}
    @Override public final void glColorPointer(int size, int type, int stride, long pointer) {}
    @Override public final void glVertexPointer(int size, int type, int stride, FloatBuffer pointer) {}
    @Override public final void glNormalPointer(int type, int stride, FloatBuffer pointer) {}
    @Override public final void glTexCoordPointer(int size, int type, int stride, FloatBuffer pointer) {}
    @Override public final void glColorPointer(int size, int type, int stride, ByteBuffer pointer) {}

    /**
     * LWJGL takes the element count from indices.remaining() and the index type from the buffer
     * class, so count and type are not forwarded. For example, 36 remaining ints draw 36 indices
     * as GL_UNSIGNED_INT.
     */
    @Override
    public final void glDrawElements(int mode, int count, int type, IntBuffer indices) {
        GL11.glDrawElements(mode, indices);
    }

    /**
     * Same as the IntBuffer form, but a ShortBuffer is submitted as unsigned short indices.
     */
    @Override
    public final void glDrawElements(int mode, int count, int type, ShortBuffer indices) {
        GL11.glDrawElements(mode, indices);
    }

    /**
     * Here offset is a byte offset into the bound element array buffer, and count and type are
     * passed through as given.
     */
    @Override
    public final void glDrawElements(int mode, int count, int type, int offset) {
        GL11.glDrawElements(mode, count, type, offset);
    }

    /**
     * Returns 0, the name GL reserves for no object, when VBOs are unsupported. Callers need to
     * check for 0 before binding or uploading.
     */
    @Override
    public final int glGenBuffer() {
        return isSupported(GLApiExt.vbo)
            ? ARBVertexBufferObject.glGenBuffersARB()
            : 0;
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
     * With null data, the size-only overload reserves size bytes of uninitialised storage. For
     * example, 1024 reserves 1024 bytes to be filled later by glBufferSubData or a mapping.
     * Otherwise LWJGL sizes the store from data.remaining() and ignores the size argument.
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
     * Passing null as the old buffer lets LWJGL return a new ByteBuffer view of the mapping. Per
     * GL, that view must not be used after glUnmapBuffer for the same target.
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
     * Uses the same 0-when-missing convention as glGenBuffer, keyed on the vao capability.
     */
    @Override
    public final int glGenVertexArray() {
        return isSupported(GLApiExt.vao)
            ? ARBVertexArrayObject.glGenVertexArrays()
            : 0;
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
     * Shaders and programs both come from the ARB shader-object entry points, which is why
     * glDeleteShader and glDeleteProgram both end in glDeleteObjectARB.
     */
    @Override
    public final int glCreateShader(int type) {
        return ARBShaderObjects.glCreateShaderObjectARB(type);
    }

    @Override
    public final void glShaderSource(int shader, String source) {
        ARBShaderObjects.glShaderSourceARB(shader, BufferPool.wrap(source));
    }

    @Override
    public final void glCompileShader(int shader) {
        ARBShaderObjects.glCompileShaderARB(shader);
    }

    /**
     * Reads one object parameter, such as the compile status, into buf.
     */
    @Override
    public final void glGetShader(int shader, int pname, IntBuffer buf) {
        ARBShaderObjects.glGetObjectParameterARB(shader, pname, buf);
    }

    /**
     * Reads the log in two passes. First it queries the log length into the scratch int, then it
     * fetches the log into a pooled buffer one byte longer than that length. For example, a
     * reported length of 57 gives a 58-byte buffer.
     */
    @Override
    public final String glGetShaderInfoLog(int shader) {
        IntBuffer local = intScratch;
        glGetShader(shader, ARBShaderObjects.GL_OBJECT_INFO_LOG_LENGTH_ARB, local);
        int length = local.get(0);

        // The push and pop bracket the temporary buffer, and the String is built before the pop
        // while that buffer is still in the open frame.
        BufferPool.push();
        ByteBuffer buffer = BufferPool.useByteBuffer(length + 1);
        // This call overwrites the scratch int with the number of bytes actually written, and the
        // conversion below uses that count rather than the earlier length.
        ARBShaderObjects.glGetInfoLogARB(shader, local, buffer);
        String log = MemoryAllocator.toString(buffer, 0, local.get(0));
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

    /**
     * Reads a program parameter, such as the link or validate status, through the same ARB query
     * used for shaders.
     */
    @Override
    public final void glGetProgram(int program, int pname, IntBuffer buf) {
        ARBShaderObjects.glGetObjectParameterARB(program, pname, buf);
    }

    /**
     * Same two-pass read as glGetShaderInfoLog, because ARB shader objects share one info-log
     * query for shaders and programs.
     */
    @Override
    public final String glGetProgramInfoLog(int program) {
        IntBuffer local = intScratch;
        glGetProgram(program, ARBShaderObjects.GL_OBJECT_INFO_LOG_LENGTH_ARB, local);
        int length = local.get(0);

        BufferPool.push();
        ByteBuffer buffer = BufferPool.useByteBuffer(length + 1);
        ARBShaderObjects.glGetInfoLogARB(program, local, buffer);
        String log = MemoryAllocator.toString(buffer, 0, local.get(0));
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
     * bufSize is not forwarded; LWJGL bounds the returned name by name.remaining().
     */
    @Override
    public final void glGetActiveAttrib(int program, int index, int bufSize, IntBuffer length, IntBuffer size, IntBuffer type, ByteBuffer name) {
        ARBVertexShader.glGetActiveAttribARB(program, index, length, size, type, name);
    }

    /**
     * Both attribute calls pass the name as a zero-terminated pooled byte buffer made by
     * toNullTerminated.
     */
    @Override
    public final int glGetAttribLocation(int program, String name) {
        return ARBVertexShader.glGetAttribLocationARB(program, toNullTerminated(name));
    }

    @Override
    public final void glBindAttribLocation(int program, int index, String name) {
        ARBVertexShader.glBindAttribLocationARB(program, index, toNullTerminated(name));
    }

    @Override
    public final void glGetActiveUniform(int program, int index, int bufSize, IntBuffer length, IntBuffer size, IntBuffer type, ByteBuffer name) {
        ARBShaderObjects.glGetActiveUniformARB(program, index, length, size, type, name);
    }

    /**
     * Per GL, the result is -1 for a name that is not an active uniform, and the glUniform calls
     * ignore location -1.
     */
    @Override
    public final int glGetUniformLocation(int program, String name) {
        return ARBShaderObjects.glGetUniformLocationARB(program, toNullTerminated(name));
    }

    /**
     * The overloads choose the ARB call by argument count and type. A single int goes to
     * glUniform1iARB, which is also how sampler units are set, and floats go to the 1f to 4f
     * forms.
     */
    @Override
    public final void glUniform(int loc, int v0) {
        ARBShaderObjects.glUniform1iARB(loc, v0);
    }

    @Override
    public final void glUniform(int loc, float v0) {
        ARBShaderObjects.glUniform1fARB(loc, v0);
    }

    @Override
    public final void glUniform(int loc, float v0, float v1) {
        ARBShaderObjects.glUniform2fARB(loc, v0, v1);
    }

    @Override
    public final void glUniform(int loc, float v0, float v1, float v2) {
        ARBShaderObjects.glUniform3fARB(loc, v0, v1, v2);
    }

    @Override
    public final void glUniform(int loc, float v0, float v1, float v2, float v3) {
        ARBShaderObjects.glUniform4fARB(loc, v0, v1, v2, v3);
    }

    /**
     * count is not forwarded; LWJGL derives it as value.remaining() / 9, so 18 remaining floats
     * upload two 3x3 matrices.
     */
    @Override
    public final void glUniformMatrix3(int loc, int count, boolean transpose, FloatBuffer value) {
        ARBShaderObjects.glUniformMatrix3ARB(loc, transpose, value);
    }

    /**
     * count is derived as value.remaining() / 16 here, so 16 remaining floats set one 4x4 matrix.
     */
    @Override
    public final void glUniformMatrix4(int loc, int count, boolean transpose, FloatBuffer value) {
        ARBShaderObjects.glUniformMatrix4ARB(loc, transpose, value);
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
     * The LWJGL ByteBuffer overload takes an unsigned flag instead of a type. GL_UNSIGNED_BYTE
     * gives true; any other type, such as GL_BYTE, gives false, and the bytes are read as signed.
     */
    @Override
    public final void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, ByteBuffer pointer) {
        ARBVertexProgram.glVertexAttribPointerARB(
            index, size, type == GL11.GL_UNSIGNED_BYTE, normalized, stride, pointer);
    }

    /**
     * The type argument is not forwarded; a FloatBuffer source is submitted as GL_FLOAT.
     */
    @Override
    public final void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, FloatBuffer pointer) {
        ARBVertexProgram.glVertexAttribPointerARB(index, size, normalized, stride, pointer);
    }

    /**
     * Offset form: pointer is a byte offset into the bound array buffer, and type is passed
     * through unchanged.
     */
    @Override
    public final void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, long pointer) {
        ARBVertexProgram.glVertexAttribPointerARB(index, size, type, normalized, stride, pointer);
    }

    @Override
    public final int glGetUniformBlockIndex(int program, String uniformBlockName) {
        return ARBUniformBufferObject.glGetUniformBlockIndex(program, uniformBlockName);
    }

    @Override
    public final void glGetActiveUniformBlock(int program, int uniformBlockIndex, int pname, IntBuffer params) {
        ARBUniformBufferObject.glGetActiveUniformBlock(program, uniformBlockIndex, pname, params);
    }

    /**
     * Writes one index per name into uniformIndices, with GL_INVALID_INDEX for a name that is not
     * an active uniform.
     */
    @Override
    public final void glGetUniformIndices(int program, String[] uniformNames, IntBuffer uniformIndices) {
        ARBUniformBufferObject.glGetUniformIndices(program, uniformNames, uniformIndices);
    }

    @Override
    public final void glGetActiveUniforms(int program, IntBuffer uniformIndices, int pname, IntBuffer params) {
        ARBUniformBufferObject.glGetActiveUniforms(program, uniformIndices, pname, params);
    }

    /**
     * Maps a uniform block index to a binding point. glBindBufferRange then attaches a buffer
     * range to that same point.
     */
    @Override
    public final void glUniformBlockBinding(int program, int uniformBlockIndex, int uniformBlockBinding) {
        ARBUniformBufferObject.glUniformBlockBinding(program, uniformBlockIndex, uniformBlockBinding);
    }

    /**
     * Per GL, offset must be a multiple of the uniform buffer offset alignment when binding
     * uniform buffers.
     */
    @Override
    public final void glBindBufferRange(int target, int index, int buffer, int offset, int size) {
        ARBUniformBufferObject.glBindBufferRange(target, index, buffer, offset, size);
    }

    /**
     * Launches numGroupsX by numGroupsY by numGroupsZ work groups of the program currently in use.
     */
    @Override
    public final void glDispatchCompute(int numGroupsX, int numGroupsY, int numGroupsZ) {
        ARBComputeShader.glDispatchCompute(numGroupsX, numGroupsY, numGroupsZ);
    }

    @Override
    public final void glMemoryBarrier(int barriers) {
        ARBShaderImageLoadStore.glMemoryBarrier(barriers);
    }

    /**
     * A divisor of 0 advances the attribute per vertex; a divisor of N advances it once every N
     * instances.
     */
    @Override public final void glVertexAttribDivisor(int index, int divisor) {
        ARBInstancedArrays.glVertexAttribDivisorARB(index, divisor);
    }

    /**
     * As in glDrawElements, the count and index type come from the buffer, so only mode, indices
     * and instanceCount are passed.
     */
    @Override public final void glDrawElementsInstanced(int mode, int count, int type, ShortBuffer indices, int instanceCount) {
        ARBDrawInstanced.glDrawElementsInstancedARB(mode, indices, instanceCount);
    }

    @Override public final void glDrawElementsInstanced(int mode, int count, int type, IntBuffer indices, int instanceCount) {
        ARBDrawInstanced.glDrawElementsInstancedARB(mode, indices, instanceCount);
    }

    /**
     * Offset form: count and type are forwarded, and indices are read from the bound element array
     * buffer starting at that byte offset.
     */
    @Override public final void glDrawElementsInstanced(int mode, int count, int type, long offset, int instanceCount) {
        ARBDrawInstanced.glDrawElementsInstancedARB(mode, count, type, offset, instanceCount);
    }

    @Override
    public final boolean glIsTexture(int texture) {
        return GL11.glIsTexture(texture);
    }

    @Override
    public final void glActiveTexture(int texture) {
        GL13.glActiveTexture(texture);
    }

    @Override
    public final void glBindTexture(int target, int texture) {
        GL11.glBindTexture(target, texture);

        // unbinding on the loader thread flushes the command stream
        if (texture == 0 && LoaderLoop.isCurrentThread()) {
            // Binding a non-zero name, or unbinding from any thread other than the loader's, skips
            // this flush.
            GL11.glFlush();
        }
    }

    @Override
    public final void glBindImageTexture(int unit, int texture, int level, boolean layered, int layer, int access, int format) {
        // Without the shaderCompute capability the call does nothing, and the image unit keeps its
        // previous binding.
        if (isSupported(GLApiExt.shaderCompute)) {
            ARBShaderImageLoadStore.glBindImageTexture(unit, texture, level, layered, layer, access, format);
        }
    }

    @Override
    public final int glGenTexture() {
        return GL11.glGenTextures();
    }

    @Override
    public final void glGenerateMipmap(int target) {
        // Mipmap generation goes through the EXT framebuffer-object entry point.
        EXTFramebufferObject.glGenerateMipmapEXT(target);
    }

    @Override
    public final void glDeleteTexture(int texture) {
        // The GL delete call takes a buffer of names, so the single name is wrapped by BufferPool
        // first.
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
    public final void glTexImage2DMultisample(int target, int samples, int internalformat, int width, int height, boolean fixedSampleLocations) {
        ARBTextureMultisample.glTexImage2DMultisample(target, samples, internalformat, width, height, fixedSampleLocations);
    }

    @Override
    public final void glCompressedTexImage2D(int target, int level, int internalformat, int width, int height, int border, int imageSize, ByteBuffer data) {
        // imageSize is not forwarded; LWJGL uses data.remaining() as the byte count of the
        // compressed image.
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
        // Only the integer form is exposed; for example, GL_UNPACK_ALIGNMENT set to 1 reads
        // tightly packed pixel rows.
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

    /**
     * Texture environment settings are dropped like the other fixed-function calls.
     */
    @Override public final void glTexEnv(int target, int pname, float param) {}

    /**
     * The number of draw buffers is bufs.remaining(), so two enums in the buffer enable two color
     * outputs.
     */
    @Override
    public final void glDrawBuffers(IntBuffer bufs) {
        ARBDrawBuffers.glDrawBuffersARB(bufs);
    }

    /**
     * Returns 0 when framebuffer objects are unsupported, the same check glGenRenderbuffer applies
     * below.
     */
    @Override
    public final int glGenFramebuffer() {
        return isSupported(GLApiExt.fbo)
            ? EXTFramebufferObject.glGenFramebuffersEXT()
            : 0;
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
        return isSupported(GLApiExt.fbo)
            ? EXTFramebufferObject.glGenRenderbuffersEXT()
            : 0;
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

    @Override
    public final void glRenderbufferStorageMultisample(int target, int samples, int internalformat, int width, int height) {
        ARBFramebufferObject.glRenderbufferStorageMultisample(target, samples, internalformat, width, height);
    }

    @Override
    public final void glFramebufferRenderbuffer(int target, int attachment, int renderbuftarget, int renderbuffer) {
        EXTFramebufferObject.glFramebufferRenderbufferEXT(target, attachment, renderbuftarget, renderbuffer);
    }

    @Override
    public final void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {
        EXTFramebufferObject.glFramebufferTexture2DEXT(target, attachment, textarget, texture, level);
    }

    /**
     * Returns GL_FRAMEBUFFER_COMPLETE_EXT when the bound framebuffer is usable; any other value
     * names the reason it is incomplete.
     */
    @Override
    public final int glCheckFramebufferStatus(int target) {
        return EXTFramebufferObject.glCheckFramebufferStatusEXT(target);
    }

    /**
     * Query names come from core GL15, and glQueryCounter and glGetQueryObjectui64 below record
     * and read timer values on them.
     */
    @Override
    public final int glGenQuery() {
        return GL15.glGenQueries();
    }

    @Override
    public final void glDeleteQuery(int id) {
        GL15.glDeleteQueries(id);
    }

    @Override public final void glQueryCounter(int id, int target) {
        ARBTimerQuery.glQueryCounter(id, target);
    }

    /**
     * Returns the full 64-bit result; for a GL_TIMESTAMP counter this is a GPU time in
     * nanoseconds.
     */
    @Override public final long glGetQueryObjectui64(int id, int pname) {
        return ARBTimerQuery.glGetQueryObjectui64(id, pname); 
    }

    /**
     * Sets tessellation patch parameters, such as GL_PATCH_VERTICES, for later patch draws.
     */
    @Override
    public final void glPatchParameter(int pname, int value) {
        ARBTessellationShader.glPatchParameteri(pname, value);
    }

    /**
     * GL_EXTENSIONS is rebuilt from the indexed query into the single space-separated string form;
     * every other name goes straight to GL11.glGetString.
     */
    @Override public final String glGetString(int name) {
        if (name == GL11.GL_EXTENSIONS) {
            // GL_NUM_EXTENSIONS is a GL 3.0 query; the loop then fetches names for indices 0
            // through numExt-1.
            int numExt = glGetInteger(GL30.GL_NUM_EXTENSIONS);
            String ext = "";

            for (int i = 0; i < numExt; i++) {
                // A space is added before every name except the first, so three extensions give "A
                // B C" with no leading or trailing space, and a count of 0 returns an empty
                // string.
                if (i != 0) {
                    ext = ext + " ";
                }
                ext += GL30.glGetStringi(GL11.GL_EXTENSIONS, i);
            }
            return ext;
        }
        return GL11.glGetString(name);
    }

    @Override 
    public final void glPointSize(float size) {
        GL11.glPointSize(size);
    }
}
