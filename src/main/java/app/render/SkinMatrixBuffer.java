package app.render;

import com.ixledex.memory.MemoryAllocator;

import java.nio.FloatBuffer;

/** The skin matrices of a skin buffer's parts, 16 floats each, as uploaded to the shader. */
public final class SkinMatrixBuffer {
	/** Animation version of the matrices; none yet, so the first comparison always refreshes. */
	public int lastUpdate = Integer.MIN_VALUE;
	private FloatBuffer matrices;
	
	public final void allocate(final int numMatrices) {
		this.matrices = MemoryAllocator.newFloatBuffer(numMatrices << 4);
	}
	
	public final void release() {
		this.matrices = null;
	}
	
	/** @return a view of count matrices starting at float offset */
	public final FloatBuffer matrixBuffer(final int offset, final int count) {
		return this.matrices.slice(offset, count << 4);
	}
	
	/** @return a view of count matrices starting at matrix first */
	public final FloatBuffer getMatrices(final int first, final int count) {
		return matrixBuffer(first << 4, count);
	}
}
