package app.render;

/**
 * One part of a skinned geometry, drawn with its own matrix range: its indices, its vertices'
 * bone ids and weights (4 bytes each per vertex, byte offsets in the skin data) and its matrices.
 * The offsets are set by {@link SkinBuffer}.
 */
public final class SkinInfo {
	/** Global ids of the part's matrices; the vertices' bone ids index this array. */
	public final int[] matrixIds;
	public int firstMatrix, numMatrices;
	public int vertexCount, indexOffset, indexCount;
	/** componentCount is the number of id bytes, and of weight bytes, of the part. */
	public int idsOffset, weightsOffset, componentCount;
	
	public SkinInfo(final int[] matrixIds) {
		this.matrixIds = matrixIds;
		this.numMatrices = matrixIds.length;
	}
}
