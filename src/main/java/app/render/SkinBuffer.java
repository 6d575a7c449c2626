package app.render;

import com.ixledex.renderer.Renderer;

import java.nio.ByteBuffer;

/**
 * Skin data of a skinned geometry split in parts: one index buffer for all parts and the bone ids
 * and weights of all vertices, uploaded to the VBO vboId (0: kept in stagingBuffer as client-side
 * arrays).
 */
public final class SkinBuffer {
	public final SkinInfo[] skinInfos;
	public final IndexBuffer indexBuffer = new IndexBuffer();
	public final int totalVertices, matrixCount;
	public int vboId;
	public ByteBuffer stagingBuffer, idView, weightView;
	
	/**
	 * Lays the parts out one after the other: each part's matrices, indices and skin data follow
	 * those of the part before, and in its skin data the 4 id bytes of every vertex come first,
	 * then the 4 weight bytes of every vertex.
	 */
	public SkinBuffer(final SkinInfo[] skinInfos) {
		this.skinInfos = skinInfos;
		int vertices = 0, matrices = 0, indices = 0, bytes = 0;
		for (final SkinInfo info : skinInfos) {
			info.firstMatrix = matrices;
			matrices += info.numMatrices;
			info.indexOffset = indices;
			indices += info.indexCount;
			info.componentCount = info.vertexCount << 2;
			info.idsOffset = bytes;
			info.weightsOffset = bytes + info.componentCount;
			bytes += info.componentCount << 1;
			vertices += info.vertexCount;
		}
		this.totalVertices = vertices;
		this.matrixCount = matrices;
		this.indexBuffer.count = indices;
	}
	
	/** @return a view of the count bytes of client-side skin data at byte offset */
	public final ByteBuffer getBuffer(final int offset, final int count) {
		return Renderer.nativeOrder(this.stagingBuffer, offset, count);
	}
	
	/** @return a view of the 4 bytes per vertex of vertexCount vertices at byte offset */
	public final ByteBuffer viewAt(final int offset, final int vertexCount) {
		return getBuffer(offset, vertexCount << 2);
	}
}
