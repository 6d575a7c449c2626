/*
 * Checks the offset arithmetic of VboData, SkinBuffer and SkinMatrixBuffer by writing through
 * their views and reading known values back.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.nio.ByteBuffer;

import org.junit.Test;

public class VboDataTest {
	@Test
	public void blockViewsAddressFourByteUnits() {
		final VboData vbo = new VboData();
		vbo.vertexCount = 2;
		// 2 vertices of 3 floats plus 2 four-byte colour units make 8 units, 32 bytes.
		vbo.byteSize = (2 * 3 + 2) << 2;
		vbo.prepareWrite();
		vbo.vertexOffset = 0;
		// Offsets count 4-byte units, so colour unit 6 is byte 24, the byte checked below, and
		// floatsAt(3) starts at the fourth float, 4.
		vbo.colorOffset = 6;
		vbo.floatsAt(vbo.vertexOffset, 3).put(new float[] {1, 2, 3, 4, 5, 6});
		vbo.bytesAt(vbo.colorOffset).put(new byte[] {10, 20, 30, 40, 50, 60, 70, 80});
		assertEquals(6, vbo.getFloatBuffer(0, 3).remaining());
		assertEquals(5f, vbo.getFloatBuffer(0, 3).get(4), 0f);
		assertEquals(4f, vbo.floatsAt(3).get(0), 0f);
		assertEquals(50, vbo.getByteBuffer(6).get(4));
		assertEquals(10, vbo.buffer.get(24));
		// A large enough buffer is kept; clear() forgets every attribute.
		final ByteBuffer kept = vbo.buffer;
		vbo.byteSize = 16;
		vbo.prepareWrite();
		assertSame(kept, vbo.buffer);
		assertEquals(16, vbo.buffer.limit());
		vbo.clear();
		assertEquals(-1, vbo.vertexOffset);
		assertEquals(-1, vbo.colorOffset);
	}
	
	@Test
	public void skinPartsFollowEachOther() {
		final SkinInfo a = new SkinInfo(new int[] {4, 9});
		a.vertexCount = 3;
		a.indexCount = 6;
		final SkinInfo b = new SkinInfo(new int[] {1, 2, 7});
		b.vertexCount = 5;
		b.indexCount = 9;
		final SkinBuffer skin = new SkinBuffer(new SkinInfo[] {a, b});
		// Counts add up across parts: 3 + 5 vertices, 2 + 3 matrices, 6 + 9 indices; b's first
		// matrix and first index follow a's 2 and 6.
		assertEquals(8, skin.totalVertices);
		assertEquals(5, skin.matrixCount);
		assertEquals(15, skin.indexBuffer.count);
		assertEquals(0, a.firstMatrix);
		assertEquals(2, b.firstMatrix);
		assertEquals(6, b.indexOffset);
		// Ids then weights of a (12 bytes each), then those of b (20 bytes each).
		assertEquals(12, a.componentCount);
		assertEquals(12, a.weightsOffset);
		assertEquals(24, b.idsOffset);
		assertEquals(44, b.weightsOffset);
		// b's weights end at 44 + 20 = 64, so a 64-byte staging buffer holds both parts exactly.
		skin.stagingBuffer = ByteBuffer.allocate(64);
		skin.stagingBuffer.put(44, (byte) 255);
		assertEquals(20, skin.getBuffer(b.weightsOffset, b.componentCount).remaining());
		assertEquals((byte) 255, skin.viewAt(b.weightsOffset, b.vertexCount).get(0));
	}
	
	@Test
	public void matricesAreSixteenFloatsEach() {
		final SkinMatrixBuffer matrices = new SkinMatrixBuffer();
		matrices.allocate(3);
		// matrixBuffer takes a float offset, 16 being matrix 1, while getMatrices takes matrix
		// indices; the puts at 0 and 16 land in matrices 1 and 2.
		matrices.matrixBuffer(16, 2).put(0, 7f).put(16, 8f);
		assertEquals(7f, matrices.getMatrices(1, 1).get(0), 0f);
		assertEquals(8f, matrices.getMatrices(2, 1).get(0), 0f);
		assertEquals(32, matrices.getMatrices(1, 2).remaining());
	}
}
