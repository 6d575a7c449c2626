package app.render;

import com.ixledex.memory.MemoryAllocator;
import com.ixledex.renderer.Renderer;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Vertex data of one geometry, kept in a native-order direct buffer and uploaded to the VBO vboId
 * (0: no VBO, the buffer is used as client-side arrays). Each attribute is a block of vertexCount
 * entries; its offset counts 4-byte units from the buffer start (floats, or one packed RGBA color
 * per unit) and is -1 when the attribute is absent.
 */
public final class VboData {
	public int vboId;
	public int vertexOffset = -1, uvOffset = -1, uvSet2Offset = -1, normalOffset = -1, tangentOffset = -1, colorOffset = -1;
	public int vertexCount, stride, byteSize, usage;
	public int vertexVersion, animVersion;
	/** The last fill wrote the bind pose, for GPU skinning. */
	public boolean skinned;
	public ByteBuffer buffer;
	
	/** Forgets the attribute layout: every offset becomes -1. */
	public final void clear() {
		this.vertexOffset = -1;
		this.uvOffset = -1;
		this.uvSet2Offset = -1;
		this.normalOffset = -1;
		this.tangentOffset = -1;
		this.colorOffset = -1;
	}
	
	/** Makes the local buffer hold byteSize bytes (reallocated only when too small), from 0 to byteSize. */
	public final void prepareWrite() {
		if (this.buffer == null || this.buffer.capacity() < this.byteSize)
			this.buffer = MemoryAllocator.newByteBuffer(this.byteSize);
		this.buffer.clear().limit(this.byteSize);
	}
	
	/** Uses buffer (e.g. a mapped VBO) as storage; null drops the local copy. */
	public final void setBuffer(final ByteBuffer buffer) {
		this.buffer = buffer;
	}
	
	/** @return a view of the floats from offset to the end of the data */
	public final FloatBuffer floatsAt(final int offset) {
		return Renderer.nativeOrder(this.buffer, offset << 2, this.byteSize - (offset << 2)).asFloatBuffer();
	}
	
	/** @return a view of the block of vertexCount times count floats at offset */
	public final FloatBuffer floatsAt(final int offset, final int count) {
		return Renderer.nativeOrder(this.buffer, offset << 2, (this.vertexCount * count) << 2).asFloatBuffer();
	}
	
	/** @return a view of the vertexCount packed colors (4 bytes each) at offset */
	public final ByteBuffer bytesAt(final int offset) {
		return Renderer.nativeOrder(this.buffer, offset << 2, this.vertexCount << 2);
	}
	
	public final FloatBuffer getFloatBuffer(final int offset, final int count) {
		return floatsAt(offset, count);
	}
	
	public final ByteBuffer getByteBuffer(final int offset) {
		return bytesAt(offset);
	}
}
