/*
 * Implements the IGL interface on top of a JOGL GL2ES2 object. It passes most calls straight
 * through and chooses between a desktop GL3 path and an OpenGL ES 2 path from the useGl3 flag
 * fixed at construction. Calls that only one path can serve are cast to GL3, GL4 or GLES2, guarded
 * by the flag or by isSupported, or left with empty bodies. isSupported builds a table of GLApiExt
 * support on first use and answers from it afterwards. Object creation and single-value queries
 * share one-element scratch buffers, and the gl field is assigned from outside and must be set
 * before any method that calls the GL runs.
 */
package app.render;

import com.ixledex.io.log.Log;
import com.ixledex.memory.BufferPool;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.LoaderLoop;
import com.jogamp.opengl.GL2ES2;
import com.jogamp.opengl.GL3;
import com.jogamp.opengl.GL4;
import com.jogamp.opengl.GLES2;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

public final class JoglGlAdapter
implements IGL
{
  /**
   * Set by the caller rather than the constructor, so it is null until assigned. A GL3 or GL4 cast
   * below succeeds only when the object assigned also implements that interface.
   */
  public GL2ES2 gl;
  /**
   * True selects the desktop GL3 branches and false the OpenGL ES 2 ones. Being final, it never
   * changes after construction, so a branch taken once is taken on every call.
   */
  private final boolean useGl3;
  /**
   * Built in the constructor from the GLc passed in; getGLc hands out this instance, not the
   * caller's argument.
   */
  private final GLc glcState;
  /**
   * Null until the first isSupported call, then holds one flag per GLApiExt constant, indexed by
   * ordinal. It is never rebuilt, so it reflects the GL that was current at that first successful
   * call.
   */
  private boolean[] supportedCache;

  /**
   * One-int scratch shared by glGetInteger, the glGen/glDelete helpers and the info-log readers.
   * Each use writes and reads slot 0 within a single call, so a result must be copied out before
   * the next call that uses it.
   */
  private final IntBuffer intScratch;
  /**
   * One-long scratch, used only by glGetQueryObjectui64.
   */
  private final LongBuffer longScratch;

  /**
   * Only records settings and allocates the scratch buffers; it makes no GL call, so it does not
   * need gl to be set yet.
   */
  public JoglGlAdapter(boolean useGl3, GLc glcState)
  {
    this.useGl3 = useGl3;
    this.glcState = new GLc(glcState);

    intScratch = MemoryAllocator.newIntBuffer(1);
    longScratch = MemoryAllocator.newLongBuffer(1);
  }

  @Override
  public final boolean isSupported(GLApiExt e)
  {
    // Built lazily because the table needs GL queries, which need gl assigned and a current
    // context.
    if(supportedCache == null)
    {
      if(useGl3)
      {
        // The desktop path leaves the whole table to GLApiExt.checkOpenGLSupport, passing this
        // adapter as its IGL.
        supportedCache = GLApiExt.checkOpenGLSupport(this, true);
      }
      else
      {// OpenGL ES
        // ETC1 is detected from the compressed-format list rather than from the extension string.
        // First the count is read, then an array of exactly that size is filled. With a count of 0
        // the list is never read and ETC1 stays false; with a count of 4, all four formats are
        // scanned and any equal to GL_ETC1_RGB8_OES sets the flag.
        boolean hasETC1Support = false;
        final int[] tmp0 = new int[1];
        gl.glGetIntegerv(GLES2.GL_NUM_COMPRESSED_TEXTURE_FORMATS, tmp0, 0);
        if(tmp0[0] > 0)
        {
          final int[] compressedFormats = new int[tmp0[0]];
          gl.glGetIntegerv(GLES2.GL_COMPRESSED_TEXTURE_FORMATS, compressedFormats, 0);
          for(int format : compressedFormats)
          {
            switch(format)
            {
            case GLES2.GL_ETC1_RGB8_OES:
              hasETC1Support = true;
              break;
            }
          }
        }

        // The ES path reads the space-separated extension string directly with gl.glGetString, not
        // through this class's glGetString override. It is consulted only for standard
        // derivatives.
        final String extensions = gl.glGetString(GLES2.GL_EXTENSIONS);

        // Every GLApiExt constant gets its answer from the switch below. Only ETC1 and
        // shaderDerivative depend on what the device reports; all other ES answers are constants.
        final boolean[] supported = new boolean[GLApiExt.values().length];
        for(GLApiExt ext : GLApiExt.values())
        {
          final boolean support;
          switch(ext)
          {
          // Version
          case fixedPipeline: support = false; break;
          case blendEq: support = true; break;

          // Texture
          case textureCubeMap: support = true; break;
          case textureClamp: support = true; break;
          case textureClampToEdge: support = true; break;
          case textureClampToBorder: support = false; break;// GLES2 doesn't  support border texture clamping
          case textureNpod: support = false; break;
          case textureHwMipmap: support = true; break;
          case textureCompressedHwMipmap: support = false; break;
          case textureLuminanceAlpha: support = true; break;
          case textureFloat: support = false; break;
          case texture3D: support = false; break;
          case textureCompressed: support = true; break;
          case textureCompressedS3tc: support = false; break;// GL_EXT_texture_compression_s3tc
          case textureCompressed3dc: support = false; break;// GL_AMD_compressed_3DC_texture
          case textureCompressedLatc: support = false; break;
          case textureCompressedRgtc: support = false; break;
          case textureCompressedEtc1: support = hasETC1Support; break;// GL_OES_compressed_ETC1_RGB8_texture
          case textureAlphaToCoverage: support = true; break;
          case textureAnisotropic: support = false; break;
          case textureLodBias: support = false; break;// GL_EXT_texture_lod_bias
          case textureParamLodBias: support = false; break;
          // FBO
          case fbo: support = true; break;
          case fboMixed: support = false; break;
          case targetMultisample: support = false; break;
          case mrt: support = false; break;
          // VBO
          case vbo: support = true; break;
          case vao: support = false; break;
          case vboMap: support = false; break;

          // GLSL
          case shader: support = true; break;
          // contains() matches the text anywhere in the extension string, not only as a whole
          // space-delimited name.
          case shaderDerivative: support = extensions.contains("GL_OES_standard_derivatives"); break;
          case shaderCompute: support = false; break;// GL_ARB_compute_shader
          case tesselationShader: support = false; break;// GL_ARB_tessellation_shader

          // Immediate
          case multiTexturing: support = true; break;

          // Vertex atrributs
          case va: support = true; break;

          // UBO
          case ubo: support = false; break;

          // Instancing
          case instancing: support = false; break;

          // Query Timer
          case queryTimer: support = false; break;

          // Any GLApiExt constant without a case here throws on the first isSupported call on ES.
          // Adding a constant to that enum therefore requires adding its ES answer here.
          default:
          {
            throw new RuntimeException();
          }
          }
          // Stored by ordinal, the same index the final lookup uses. Each supported feature is
          // logged once, while the table is built.
          supported[ext.ordinal()] = support;
          if(support)
          {
            Log.printf("Extension:%s\n", ext.name());
          }
        }
        // Assigned only after the whole array is filled. A throw from the default case therefore
        // leaves the cache null, and the next call tries again.
        supportedCache = supported;
      }
    }
    // Once the cache exists, every call is a single array read.
    return supportedCache[e.ordinal()];
  }

  @Override
  public final int glGetError()
  {
    return gl.glGetError();
  }

  @Override
  public final void glEnable(int flags)
  {
    gl.glEnable(flags);
  }

  @Override
  public final void glDisable(int flags)
  {
    gl.glDisable(flags);
  }

  @Override
  public final boolean glIsEnabled(int flags)
  {
    return gl.glIsEnabled(flags);
  }

  @Override
  public final int glGetInteger(int name)
  {
    // Returns slot 0 of intScratch, so this suits queries that yield one integer.
    final IntBuffer tmp = intScratch;
    gl.glGetIntegerv(name, tmp);
    return tmp.get(0);
  }

  @Override
  public final void glGetFloat(int name, FloatBuffer params)
  {
    gl.glGetFloatv(name, params);
  }

  @Override
  public final GLc getGLc()
  {
    return glcState;
  }

  /**
   * These glc methods, like glAlphaFunc, glFog, the client-state and pointer calls and glTexEnv
   * further down, have empty bodies. On both paths the calls are accepted and change nothing in
   * the GL.
   */
  @Override
  public final void glcLoadModelview(FloatBuffer m)
  {
  }

  @Override
  public final void glcLoadProjection(FloatBuffer m)
  {
  }

  @Override
  public final void glcColor(byte r, byte g, byte b, byte alpha)
  {
  }

  @Override
  public final void glcLight(int light, int pname, float param)
  {
  }

  @Override
  public final void glcLight(int light, int pname, FloatBuffer params)
  {
  }

  @Override
  public final void glcLightModel(int pname, float param)
  {
  }

  @Override
  public final void glcLightModel(int pname, FloatBuffer params)
  {
  }

  @Override
  public final void glcMaterial(int face, int pname, FloatBuffer params)
  {
  }

  @Override
  public final void glcMaterial(int face, int pname, float param)
  {
  }

  @Override
  public final void glClear(int mask)
  {
    gl.glClear(mask);
  }

  @Override
  public final void glReadPixels(int x, int y, int width, int height, int format, int type, ByteBuffer pixels)
  {
    gl.glReadPixels(x, y, width, height, format, type, pixels);
  }

  @Override
  public final void glReadPixels(int x, int y, int width, int height, int format, int type, FloatBuffer pixels)
  {
    gl.glReadPixels(x, y, width, height, format, type, pixels);
  }

  @Override
  public final void glDepthMask(boolean flag)
  {
    gl.glDepthMask(flag);
  }

  @Override
  public final void glClearColor(float red, float green, float blue, float alpha)
  {
    gl.glClearColor(red, green, blue, alpha);
  }

  @Override
  public final void glColorMask(boolean red, boolean green, boolean blue, boolean alpha)
  {
    gl.glColorMask(red, green, blue, alpha);
  }

  @Override
  public final void glClearDepth(double depth)
  {
    gl.glClearDepth(depth);
  }

  @Override
  public final void glDepthFunc(int func)
  {
    gl.glDepthFunc(func);
  }

  @Override
  public final void glClearStencil(int s)
  {
    gl.glClearStencil(s);
  }

  @Override
  public final void glStencilFunc(int func, int ref, int mask)
  {
    gl.glStencilFunc(func, ref, mask);
  }

  @Override
  public final void glStencilOp(int sfail, int dpfail, int dppass)
  {
    gl.glStencilOp(sfail, dpfail, dppass);
  }

  @Override
  public final void glBlendFunc(int sfactor, int dfactor)
  {
    gl.glBlendFunc(sfactor, dfactor);
  }

  @Override
  public final void glBlendEquation(int mode)
  {
    gl.glBlendEquation(mode);
  }

  /**
   * Fixed-function alpha test and fog calls are accepted and ignored, like the glc methods.
   */
  @Override
  public final void glAlphaFunc(int func, float ref)
  {
  }

  @Override
  public final void glFog(int pname, int param)
  {
  }

  @Override
  public final void glFog(int pname, float param)
  {
  }

  @Override
  public final void glFog(int pname, FloatBuffer params)
  {
  }

  @Override
  public final void glPolygonMode(int face, int mode)
  {
    // glPolygonMode is called only on the desktop path; on ES this method does nothing.
    if(useGl3)
    {
      ((GL3)gl).glPolygonMode(face, mode);
    }
  }

  @Override
  public final void glCullFace(int mode)
  {
    gl.glCullFace(mode);
  }

  @Override
  public final void glLineWidth(float width)
  {
    gl.glLineWidth(width);
  }

  @Override
  public final void glViewport(int x, int y, int width, int height)
  {
    gl.glViewport(x, y, width, height);
  }

  @Override
  public final void glScissor(int x, int y, int width, int height)
  {
    gl.glScissor(x, y, width, height);
  }

  @Override
  public final void glPolygonOffset(float factor, float units)
  {
    gl.glPolygonOffset(factor, units);
  }

  /**
   * Client arrays and the classic vertex, normal, texcoord and color pointer calls are ignored on
   * both paths. In this class, vertex layout reaches the GL only through glVertexAttribPointer.
   */
  @Override
  public final void glEnableClientState(int array)
  {
  }

  @Override
  public final void glDisableClientState(int array)
  {
  }

  @Override
  public final void glVertexPointer(int size, int type, int stride, long pointer)
  {
  }

  @Override
  public final void glNormalPointer(int type, int stride, long pointer)
  {
  }

  @Override
  public final void glTexCoordPointer(int size, int type, int stride, long pointer)
  {
  }

  @Override
  public final void glColorPointer(int size, int type, int stride, long pointer)
  {
  }

  @Override
  public final void glVertexPointer(int size, int type, int stride, FloatBuffer pointer)
  {
  }

  @Override
  public final void glNormalPointer(int type, int stride, FloatBuffer pointer)
  {
  }

  @Override
  public final void glTexCoordPointer(int size, int type, int stride, FloatBuffer pointer)
  {
  }

  @Override
  public final void glColorPointer(int size, int type, int stride, ByteBuffer pointer)
  {
  }

  @Override
  public final void glDrawElements(int mode, int count, int type, IntBuffer indices)
  {
    // Index data in client memory is passed only on the ES path. With useGl3 set, both this and
    // the ShortBuffer overload draw nothing, so indices must come from a bound element buffer
    // through the int overload.
    if(!useGl3)
    {
      ((GLES2)gl).glDrawElements(mode, count, type, indices);
    }
  }

  @Override
  public final void glDrawElements(int mode, int count, int type, ShortBuffer indices)
  {
    if(!useGl3)
    {
      ((GLES2)gl).glDrawElements(mode, count, type, indices);
    }
  }

  @Override
  public final void glDrawElements(int mode, int count, int type, int indices)
  {
    // Here the int is an offset into the bound element array buffer, and this overload draws on
    // both paths.
    gl.glDrawElements(mode, count, type, indices);
  }

  @Override
  public final int glGenBuffer()
  {
    final IntBuffer tmp = intScratch;
    // Slot 0 is cleared first, so that a call which writes no name returns 0 rather than a name
    // left there by an earlier call. The VAO, framebuffer, renderbuffer and query generators use
    // the same step.
    tmp.put(0, 0);
    gl.glGenBuffers(1, tmp);
    return tmp.get(0);
  }

  @Override
  public final void glDeleteBuffer(int buffer)
  {
    final IntBuffer tmp = intScratch;
    // glDeleteBuffers takes a buffer of names, so the single id is placed in intScratch and the
    // count is 1.
    tmp.put(0, buffer);
    gl.glDeleteBuffers(1, tmp);
  }

  @Override
  public final void glBindBuffer(int target, int buffer)
  {
    gl.glBindBuffer(target, buffer);
  }

  @Override
  public final void glBufferData(int target, int size, ByteBuffer data, int usage)
  {
    gl.glBufferData(target, size, data, usage);
  }

  @Override
  public final void glBufferSubData(int target, int offset, ByteBuffer data)
  {
    // The size is data.remaining(), so the upload runs from the buffer's position to its limit.
    // For example, position 4 and limit 20 write 16 bytes starting at offset.
    gl.glBufferSubData(target, offset, data.remaining(), data);
  }

  @Override
  public final ByteBuffer glMapBuffer(int target, int access)
  {
    // Mapping is offered only on the desktop path. On ES this returns null and glUnmapBuffer does
    // nothing, so callers must check for null before writing through the result.
    if(useGl3)
    {
      return ((GL3)gl).glMapBuffer(target, access);
    }
    else
    {
      return null;
    }
  }

  @Override
  public final void glUnmapBuffer(int target)
  {
    if(useGl3)
    {
      ((GL3)gl).glUnmapBuffer(target);
    }
  }

  @Override
  public final int glGenVertexArray()
  {
    // On ES no vertex array object is created and 0 is returned, a value GL never hands out as a
    // generated name.
    if(useGl3)
    {
      final IntBuffer tmp = intScratch;
      tmp.put(0, 0);
      ((GL3)gl).glGenVertexArrays(1, tmp);
      return tmp.get(0);
    }
    else
    {
      return 0;
    }
  }

  @Override
  public final void glBindVertexArray(int vao)
  {
    ((GL3)gl).glBindVertexArray(vao);
  }

  @Override
  public final void glDeleteVertexArray(int vao)
  {
    final IntBuffer tmp = intScratch;
    tmp.put(0, vao);
    ((GL3)gl).glDeleteVertexArrays(1, tmp);
  }

  @Override
  public final int glCreateShader(int type)
  {
    return gl.glCreateShader(type);
  }

  @Override
  public final void glShaderSource(int shader, String shaderCode)
  {
    // The whole source is passed as a single string with no length array, so the string is read in
    // full.
    gl.glShaderSource(shader, 1, new String[]{shaderCode}, null);
  }

  @Override
  public final void glCompileShader(int shader)
  {
    gl.glCompileShader(shader);
  }

  @Override
  public final void glGetShader(int shader, int pname, IntBuffer params)
  {
    gl.glGetShaderiv(shader, pname, params);
  }

  @Override
  public final String glGetShaderInfoLog(int shader)
  {
    final IntBuffer tmp = intScratch;
    // GL_INFO_LOG_LENGTH counts the log's terminating null. For a 12-character log this reads 13,
    // and it is copied to a local because tmp is overwritten two lines later.
    glGetShader(shader, GLES2.GL_INFO_LOG_LENGTH, tmp);
    final int infoLength = tmp.get(0);

    BufferPool.push();
    // Pool scratch one byte larger than the reported length. BufferPool.push and pop bracket it,
    // and the String is built before pop while the buffer is still in use.
    final ByteBuffer infoBytes = BufferPool.useByteBuffer(infoLength + 1);
    // tmp is reused as the written-length output, which excludes the terminator. With a reported
    // length of 13, up to 13 bytes are written and tmp receives 12, so the resulting String holds
    // 12 characters.
    gl.glGetShaderInfoLog(shader, infoLength, tmp, infoBytes);
    final String logStr = MemoryAllocator.toString(infoBytes, 0, tmp.get(0));
    BufferPool.pop();

    return logStr;
  }

  @Override
  public final void glDeleteShader(int shader)
  {
    gl.glDeleteShader(shader);
  }

  @Override
  public final int glCreateProgram()
  {
    return gl.glCreateProgram();
  }

  @Override
  public final void glAttachShader(int program, int shader)
  {
    gl.glAttachShader(program, shader);
  }

  @Override
  public final void glLinkProgram(int program)
  {
    gl.glLinkProgram(program);
  }

  @Override
  public final void glGetProgram(int program, int pname, IntBuffer params)
  {
    gl.glGetProgramiv(program, pname, params);
  }

  @Override
  public final String glGetProgramInfoLog(int program)
  {
    final IntBuffer tmp = intScratch;
    // Same steps as glGetShaderInfoLog, using the program's log length and log.
    glGetProgram(program, GLES2.GL_INFO_LOG_LENGTH, tmp);
    final int infoLength = tmp.get(0);

    BufferPool.push();
    final ByteBuffer infoBytes = BufferPool.useByteBuffer(infoLength + 1);
    gl.glGetProgramInfoLog(program, infoLength, tmp, infoBytes);
    final String logStr = MemoryAllocator.toString(infoBytes, 0, tmp.get(0));
    BufferPool.pop();

    return logStr;
  }

  @Override
  public final void glValidateProgram(int program)
  {
    gl.glValidateProgram(program);
  }

  @Override
  public final void glDeleteProgram(int program)
  {
    gl.glDeleteProgram(program);
  }

  @Override
  public final void glUseProgram(int program)
  {
    gl.glUseProgram(program);
  }

  @Override
  public final void glGetActiveAttrib(int program, int index, int bufsize, IntBuffer length, IntBuffer size, IntBuffer type, ByteBuffer name)
  {
    gl.glGetActiveAttrib(program, index, bufsize, length, size, type, name);
  }

  @Override
  public final int glGetAttribLocation(int program, String name)
  {
    return gl.glGetAttribLocation(program, name);
  }

  @Override
  public final void glBindAttribLocation(int program, int index, String name)
  {
    gl.glBindAttribLocation(program, index, name);
  }

  @Override
  public final void glGetActiveUniform(int program, int index, int bufsize, IntBuffer length, IntBuffer size, IntBuffer type, ByteBuffer name)
  {
    gl.glGetActiveUniform(program, index, bufsize, length, size, type, name);
  }

  @Override
  public final int glGetUniformLocation(int program, String name)
  {
    return gl.glGetUniformLocation(program, name);
  }

  /**
   * The glUniform overloads are chosen by argument count and type: an int goes to glUniform1i, and
   * one to four floats go to glUniform1f through glUniform4f.
   */
  @Override
  public final void glUniform(int location, int v0)
  {
    gl.glUniform1i(location, v0);
  }

  @Override
  public final void glUniform(int location, float v0)
  {
    gl.glUniform1f(location, v0);
  }

  @Override
  public final void glUniform(int location, float v0, float v1)
  {
    gl.glUniform2f(location, v0, v1);
  }

  @Override
  public final void glUniform(int location, float v0, float v1, float v2)
  {
    gl.glUniform3f(location, v0, v1, v2);
  }

  @Override
  public final void glUniform(int location, float v0, float v1, float v2, float v3)
  {
    gl.glUniform4f(location, v0, v1, v2, v3);
  }

  @Override
  public final void glUniformMatrix3(int location, int count, boolean transpose, FloatBuffer value)
  {
    // count is the number of 3x3 matrices read from value; glUniformMatrix4 below works the same
    // way with 4x4 matrices.
    gl.glUniformMatrix3fv(location, count, transpose, value);
  }

  @Override
  public final void glUniformMatrix4(int location, int count, boolean transpose, FloatBuffer value)
  {
    gl.glUniformMatrix4fv(location, count, transpose, value);
  }

  @Override
  public final void glEnableVertexAttribArray(int index)
  {
    gl.glEnableVertexAttribArray(index);
  }

  @Override
  public final void glDisableVertexAttribArray(int index)
  {
    gl.glDisableVertexAttribArray(index);
  }

  @Override
  public final void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, ByteBuffer pointer)
  {
    // Attribute data in client memory is passed only on ES. On the desktop path this and the
    // FloatBuffer overload do nothing, so attributes there must use the long offset overload
    // against a bound array buffer.
    if(!useGl3)
    {
      ((GLES2)gl).glVertexAttribPointer(index, size, type, normalized, stride, pointer);
    }
  }

  @Override
  public final void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, FloatBuffer pointer)
  {
    if(!useGl3)
    {
      ((GLES2)gl).glVertexAttribPointer(index, size, type, normalized, stride, pointer);
    }
  }

  @Override
  public final void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, long pointer)
  {
    // The long is an offset into the bound array buffer, and this overload works on both paths.
    gl.glVertexAttribPointer(index, size, type, normalized, stride, pointer);
  }

  @Override
  public final int glGetUniformBlockIndex(int program, String uniformBlockName)
  {
    return ((GL3)gl).glGetUniformBlockIndex(program, uniformBlockName);
  }

  @Override
  public final void glGetActiveUniformBlock(int program, int uniformBlockIndex, int pname, IntBuffer params)
  {
    ((GL3)gl).glGetActiveUniformBlockiv(program, uniformBlockIndex, pname, params);
  }

  /**
   * The uniform count passed to GL is the length of the names array.
   */
  @Override
  public final void glGetUniformIndices(int program, String[] uniformNames, IntBuffer uniformIndices)
  {
    ((GL3)gl).glGetUniformIndices(program, uniformNames.length, uniformNames, uniformIndices);
  }

  /**
   * The count is uniformIndices.remaining(), so only the indices between the buffer's position and
   * its limit are queried.
   */
  @Override
  public final void glGetActiveUniforms(int program, IntBuffer uniformIndices, int pname, IntBuffer params)
  {
    ((GL3)gl).glGetActiveUniformsiv(program, uniformIndices.remaining(), uniformIndices, pname, params);
  }

  @Override
  public final void glUniformBlockBinding(int program, int uniformBlockIndex, int uniformBlockBinding)
  {
    ((GL3)gl).glUniformBlockBinding(program, uniformBlockIndex, uniformBlockBinding);
  }

  @Override
  public final void glBindBufferRange(int target, int index, int buffer, int offset, int size)
  {
    ((GL3)gl).glBindBufferRange(target, index, buffer, offset, size);
  }

  @Override
  public final void glDispatchCompute(int numGroupsX, int numGroupsY, int numGroupsZ)
  {
    ((GL4)gl).glDispatchCompute(numGroupsX, numGroupsY, numGroupsZ);
  }

  @Override
  public final void glMemoryBarrier(int barriers)
  {
    ((GL4)gl).glMemoryBarrier(barriers);
  }

  @Override
  public final void glVertexAttribDivisor(int index, int divisor)
  {
    ((GL3)gl).glVertexAttribDivisor(index, divisor);
  }

  /**
   * Instanced draws with indices in client memory have empty bodies on both paths; only the long
   * offset overload below issues a draw, through GL3.
   */
  @Override
  public final void glDrawElementsInstanced(int mode, int count, int type, ShortBuffer indices, int instancecount)
  {
  }

  @Override
  public final void glDrawElementsInstanced(int mode, int count, int type, IntBuffer indices, int instancecount)
  {
  }

  @Override
  public final void glDrawElementsInstanced(int mode, int count, int type, long indices, int instancecount)
  {
    ((GL3)gl).glDrawElementsInstanced(mode, count, type, indices, instancecount);
  }

  @Override
  public final boolean glIsTexture(int texture)
  {
    return gl.glIsTexture(texture);
  }

  @Override
  public final void glActiveTexture(int texture)
  {
    gl.glActiveTexture(texture);
  }

  @Override
  public final void glBindTexture(int target, int texture)
  {
    gl.glBindTexture(target, texture);
    // When texture 0 is bound on the thread for which LoaderLoop.isCurrentThread() is true,
    // glFlush follows, so the commands queued on that thread are submitted at that point. Any
    // other binding, or a binding of 0 on another thread, skips the flush.
    if(texture == 0 && LoaderLoop.isCurrentThread()) gl.glFlush();
  }

  @Override
  public final void glBindImageTexture(int unit, int texture, int level, boolean layered, int layer, int access, int format)
  {
    // Guarded by shaderCompute, which the ES table always reports as false, so on ES this does
    // nothing. On the desktop path it follows checkOpenGLSupport's answer.
    if(isSupported(GLApiExt.shaderCompute)) ((GL4)gl).glBindImageTexture(unit, texture, level, layered, layer, access, format);
  }

  @Override
  public final int glGenTexture()
  {
    final IntBuffer tmp = intScratch;
    gl.glGenTextures(1, tmp);
    return tmp.get(0);
  }

  @Override
  public final void glGenerateMipmap(int target)
  {
    gl.glGenerateMipmap(target);
  }

  @Override
  public final void glDeleteTexture(int texture)
  {
    // The name is passed through BufferPool.wrap rather than through intScratch.
    gl.glDeleteTextures(1, BufferPool.wrap(texture));
  }

  @Override
  public final void glTexImage2D(int target, int level, int internalFormat, int width, int height, int border, int format, int type, ByteBuffer pixels)
  {
    gl.glTexImage2D(target, level, internalFormat, width, height, border, format, type, pixels);
  }

  @Override
  public final void glTexImage3D(int target, int level, int internalFormat, int width, int height, int depth, int border, int format, int type, ByteBuffer pixels)
  {
    gl.glTexImage3D(target, level, internalFormat, width, height, depth, border, format, type, pixels);
  }

  @Override
  public final void glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height, int format, int type, ByteBuffer pixels)
  {
    gl.glTexSubImage2D(target, level, xoffset, yoffset, width, height, format, type, pixels);
  }

  @Override
  public final void glTexImage2DMultisample(int target, int samples, int internalFormat, int width, int height, boolean fixedsamplelocations)
  {
    ((GL3)gl).glTexImage2DMultisample(target, samples, internalFormat, width, height, fixedsamplelocations);
  }

  @Override
  public final void glCompressedTexImage2D(int target, int level, int internalformat, int width, int height, int border, int imageSize, ByteBuffer data)
  {
    gl.glCompressedTexImage2D(target, level, internalformat, width, height, border, imageSize, data);
  }

  @Override
  public final void glCopyTexImage2D(int target, int level, int internalformat, int x, int y, int width, int height, int border)
  {
    gl.glCopyTexImage2D(target, level, internalformat, x, y, width, height, border);
  }

  @Override
  public final void glCopyTexSubImage2D(int target, int level, int xoffset, int yoffset, int x, int y, int width, int height)
  {
    gl.glCopyTexSubImage2D(target, level, xoffset, yoffset, x, y, width, height);
  }

  @Override
  public final void glPixelStore(int pname, int param)
  {
    gl.glPixelStorei(pname, param);
  }

  @Override
  public final void glTexParameter(int target, int pname, int param)
  {
    gl.glTexParameteri(target, pname, param);
  }

  @Override
  public final void glTexParameter(int target, int pname, float param)
  {
    gl.glTexParameterf(target, pname, param);
  }

  @Override
  public final void glTexEnv(int target, int pname, float param)
  {
  }

  @Override
  public final void glDrawBuffers(IntBuffer bufs)
  {
    // The buffer count is bufs.remaining(); on ES the call is skipped entirely.
    if(useGl3) ((GL3)gl).glDrawBuffers(bufs.remaining(), bufs);
  }

  @Override
  public final int glGenFramebuffer()
  {
    // A framebuffer name is generated only when fbo is supported, and 0 is returned otherwise. The
    // ES table always reports fbo as supported, so on ES this always reaches the GL.
    if(isSupported(GLApiExt.fbo))
    {
      final IntBuffer tmp = intScratch;
      tmp.put(0, 0);
      gl.glGenFramebuffers(1, tmp);
      return tmp.get(0);
    }
    else
    {
      return 0;
    }
  }

  @Override
  public final void glDeleteFramebuffer(int framebuffer)
  {
    final IntBuffer tmp = intScratch;
    tmp.put(0, framebuffer);
    gl.glDeleteFramebuffers(1, tmp);
  }

  @Override
  public final int glGenRenderbuffer()
  {
    // Same fbo guard and 0 result as glGenFramebuffer.
    if(isSupported(GLApiExt.fbo))
    {
      final IntBuffer tmp = intScratch;
      tmp.put(0, 0);
      gl.glGenRenderbuffers(1, tmp);
      return tmp.get(0);
    }
    else
    {
      return 0;
    }
  }

  @Override
  public final void glDeleteRenderbuffer(int renderbuffer)
  {
    final IntBuffer tmp = intScratch;
    tmp.put(0, renderbuffer);
    gl.glDeleteRenderbuffers(1, tmp);
  }

  @Override
  public final void glBindFramebuffer(int target, int framebuffer)
  {
    gl.glBindFramebuffer(target, framebuffer);
  }

  @Override
  public final void glBindRenderbuffer(int target, int renderbuffer)
  {
    gl.glBindRenderbuffer(target, renderbuffer);
  }

  @Override
  public final void glRenderbufferStorage(int target, int internalformat, int width, int height)
  {
    gl.glRenderbufferStorage(target, internalformat, width, height);
  }

  @Override
  public final void glRenderbufferStorageMultisample(int target, int samples, int internalformat, int width, int height)
  {
    ((GL3)gl).glRenderbufferStorageMultisample(target, samples, internalformat, width, height);
  }

  @Override
  public final void glFramebufferRenderbuffer(int target, int attachment, int renderbuffertarget, int renderbuffer)
  {
    gl.glFramebufferRenderbuffer(target, attachment, renderbuffertarget, renderbuffer);
  }

  @Override
  public final void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level)
  {
    gl.glFramebufferTexture2D(target, attachment, textarget, texture, level);
  }

  @Override
  public final int glCheckFramebufferStatus(int target)
  {
    return gl.glCheckFramebufferStatus(target);
  }

  @Override
  public final int glGenQuery()
  {
    // queryTimer is always false in the ES table, so on ES this returns 0 without calling the GL.
    // On desktop it follows checkOpenGLSupport.
    if(isSupported(GLApiExt.queryTimer))
    {
      final IntBuffer tmp = intScratch;
      tmp.put(0, 0);
      gl.glGenQueries(1, tmp);
      return tmp.get(0);
    }
    else
    {
      return 0;
    }
  }

  @Override
  public final void glDeleteQuery(int id)
  {
    final IntBuffer tmp = intScratch;
    tmp.put(0, id);
    gl.glDeleteQueries(1, tmp);
  }

  @Override
  public final void glQueryCounter(int id, int target)
  {
    ((GL3)gl).glQueryCounter(id, target);
  }

  @Override
  public final long glGetQueryObjectui64(int id, int pname)
  {
    // The 64-bit result is written to longScratch and read from slot 0 straight after the query.
    final LongBuffer tmp = longScratch;
    ((GL3)gl).glGetQueryObjectui64v(id, pname, tmp);
    return tmp.get(0);
  }

  @Override
  public final void glPatchParameter(int pname, int value)
  {
    ((GL3)gl).glPatchParameteri(pname, value);
  }

  @Override
  public final String glGetString(int name)
  {
    // In GL3 mode the extension list is assembled name by name with glGetStringi. All other names,
    // and every name on ES, go straight to gl.glGetString.
    if(useGl3 && name == GL3.GL_EXTENSIONS)
    {
      // Core profile !
      final int n = glGetInteger(GL3.GL_NUM_EXTENSIONS);
      // Builds one space-separated string. With n = 3 names a, b and c, the loop gives "a b c",
      // because the separator is added only before the second and later names.
      String s = "";
      for(int i = 0; i < n; i++)
      {
        if(i != 0) s += " ";
        s += ((GL3)gl).glGetStringi(GL3.GL_EXTENSIONS, i);
      }
      return s;
    }
    else
    {
      return gl.glGetString(name);
    }
  }

  @Override
  public final void glPointSize(float size)
  {
    // Point size is set only on the desktop path; on ES the call does nothing.
    if(useGl3) ((GL3)gl).glPointSize(size);
  }
}
