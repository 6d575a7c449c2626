/*
 * Implements the IGL interface by forwarding each call to a JOGL GL2 object held in the public
 * field gl, which must be assigned before any GL method runs. Calls that read back or pass a
 * single object name or value go through one-slot int and long scratch buffers that every method
 * shares. Support for optional features is probed on the first isSupported call and cached; the
 * generators for buffers, vertex arrays, framebuffers, renderbuffers and queries return 0 when the
 * feature is absent. Shader and program calls use the ARB object functions, while the uniform
 * block, query counter, patch, multisample and compute calls cast gl to GL3bc or GL4bc.
 */
package app.render;

import com.ixledex.memory.BufferPool;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.LoaderLoop;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GL3bc;
import com.jogamp.opengl.GL4bc;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

/**
 * Holds no GL context of its own: every GL call goes through gl, and the only state kept here is
 * the GLc instance, the two scratch buffers and the cached support table.
 */
public final class GLWrapper implements IGL
{
    /**
     * Public and non-final, so the owner can assign or replace the JOGL object after construction;
     * until it is set, every delegating method throws NullPointerException. The GL3bc and GL4bc
     * casts in later methods need the assigned object to implement those interfaces, or a
     * ClassCastException follows.
     */
    public  GL2          gl;
    /**
     * Returned by getGLc; it is created once in the constructor from the source passed in and is
     * never reassigned.
     */
    private final GLc    glc;
    /**
     * One-int scratch shared by every method that reads back or passes a single name; it is only
     * accessed with absolute put(0)/get(0), so its position stays 0 and no rewind is needed
     * between uses. A value left in it holds only until the next method writes it.
     */
    private final IntBuffer  intScratch;
    /**
     * One-long counterpart, used only by glGetQueryObjectui64 for the 64-bit query result.
     */
    private final LongBuffer longScratch;
    /**
     * Null until the first isSupported call, then one flag per GLApiExt constant indexed by
     * ordinal; nothing here resets it, so it reflects the context gl referred to at that first
     * call.
     */
    private boolean[] extensionSupport;

    /**
     * Allocates both one-element scratch buffers through MemoryAllocator; gl is not set here, so
     * the owner must assign it before any GL method is called.
     */
    public GLWrapper(final GLc source)
    {
        glc          = new GLc(source); //copy of the given GLc
        intScratch   = MemoryAllocator.newIntBuffer (1);
        longScratch  = MemoryAllocator.newLongBuffer(1);
    }

    /**================================================================================================
     *  <p>VALIDATION.
     *  ================================================================================================
     */
    @Override
    public final boolean isSupported(final GLApiExt ext)
    {
        // One-time lazy probe: the first call fills the table from checkOpenGLSupport, passing
        // this wrapper and false, and every later call only indexes into the cached array.
        if (extensionSupport==null) extensionSupport = GLApiExt.checkOpenGLSupport(this, false);
        // Indexing by ordinal means the array needs one entry per GLApiExt constant in declaration
        // order; the flag for vbo, for example, sits at vbo.ordinal().
        return extensionSupport[ext.ordinal()];
    }
    /**
     * Each call returns and clears one recorded error flag, so callers loop until GL_NO_ERROR to
     * drain all of them.
     */
    @Override
    public final int glGetError() { return gl.glGetError(); }

    /**================================================================================================
     *  <p>General OpenGL State.
     *  ================================================================================================
     */
    @Override
    public final void glEnable (final int cap) { gl.glEnable(cap); }
    @Override
    public final void glDisable(final int cap) { gl.glDisable(cap);}
    @Override
    public final boolean glIsEnabled(final int cap) { return gl.glIsEnabled(cap); }

    /**================================================================================================
     * <p>GL information.
     * ================================================================================================
     */
    @Override
    public final int glGetInteger(final int pname) {
        // The local alias is the same shared buffer as the field. Only slot 0 is read back, so
        // this suits pnames that yield a single integer, such as GL_MAX_TEXTURE_SIZE.
        final IntBuffer intScratch = this.intScratch;

        gl.glGetIntegerv(pname, intScratch);
        return intScratch.get(0);
    }
    @Override
    public final void glGetFloat(final int pname, final FloatBuffer params) { gl.glGetFloatv(pname, params); }

    /**================================================================================================
     *  <p>GLc-Related Methods.
     *  ================================================================================================
     */
    @Override
    public final GLc getGLc() { return glc; }

    /**
     * Leaves GL_MODELVIEW as the current matrix mode, the same state glcLoadProjection restores,
     * so later fixed-function matrix calls can assume modelview is selected.
     */
    @Override
    public final void glcLoadModelview(final FloatBuffer matrix)
    {
        gl.glMatrixMode  (GL2.GL_MODELVIEW);
        gl. glLoadMatrixf(matrix);
    }
    @Override
    public final void glcLoadProjection(final FloatBuffer matrix)
    {
        gl.glMatrixMode  (GL2.GL_PROJECTION);
        gl. glLoadMatrixf(matrix);
        // Switching back after the load keeps modelview selected on return; without it, matrix
        // calls made afterwards would act on the projection matrix instead.
        gl.glMatrixMode  (GL2.GL_MODELVIEW);

    }

    @Override
    public final void glcColor(final byte red, final byte green, final byte blue, final byte alpha) {
        // Java bytes are signed but glColor4ub reads them as unsigned, so (byte)0xFF, which is -1
        // in Java, gives full intensity and (byte)0x80 gives about half.
        gl.glColor4ub(red,green,blue,alpha);
    }
    @Override
    public final void glcLight(final int light, final int pname, final float param) {
        // The scalar and FloatBuffer overloads map to glLightf and glLightfv; vector parameters
        // such as GL_POSITION need the FloatBuffer form holding four floats.
        gl.glLightf(light,pname,param);
    }
    @Override
    public final void glcLight(final int light, final int pname, final FloatBuffer params) {
        gl.glLightfv(light,pname,params);
    }

    /**
     * Same scalar/vector split as glcLight, choosing glLightModelf or glLightModelfv by argument
     * type.
     */
    @Override
    public final void glcLightModel(final int pname, final float param) { gl.glLightModelf (pname, param); }
    @Override
    public final void glcLightModel(final int pname, final FloatBuffer params) { gl.glLightModelfv(pname, params); }

    /**
     * glMaterialfv serves vector parameters such as GL_DIFFUSE with four floats, while the
     * overload below uses glMaterialf for scalars such as GL_SHININESS.
     */
    @Override
    public final void glcMaterial(final int face, final int pname, final FloatBuffer params) {
        gl.glMaterialfv(face,pname,params);
    }
    @Override
    public final void glcMaterial(final int face, final int pname, final float param) {
        gl. glMaterialf(face,pname,param);
    }

    /**================================================================================================
     *  <p>PIPELINE-RELATED CALLS.
     *  ================================================================================================
     */

    @Override
    public final void glClear(final int mask) { gl.glClear(mask); }

    /**
     * Both overloads issue the same glReadPixels; the buffer type must agree with type, e.g.
     * GL_FLOAT for the FloatBuffer form, and hold width*height times the component count of
     * format, so a 4x4 GL_RGBA float read needs 64 floats.
     */
    @Override
    public final void glReadPixels(final int x, final int y, final int width, final int height,
                                   final int format, final int type, final ByteBuffer pixels) {
        gl.glReadPixels(x, y, width, height, format, type, pixels);
    }
    @Override
    public final void glReadPixels(final int x, final int y, final int width, final int height,
                                   final int format, final int type, final FloatBuffer pixels) {
        gl.glReadPixels(x, y, width, height, format, type, pixels);
    }
    @Override
    public final void glDepthMask(final boolean flag) { gl.glDepthMask(flag); }

    @Override
    public final void glClearColor(final float red, final float green, final float blue, final float alpha) {
        gl.glClearColor(red, green, blue, alpha);
    }
    @Override
    public final void glColorMask(final boolean red, final boolean green, final boolean blue, final boolean alpha) { gl.glColorMask(red, green, blue, alpha); }

    /**
     * Takes a double to match glClearDepth; 1.0 clears to the far plane under the default depth
     * range.
     */
    @Override
    public final void glClearDepth(final double depth) { gl.glClearDepth(depth); }
    @Override
    public final void glDepthFunc(final int func) { gl.glDepthFunc(func); }

    @Override
    public final void glClearStencil(final int s) { gl.glClearStencil(s); }
    /**
     * The stencil value and ref are each ANDed with mask before the comparison, so ref 1, mask
     * 0xFF and GL_EQUAL pass only where the stencil buffer holds 1.
     */
    @Override
    public final void glStencilFunc(final int func, final int ref, final int mask) { gl.glStencilFunc(func, ref, mask); }
    @Override
    public final void glStencilOp(final int fail, final int zfail, final int zpass) { gl.glStencilOp(fail, zfail, zpass); }

    /**
     * Blending computes src*sfactor + dst*dfactor under the default GL_FUNC_ADD equation;
     * GL_SRC_ALPHA with GL_ONE_MINUS_SRC_ALPHA at alpha 0.25 gives 0.25*src + 0.75*dst.
     */
    @Override
    public final void glBlendFunc(final int sfactor, final int dfactor) { gl.glBlendFunc(sfactor, dfactor); }
    @Override
    public final void glBlendEquation(final int mode) { gl.glBlendEquation(mode); }

    /**
     * Fixed-function alpha test; it takes effect only while GL_ALPHA_TEST is enabled through
     * glEnable.
     */
    @Override
    public final void glAlphaFunc(final int func, final float ref) { gl.glAlphaFunc(func, ref); }

    /**
     * The three glFog overloads pick glFogi, glFogf or glFogfv by argument type; an int enum such
     * as GL_LINEAR for GL_FOG_MODE resolves to this int form, while a density needs a float
     * argument.
     */
    @Override
    public final void glFog(final int pname, final int param) { gl.glFogi(pname, param); }
    @Override
    public final void glFog(final int pname, final float param) { gl.glFogf(pname, param); }
    @Override
    public final void glFog(final int pname, final FloatBuffer params) { gl.glFogfv(pname, params); }

    @Override
    public final void glPolygonMode(final int face, final int mode) { gl.glPolygonMode(face, mode); }
    @Override
    public final void glCullFace(final int mode) { gl.glCullFace(mode); }

    @Override
    public final void glLineWidth(final float width) { gl.glLineWidth(width); }

    /**
     * Maps normalized device coordinates to window pixels from the lower-left corner; glScissor
     * uses the same origin but clips only while GL_SCISSOR_TEST is enabled.
     */
    @Override
    public final void glViewport(final int x, final int y, final int width, final int height) { gl.glViewport(x, y, width, height); }
    @Override
    public final void glScissor(final int x, final int y, final int width, final int height) { gl.glScissor(x, y, width, height); }

    /**
     * The depth offset is factor*slope + units*r, with r the smallest resolvable depth step, and
     * it applies to filled polygons only while GL_POLYGON_OFFSET_FILL is enabled.
     */
    @Override
    public final void glPolygonOffset(final float factor, final float units) { gl.glPolygonOffset(factor, units); }

    /**================================================================================================
     * <p>CPU-GPU STATE MANIPULATION CALLS
     * ================================================================================================
     */

    @Override
    public final void glEnableClientState(final int array) { gl.glEnableClientState(array); }
    /**
     * Uses the ARB entry point, as glEnableVertexAttribArray further down does, so enable and
     * disable go through the same extension functions.
     */
    @Override
    public final void glDisableVertexAttribArray(final int index) { gl.glDisableVertexAttribArrayARB(index); }
    /**
     * The long-offset pointer overloads take a byte offset into the buffer bound to
     * GL_ARRAY_BUFFER, while the Buffer overloads point at client memory; for interleaved position
     * and normal floats, stride is 24 and the normal offset is 12.
     */
    @Override
    public final void glVertexPointer(final int size, final int type, final int stride, final long offset) { gl.glVertexPointer(size, type, stride, offset); }
    @Override
    public final void glNormalPointer(final int type, final int stride, final long offset) { gl.glNormalPointer(type, stride, offset); }
    @Override
    public final void glTexCoordPointer(final int size, final int type, final int stride, final long offset) { gl.glTexCoordPointer(size, type, stride, offset); }
    @Override
    public final void glColorPointer(final int size, final int type, final int stride, final long offset) { gl.glColorPointer(size, type, stride, offset); }
    @Override
    public final void glVertexPointer(final int size, final int type, final int stride, final FloatBuffer pointer) { gl.glVertexPointer(size, type, stride, pointer); }
    @Override
    public final void glNormalPointer(final int type, final int stride, final FloatBuffer pointer) { gl.glNormalPointer(type, stride, pointer); }
    @Override
    public final void glTexCoordPointer(final int size, final int type, final int stride, final FloatBuffer pointer) { gl.glTexCoordPointer(size, type, stride, pointer); }
    /**
     * Color is the only client-memory pointer taking a ByteBuffer, fitting byte components such as
     * four GL_UNSIGNED_BYTE values per vertex.
     */
    @Override
    public final void glColorPointer(final int size, final int type, final int stride, final ByteBuffer pointer) { gl.glColorPointer(size, type, stride, pointer); }


    /**================================================================================================
     * <p>DRAWING CALLS
     * ================================================================================================
     */
    @Override
    public final void glDrawElements(final int mode, final int count, final int type, final IntBuffer indices) {
        // Indices come from the caller's buffer; count is the number of indices, and type must
        // match the buffer, GL_UNSIGNED_INT here and GL_UNSIGNED_SHORT for the ShortBuffer form.
        gl.glDrawElements(mode, count, type, indices);
    }
    @Override
    public final void glDrawElements(final int mode, final int count, final int type, final ShortBuffer indices){
        gl.glDrawElements(mode, count, type, indices);
    }
    /**
     * Here offset is a byte offset into the bound element array buffer, widened to long for JOGL;
     * starting at the third short index means offset 4.
     */
    @Override
    public final void glDrawElements(final int mode, final int count, final int type, final int offset){
        gl.glDrawElements(mode, count, type, offset);
    }

    /**================================================================================================
     * <p>BUFFER MANIPULATION CALLS
     * ================================================================================================
     */

    @Override
    public final int glGenBuffer() {
        // Generates one name only when vbo is supported and returns 0 otherwise; GL never hands
        // out 0 as a buffer name, so callers can test for 0 to detect the missing feature.
        if(isSupported(GLApiExt.vbo)){
            final IntBuffer intScratch = this.intScratch;
            // Clearing the slot first keeps a stale name from an earlier call from being returned
            // if nothing is written.
            intScratch.put(0, 0);

            gl.glGenBuffers(1, intScratch);
            return intScratch.get(0);
        }

        return 0;
    }
    @Override
    public final void glDeleteBuffer(final int buffer) {
        final IntBuffer intScratch = this.intScratch;
        // The name to delete goes into the shared slot as a one-element array; GL ignores 0 and
        // names that are not buffers, so deleting 0 has no effect.
        intScratch.put(0, buffer);

        gl.glDeleteBuffers(1, intScratch);
    }
    @Override
    public final void glBindBuffer(final int target, final int buffer) {
        gl.glBindBuffer(target, buffer);
    }
    @Override
    public final void glBufferData(final int target, final int size, final ByteBuffer data, final int usage) {
        // size is in bytes and is passed separately from data, so it is not derived from the
        // buffer's remaining count here.
        gl.glBufferData(target, size, data, usage);
    }
    @Override
    public final void glBufferSubData(final int target, final int offset, final ByteBuffer data) {
        // The size sent is data.remaining(), so only the bytes between position and limit are
        // uploaded; a buffer flipped after writing 64 bytes uploads those 64 bytes starting at
        // offset.
        gl.glBufferSubData(target, offset, data.remaining(), data);
    }
    /**
     * The returned ByteBuffer views the mapped storage and may be used only until glUnmapBuffer is
     * called for the same target.
     */
    @Override
    public final ByteBuffer glMapBuffer(final int target, final int access) { return gl.glMapBuffer(target, access);   }
    @Override
    public final void glUnmapBuffer(final int target) { gl.glUnmapBuffer(target); }

    /**================================================================================================
     * <p>VERTEX ARRAY COMMANDS
     * ================================================================================================
     */

    @Override
    public final int glGenVertexArray() {
        // Same clear-then-generate pattern as glGenBuffer, gated on vao support and returning 0
        // without it.
        if(isSupported(GLApiExt.vao)){
            final IntBuffer intScratch = this.intScratch;
            intScratch.put(0, 0);

            gl.glGenVertexArrays(1, intScratch);
            return intScratch.get(0);
        }

        return 0;
    }
    @Override
    public final void glBindVertexArray(final int array) {
        gl.glBindVertexArray(array);
    }
    @Override
    public final void glDeleteVertexArray(final int array) {
        final IntBuffer intScratch = this.intScratch;
        // Passes the name through the shared slot as a one-element array, like the other delete
        // methods.
        intScratch.put(0, array);

        gl.glDeleteVertexArrays(1, intScratch);
    }

    /**================================================================================================
     * <p>SHADER COMMANDS
     * ================================================================================================
     */

    @Override
    public final int glCreateShader(final int type) { return (int)gl.glCreateShaderObjectARB(type); }
    /**
     * The source goes in as a one-element array with a null length array, so GL reads the whole
     * string as the shader's single source string.
     */
    @Override
    public final void glShaderSource(final int shader, final String source) { gl.glShaderSourceARB(shader, 1, new String[]{source}, null); }
    @Override
    public final void glCompileShader(final int shader) { gl.glCompileShaderARB(shader); }
    /**
     * glGetObjectParameterivARB serves both shaders and programs, which is why glGetProgram uses
     * the same call; with GL_COMPILE_STATUS, params[0] becomes 1 after a successful compile.
     */
    @Override
    public final void glGetShader(final int shader, final int pname, final IntBuffer params) { gl.glGetObjectParameterivARB(shader,pname,params); }
    @Override
    public final String glGetShaderInfoLog(final int shader){
        final IntBuffer intScratch = this.intScratch;
        // The length comes back through the shared scratch and, per GL, counts the terminating
        // null, so an 11-character message reports 12.
        glGetShader(shader, GL2.GL_INFO_LOG_LENGTH, intScratch);
        int logLength = intScratch.get(0);

        // push and pop bracket the pooled buffer's use and must stay paired on every path; the
        // text is converted before pop runs.
        BufferPool.push();
        // One byte beyond the reported length leaves room even if the driver writes the full count
        // plus a terminator.
        final ByteBuffer info = BufferPool.useByteBuffer(logLength + 1);

        // logLength is the write limit and the scratch receives the count actually written, which
        // excludes the null, so 12 becomes 11 and toString reads 11 bytes.
        gl.glGetInfoLogARB(shader, logLength, intScratch, info);
        logLength = intScratch.get(0);
        String log = MemoryAllocator.toString(info, 0, logLength);
        BufferPool.pop();

        return log;
    }
    /**
     * Shaders and programs are both deleted with glDeleteObjectARB, since the ARB path treats both
     * as the same kind of handle object.
     */
    @Override
    public final void glDeleteShader(final int shader) { gl.glDeleteObjectARB(shader); }

    /**================================================================================================
     * <p>PROGRAM COMMANDS
     * ================================================================================================
     */

    @Override
    public final int glCreateProgram() { return (int)gl.glCreateProgramObjectARB(); }
    @Override
    public final void glAttachShader(final int program, final int shader) { gl.glAttachObjectARB(program, shader); }
    @Override
    public final void glLinkProgram(final int program) { gl.glLinkProgramARB(program); }
    @Override
    public final void glGetProgram(final int program, final int pname, final IntBuffer params) { gl.glGetObjectParameterivARB(program,pname,params); }
    @Override
    public final String glGetProgramInfoLog(final int program){
        final IntBuffer intScratch = this.intScratch;
        // Same steps as glGetShaderInfoLog, with the length query sent through glGetProgram.
        glGetProgram(program, GL2.GL_INFO_LOG_LENGTH, intScratch);
        int logLength = intScratch.get(0);

        BufferPool.push();
        final ByteBuffer info = BufferPool.useByteBuffer(logLength + 1);

        gl.glGetInfoLogARB(program, logLength, intScratch, info);
        logLength = intScratch.get(0);
        String log = MemoryAllocator.toString(info, 0, logLength);
        BufferPool.pop();

        return log;
    }
    /**
     * The validation result is read afterwards with glGetProgram and GL_VALIDATE_STATUS, and the
     * details with glGetProgramInfoLog.
     */
    @Override
    public final void glValidateProgram(final int program) { gl.glValidateProgramARB(program); }
    @Override
    public final void glDeleteProgram(final int program) { gl.glDeleteObjectARB(program); }
    /**
     * Passing 0 returns to fixed-function processing.
     */
    @Override
    public final void glUseProgram(final int program) { gl.glUseProgramObjectARB(program); }

    /**================================================================================================
     * <p>SHADER MANIPULATION TOOLS
     * ================================================================================================
     */

    @Override
    public final void glGetActiveAttrib(final int program, final int index, final int bufSize, final IntBuffer length, final IntBuffer size,
                                   final IntBuffer type, final ByteBuffer name) {
        // bufSize caps the bytes written to name, and length receives the characters written
        // without the terminator.
        gl.glGetActiveAttrib(program, index, bufSize, length, size, type, name);
    }
    @Override
    public final int glGetAttribLocation(final int program, final String name) { return gl.glGetAttribLocation(program, name); }
    /**
     * Bindings take effect at the next glLinkProgram, so this must be called before linking to
     * matter.
     */
    @Override
    public final void glBindAttribLocation(final int program, final int index, final String name) { gl.glBindAttribLocation(program, index, name); }

    @Override
    public final void glGetActiveUniform(final int program, final int index, final int bufSize, final IntBuffer length, final IntBuffer size,
                                   final IntBuffer type, final ByteBuffer name) {
        gl.glGetActiveUniform(program, index, bufSize, length, size, type, name);
    }
    /**
     * Returns -1 for names that are not active uniforms, and GL ignores uniform calls made with
     * location -1.
     */
    @Override
    public final int glGetUniformLocation(final int program, final String name) { return gl.glGetUniformLocationARB(program, name); }
    /**
     * Overloads pick the ARB setter by value count and Java type: glUniform(loc, 1) resolves to
     * glUniform1iARB, as for a sampler unit, while glUniform(loc, 1f) sends a float, so an int
     * literal given for a float uniform takes the int form.
     */
    @Override
    public final void glUniform(final int location, final int v0) { gl.glUniform1iARB(location, v0); }
    @Override
    public final void glUniform(final int location, final float v0) { gl.glUniform1fARB(location, v0); }
    @Override
    public final void glUniform(final int location, final float v0, final float v1) { gl.glUniform2fARB(location, v0, v1); }
    @Override
    public final void glUniform(final int location, final float v0, final float v1, final float v2) { gl.glUniform3fARB(location, v0, v1, v2); }
    @Override
    public final void glUniform(final int location, final float v0, final float v1, final float v2, final float v3) { gl.glUniform4fARB(location, v0, v1, v2, v3); }
    /**
     * count is the number of matrices, each 9 floats for 3x3 or 16 for 4x4; transpose false reads
     * the buffer in column-major order.
     */
    @Override
    public final void glUniformMatrix3(final int location, final int count, final boolean transpose, final FloatBuffer value) { gl.glUniformMatrix3fvARB(location, count, transpose, value); }
    @Override
    public final void glUniformMatrix4(final int location, final int count, final boolean transpose, final FloatBuffer value) { gl.glUniformMatrix4fvARB(location, count, transpose, value); }
    @Override
    public final void glDisableClientState(final int array) { gl.glDisableClientState(array); }
    @Override
    public final void glEnableVertexAttribArray(final int index) { gl.glEnableVertexAttribArrayARB(index); }
    @Override
    public final void glVertexAttribPointer(final int index, final int size, final int type, final boolean normalized, final int stride, final ByteBuffer pointer) {
        gl.glVertexAttribPointerARB(index, size, type, normalized, stride, pointer);
    }
    @Override
    public final void glVertexAttribPointer(final int index, final int size, final int type, final boolean normalized, final int stride, final FloatBuffer pointer) {
        gl.glVertexAttribPointerARB(index, size, type, normalized, stride, pointer);
    }
    /**
     * offset is a byte offset into the bound GL_ARRAY_BUFFER; normalized true maps integer types
     * into [0,1] or [-1,1], so a GL_UNSIGNED_BYTE value of 255 becomes 1.0.
     */
    @Override
    public final void glVertexAttribPointer(final int index, final int size, final int type, final boolean normalized, final int stride, final long offset) {
        gl.glVertexAttribPointerARB(index, size, type, normalized, stride, offset);
    }

    /**================================================================================================
     * <p>UNIFORM BLOCK COMMANDS
     * ================================================================================================
     */

    @Override
    public final int glGetUniformBlockIndex(final int program, final String uniformBlockName) {
        // Casts gl to GL3bc, as the other uniform block calls below do; a block name that is not
        // found yields GL_INVALID_INDEX.
        return ((GL3bc)gl).glGetUniformBlockIndex(program, uniformBlockName);
    }
    @Override
    public final void glGetActiveUniformBlock(final int program, final int uniformBlockIndex, final int pname, final IntBuffer params) {
        ((GL3bc)gl).glGetActiveUniformBlockiv(program, uniformBlockIndex, pname, params);
    }
    /**
     * The name count is the array length, and uniformIndices receives one index per name.
     */
    @Override
    public final void glGetUniformIndices(final int program, final String[] uniformNames, final IntBuffer uniformIndices) {
        ((GL3bc)gl).glGetUniformIndices(program, uniformNames.length, uniformNames, uniformIndices);
    }
    /**
     * The count is uniformIndices.remaining(), so params needs room for that many ints; three
     * indices queried with GL_UNIFORM_OFFSET yield three offsets.
     */
    @Override
    public final void glGetActiveUniforms(final int program, final IntBuffer uniformIndices, final int pname, final IntBuffer params) {
        ((GL3bc)gl).glGetActiveUniformsiv(program, uniformIndices.remaining(), uniformIndices, pname, params);
    }

    /**
     * Ties a block index to a binding point, which glBindBufferRange with GL_UNIFORM_BUFFER then
     * fills.
     */
    @Override
    public final void glUniformBlockBinding(final int program, final int uniformBlockIndex, final int uniformBlockBinding) {
        gl.glUniformBlockBinding(program, uniformBlockIndex, uniformBlockBinding);
    }

    /**
     * offset and size are in bytes; for uniform buffers the offset must be a multiple of
     * GL_UNIFORM_BUFFER_OFFSET_ALIGNMENT.
     */
    @Override
    public final void glBindBufferRange(final int target, final int index, final int buffer, final int offset, final int size) {
        gl.glBindBufferRange(target,index,buffer,offset,size);
    }

    /**
     * Launches numGroupsX*numGroupsY*numGroupsZ work groups, so 8, 8, 1 gives 64; it casts to
     * GL4bc without the support check glBindImageTexture makes.
     */
    @Override
    public final void glDispatchCompute(final int numGroupsX, final int numGroupsY, final int numGroupsZ) {
        ((GL4bc)gl).glDispatchCompute(numGroupsX, numGroupsY, numGroupsZ);
    }

    /**
     * Orders shader writes before later reads, e.g. GL_SHADER_IMAGE_ACCESS_BARRIER_BIT after a
     * dispatch that stores into an image.
     */
    @Override
    public final void glMemoryBarrier(final int barriers) { ((GL4bc)gl).glMemoryBarrier(barriers); }

    /**================================================================================================
     * <p>VERTEX ATTRIBUTE CALLS
     * ================================================================================================
     */

    @Override
    public final void glVertexAttribDivisor(final int index, final int divisor) { ((GL3bc)gl).glVertexAttribDivisor(index, divisor); }

    /**================================================================================================
     * <p>DRAW CALLS
     * ================================================================================================
     */

    @Override
    public final void glDrawElementsInstanced(final int mode, final int count, final int type, final ShortBuffer indices, final int instanceCount) {
        // The Buffer overloads call through gl directly, while the offset overload below casts to
        // GL3bc and reads indices at a byte offset in the bound element array buffer.
        gl.glDrawElementsInstanced(mode, count, type, indices, instanceCount);
    }
    @Override
    public final void glDrawElementsInstanced(final int mode, final int count, final int type, final IntBuffer indices, final int instanceCount) {
        gl.glDrawElementsInstanced(mode, count, type, indices, instanceCount);
    }
    @Override
    public final void glDrawElementsInstanced(final int mode, final int count, final int type, final long offset, final int instanceCount) {
        ((GL3bc)gl).glDrawElementsInstanced(mode, count, type, offset, instanceCount);
    }

    /**================================================================================================
     * <p>TEXTURE COMMANDS
     *
     * ================================================================================================
     */

    @Override
    public final boolean glIsTexture(final int texture) { return gl.glIsTexture(texture); }
    /**
     * Takes GL_TEXTURE0 plus the unit number, e.g. GL_TEXTURE0 + 2 for unit 2, and later
     * glBindTexture calls apply to that unit.
     */
    @Override
    public final void glActiveTexture(final int texture) { gl.glActiveTexture(texture); }
    @Override
    public final void glBindTexture(final int target, final int texture) {
        // The bind always happens first; a bind of a nonzero texture, or any bind on another
        // thread, never flushes.
        gl.glBindTexture(target, texture);

        // unbinding on the loader thread flushes the pending commands
        if(texture == 0 && LoaderLoop.isCurrentThread()){
            gl.glFlush();
        }
    }

    @Override
    public final void glBindImageTexture(final int unit, final int texture, final int level, final boolean layered, final int layer,
                                    final int access, final int format) {
        // When shaderCompute is unsupported the call is skipped without error, and the image unit
        // stays unbound.
        if(isSupported(GLApiExt.shaderCompute)){
            ((GL4bc)gl).glBindImageTexture(unit, texture, level, layered, layer, access, format);
        }
    }


    @Override
    public final int glGenTexture() {
        // Unlike the other generators, there is no support check and no clearing of the slot; the
        // name comes straight from glGenTextures.
        final IntBuffer intScratch = this.intScratch;

        gl.glGenTextures(1,intScratch);
        return intScratch.get(0);
    }
    @Override
    public final void glGenerateMipmap(final int target) { gl.glGenerateMipmap(target); }
    @Override
    public final void glDeleteTexture(final int texture) {
        // Passes the name through BufferPool.wrap instead of the shared int scratch.
        gl.glDeleteTextures(1, BufferPool.wrap(texture));
    }

    @Override
    public final void glTexImage2D(final int target, final int level, final int internalFormat, final int width, final int height,
                              final int border, final int format, final int type, final ByteBuffer pixels) {
        // pixels holds width*height texels in format and type, e.g. 256x256 GL_RGBA
        // GL_UNSIGNED_BYTE needs 262144 bytes, laid out by the GL_UNPACK_ALIGNMENT set through
        // glPixelStore.
        gl.glTexImage2D(target, level, internalFormat, width, height, border, format, type, pixels);
    }
    @Override
    public final void glTexSubImage2D(final int target, final int level, final int xoffset, final int yoffset, final int width, final int height, final int format, final int type, final ByteBuffer pixels) {
        gl.glTexSubImage2D(target, level, xoffset, yoffset, width, height, format, type, pixels);
    }
    @Override
    public final void glTexImage3D(final int target, final int level, final int internalFormat, final int width, final int height,
                              final int depth, final int border, final int format, final int type, final ByteBuffer pixels) {
        // depth counts layers or slices, so a 64x64x16 RGBA byte upload needs 64*64*16*4 = 262144
        // bytes.
        gl.glTexImage3D(target, level, internalFormat, width, height, depth, border, format, type, pixels);
    }
    @Override
    public final void glTexImage2DMultisample(final int target, final int samples, final int internalFormat, final int width, final int height,
                                         final boolean fixedSampleLocations) {
        ((GL3bc)gl).glTexImage2DMultisample(target, samples, internalFormat, width, height, fixedSampleLocations);
    }
    @Override
    public final void glCompressedTexImage2D(final int target, final int level, final int internalFormat, final int width, final int height,
                                        final int border, final int imageSize, final ByteBuffer data) {
        // imageSize is the byte count of the compressed data and must match the size the format
        // implies for width and height.
        gl.glCompressedTexImage2D(target, level, internalFormat, width, height, border, imageSize, data);
    }
    @Override
    public final void glCopyTexImage2D(final int target, final int level, final int internalFormat, final int x, final int y, final int width, final int height,
                                  final int border) {
        // Copies from the current read framebuffer starting at window position x, y.
        gl.glCopyTexImage2D(target, level, internalFormat, x, y, width, height, border);
    }

    @Override
    public final void glCopyTexSubImage2D(final int target, final int level, final int xoffset, final int yoffset, final int x, final int y, final int width, final int height) {
        gl.glCopyTexSubImage2D(target, level, xoffset, yoffset, x, y, width, height);
    }

    /**
     * Affects later uploads and reads; GL_UNPACK_ALIGNMENT 1 lets RGB rows of odd byte width be
     * read without padding to four bytes.
     */
    @Override
    public final void glPixelStore(final int pname, final int param) { gl.glPixelStorei(pname, param); }
    /**
     * The int and float overloads pick glTexParameteri or glTexParameterf; filter and wrap enums
     * resolve to the int form.
     */
    @Override
    public final void glTexParameter(final int target, final int pname, final int param) { gl.glTexParameteri(target, pname, param); }
    @Override
    public final void glTexParameter(final int target, final int pname, final float param) { gl.glTexParameterf(target, pname, param); }

    @Override
    public final void glTexEnv(final int target, final int pname, final float param) { gl.glTexEnvf(target, pname, param); }

    /**
     * The count is bufs.remaining(), so a buffer holding two attachment enums between position and
     * limit enables two draw buffers.
     */
    @Override
    public final void glDrawBuffers(final IntBuffer bufs) { gl.glDrawBuffers(bufs.remaining(), bufs); }

    /**================================================================================================
     * <p>FRAME_BUFFER COMMANDS
     *
     * ================================================================================================
     */

    @Override
    public final int glGenFramebuffer() {
        // Same clear-then-generate pattern, gated on fbo support and returning 0 without it.
        if(isSupported(GLApiExt.fbo)){
            final IntBuffer intScratch = this.intScratch;
            intScratch.put(0, 0);

            gl.glGenFramebuffers(1, intScratch);
            return intScratch.get(0);
        }

        return 0;
    }

    @Override
    public final void glDeleteFramebuffer(final int framebuffer) {
        final IntBuffer intScratch = this.intScratch;
        intScratch.put(0, framebuffer);

        gl.glDeleteFramebuffers(1, intScratch);
    }

    @Override
    public final int glGenRenderbuffer() {
        // Shares the fbo flag with glGenFramebuffer, so both report 0 together when it is missing.
        if(isSupported(GLApiExt.fbo)){
            final IntBuffer intScratch = this.intScratch;
            intScratch.put(0, 0);

            gl.glGenRenderbuffers(1, intScratch);
            return intScratch.get(0);
        }

        return 0;
    }

    @Override
    public final void glDeleteRenderbuffer(final int renderbuffer) {
        final IntBuffer intScratch = this.intScratch;
        intScratch.put(0, renderbuffer);

        gl.glDeleteRenderbuffers(1, intScratch);
    }

    @Override
    public final void glBindFramebuffer(final int target, final int framebuffer) { gl.glBindFramebuffer(target, framebuffer); }
    @Override
    public final void glBindRenderbuffer(final int target, final int renderbuffer) { gl.glBindRenderbuffer(target, renderbuffer); }
    @Override
    public final void glRenderbufferStorage(final int target, final int internalFormat, final int width, final int height) {
        gl.glRenderbufferStorage(target, internalFormat, width, height);
    }
    /**
     * samples 0 gives a single-sampled renderbuffer, the same storage glRenderbufferStorage
     * creates.
     */
    @Override
    public final void glRenderbufferStorageMultisample(final int target, final int samples, final int internalFormat, final int width, final int height) {
        gl.glRenderbufferStorageMultisample(target, samples, internalFormat, width, height);
    }
    @Override
    public final void glFramebufferRenderbuffer(final int target, final int attachment, final int renderbuffertarget, final int renderbuffer) {
        gl.glFramebufferRenderbuffer(target, attachment, renderbuffertarget, renderbuffer);
    }

    @Override
    public final void glFramebufferTexture2D(final int target, final int attachment, final int textarget, final int texture, final int level) {
        gl.glFramebufferTexture2D(target, attachment, textarget, texture, level);
    }
    /**
     * Returns GL_FRAMEBUFFER_COMPLETE when the framebuffer bound to target can be drawn to; other
     * values report why it is incomplete.
     */
    @Override
    public final int glCheckFramebufferStatus(final int target) { return gl.glCheckFramebufferStatus(target); }

    /**================================================================================================
     * <p>QUERY COMMANDS
     *
     * ================================================================================================
     */

    @Override
    public final int glGenQuery() {
        // Gated on queryTimer rather than a general query flag, so names are generated only where
        // timer queries exist.
        if(isSupported(GLApiExt.queryTimer)){
            final IntBuffer intScratch = this.intScratch;
            intScratch.put(0, 0);

            gl.glGenQueries(1, intScratch);
            return intScratch.get(0);
        }
        else{
            return 0;
        }
    }
    @Override
    public final void glDeleteQuery(final int query) {
        final IntBuffer intScratch = this.intScratch;
        intScratch.put(0, query);

        gl.glDeleteQueries( 1, intScratch);
    }
    /**
     * With GL_TIMESTAMP, records the GPU time into query id once earlier commands finish, readable
     * later through glGetQueryObjectui64.
     */
    @Override
    public final void glQueryCounter(final int id, final int target) { ((GL3bc)gl).glQueryCounter(id, target); }
    @Override
    public final long glGetQueryObjectui64(final int id, final int pname) {
        // The unsigned 64-bit result lands in a signed long; timer values are nanoseconds, so a
        // difference of 2500000 between two timestamps is 2.5 ms, and GL_QUERY_RESULT waits until
        // the value is available.
        final LongBuffer longScratch = this.longScratch;

        ((GL3bc)gl).glGetQueryObjectui64v(id, pname, longScratch);
        return longScratch.get(0);
    }

    /**================================================================================================
     * <p>PATCH TESSELATION COMMANDS
     *
     * ================================================================================================
     */

    @Override
    public final void glPatchParameter(final int pname, final int value) { ((GL3bc)gl).glPatchParameteri(pname, value); }

    /**================================================================================================
     * <p>CONTEXT INFORMATION COMMANDS
     *
     * ================================================================================================
     */

    @Override
    public final String glGetString(final int name) { return gl.glGetString(name); }

    /**================================================================================================
     * <b>COMMANDS THAT ARE NOT PART OF THE PIPELINE BUT CHANGE SOME CONTEXT STATE</b>
     *
     * ================================================================================================
     */

    @Override
    public final void glPointSize(final float size) { gl.glPointSize(size); }

}
