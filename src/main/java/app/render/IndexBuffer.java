/*
 * Stages index data in native memory for a GL element array buffer, choosing 16-bit or 32-bit
 * indices from the largest index value. The expected order is allocate, fill through the typed
 * views, createBuffer, upload, and finally destroy.
 */
package app.render;

import com.ixledex.memory.MemoryAllocator;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.Renderer;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public final class IndexBuffer implements IDestroyable {
  int count = 0;
  ByteBuffer byteData = null;
  ShortBuffer shortBuffer;
  ShortBuffer shortBufferAlt;
  IntBuffer intBuffer;
  IntBuffer intBufferAlt;
  ByteBuffer byteView;
  int bufferId = 0;
  int componentType = 0;

  public final void allocate(int count, int maxValue) {
    this.count = count;

    // Values up to 65534 take the short path; 65535 and above switch to 32-bit, e.g. count 100
    // with maxValue 70000 needs 400 bytes.
    if (maxValue > 65534) {
      // GL_UNSIGNED_INT
      componentType = 5125;
      final int byteCount = count << 2;
      // Storage is reused when its capacity suffices, and only the limit shrinks to the new byte
      // count.
      if (byteData == null || byteData.capacity() < byteCount) {
        byteData = MemoryAllocator.newByteBuffer(byteCount);
        byteView = Renderer.nativeOrder(byteData);
      } else {
        byteData.limit(byteCount);
        byteView.limit(byteCount);
      }
      // Each asIntBuffer call yields its own view over the same bytes, so the two views keep
      // independent positions.
      intBuffer = Renderer.nativeOrder(byteData).asIntBuffer();
      intBufferAlt = Renderer.nativeOrder(byteData).asIntBuffer();
      shortBuffer = null;
      shortBufferAlt = null;
    } else {
      // GL_UNSIGNED_SHORT
      componentType = 5123;
      final int byteCount = count << 1;
      if (byteData == null || byteData.capacity() < byteCount) {
        byteData = MemoryAllocator.newByteBuffer(byteCount);
        byteView = Renderer.nativeOrder(byteData);
      } else {
        byteData.limit(byteCount);
        byteView.limit(byteCount);
      }
      shortBuffer = Renderer.nativeOrder(byteData).asShortBuffer();
      shortBufferAlt = Renderer.nativeOrder(byteData).asShortBuffer();
      intBuffer = null;
      intBufferAlt = null;
    }
  }

  public final boolean createBuffer(IGL gl) {
    if (bufferId == 0) {
      bufferId = gl.glGenBuffer();
    }

    return bufferId != 0;
  }

  public final void upload(IGL gl) {
    if (bufferId == 0) {
      return;
    }

    // Byte size of the data, e.g. 100 short indices give 200 bytes.
    int count = this.count * (componentType == 5123 ? 2 : 4);

    // 34963 = GL_ELEMENT_ARRAY_BUFFER, 35044 = GL_STATIC_DRAW
    gl.glBindBuffer(34963, bufferId);
    gl.glBufferData(34963, count, byteView, 35044);
    gl.glBindBuffer(34963, 0);

    // Only the typed views are released; byteData and byteView stay so a later allocate can reuse
    // them.
    shortBuffer = null;
    shortBufferAlt = null;
    intBuffer = null;
    intBufferAlt = null;
  }

  @Override
  public final void destroy(IGL gl) {
    if (bufferId != 0) {
      gl.glDeleteBuffer(bufferId);
    }
    bufferId = 0;
    byteData = null;
    byteView = null;
    shortBuffer = null;
    shortBufferAlt = null;
    intBuffer = null;
    intBufferAlt = null;
    componentType = 0;
  }
}
