/*
 * Streams one Batch at a time into a pair of OpenGL buffer objects, one for vertices and one for
 * indices, and issues the indexed draw for it. upload appends each batch after the previous one's
 * aligned end and records the byte offsets of the new range and of each attribute block. When the
 * remaining room is too small, it reallocates the storage and restarts at offset zero. draw then
 * aims the attribute pointers and the element offset at that recorded range, so a draw must follow
 * the upload of the same batch with no other upload in between. The buffers are created on the
 * first upload and released by destroy.
 */
package app.render;

import com.ixledex.memory.BufferPool;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.HwVao;

import java.nio.ByteBuffer;

public final class BatchBuffer implements IDestroyable
{
	// ............................................................
	// INTERNAL DATA
	// ............................................................

	private int vertexBufferId;
	private int vertexCapacity;	// Max. vertex capacity in bytes
	/**
	 * Byte offset where the most recent upload's vertex data starts; draw uses it as the base for
	 * every attribute pointer.
	 */
	private int vertexOffset;
	/**
	 * Byte offset just past the most recent upload, rounded up to a multiple of 4; the next upload
	 * starts here.
	 */
	private int vertexEnd;

	private int indexBufferId;
	private int indexCapacity;	// Max. index capacity in bytes
	private int indexOffset;
	private int indexEnd;

	/**
	 * Attribute byte offsets relative to vertexOffset; with stride 0 in draw, each attribute is
	 * one packed block after the positions.
	 */
	private int texCoordOffset = 0;
	private int normalOffset = 0;
	private int colorOffset = 0;

	/**
	 * Attribute set of the last upload; it decides which arrays draw enables.
	 */
	private boolean useTexCoords;
	private boolean useNormals;
	private boolean useColors;

	// ............................................................
	// PUBLIC
	// ............................................................

	public BatchBuffer()
	{
		// Initial byte capacities, used when upload first creates the buffers; no GL objects exist
		// before that.
		this.vertexCapacity = 1024 * 2;
		this.indexCapacity = 1024 * 2;
	}

	public static final boolean supportsVbo(IGL igl)
	{
		return igl.isSupported(GLApiExt.vbo);
	}

	@Override public final void destroy(IGL igl)
	{
		if (this.vertexBufferId != 0)
		{
			igl.glDeleteBuffer(this.vertexBufferId);
			this.vertexBufferId = 0;
		}
		if (this.indexBufferId != 0)
		{
			igl.glDeleteBuffer(this.indexBufferId);
			this.indexBufferId = 0;
		}
	}

	// ............................................................
	// PRIVATE
	// ............................................................

	private final void allocVertices(IGL igl, int capacity)
	{
		this.vertexCapacity = capacity;
		this.vertexOffset = 0;
		this.vertexEnd = 0;
		// Resetting the offsets to zero makes the next write land at the start of the newly
		// allocated storage.
		allocBuffer(igl, this.vertexBufferId, 34962, capacity); // GL_ARRAY_BUFFER
	}

	private final void allocIndices(IGL igl, int capacity)
	{
		this.indexCapacity = capacity;
		this.indexOffset = 0;
		this.indexEnd = 0;
		allocBuffer(igl, this.indexBufferId, 34963, capacity); // GL_ELEMENT_ARRAY_BUFFER
	}

	private final static void allocBuffer(IGL igl, int bufferId, int target, int capacity)
	{
		// A zero or negative capacity leaves the buffer without new storage.
		if (capacity <= 0)
		{
			return;
		}
		igl.glBindBuffer(target, bufferId);
		// A null data pointer allocates storage of the given size without filling it; the data
		// comes later through glBufferSubData.
		igl.glBufferData(target, capacity, null, 35040); // GL_STREAM_DRAW
		igl.glBindBuffer(target, 0);
	}

	private final static int alignVertexCapacity(int capacity)
	{
		// Rounds up to the next multiple of 1024 and always adds a block: 3000 gives (2 + 1) *
		// 1024 = 3072, and exactly 2048 also gives 3072.
		capacity = ((capacity / 1024) + 1) << 10;
		return capacity;
	}

	/**
	 * True when the requested attribute set equals the one recorded by the last upload.
	 */
	public final boolean matchesAttributes(boolean texCoords, boolean normals, boolean colors)
	{
		if (this.useTexCoords == texCoords && this.useNormals == normals && this.useColors == colors)
		{
			return true;
		}
		return false;
	}

	public final void upload(IGL igl, com.ixledex.renderer.Batch batch, boolean texCoords, boolean normals,
			boolean colors)
	{
		// Throws when vertex buffer objects are unsupported; there is no client-memory path here.
		if (!BatchBuffer.supportsVbo(igl))
		{
			throw new IllegalStateException();
		}

		if (this.vertexBufferId == 0)
		{
			this.vertexBufferId = igl.glGenBuffer();
			// Alloc minimum verts size:
			this.allocVertices(igl, this.vertexCapacity);
		}

		if (this.indexBufferId == 0)
		{
			this.indexBufferId = igl.glGenBuffer();
			// Alloc minimum index size:
			this.allocIndices(igl, this.indexCapacity);
		}

		// If glGenBuffer yielded 0, the upload is skipped and the recorded state stays as it was.
		if (this.vertexBufferId == 0 || this.indexBufferId == 0)
		{
			return;
		}

		// Appends after the previous upload; the allocation steps below may reset these offsets to
		// zero.
		this.vertexOffset = this.vertexEnd;
		this.indexOffset = this.indexEnd;

		this.useTexCoords = texCoords;
		this.useNormals = normals;
		this.useColors = colors;

		this.texCoordOffset = 0;
		this.normalOffset = 0;
		this.colorOffset = 0;

		// Reserve a range of bytes in VBO:
		int vertexSize = 0;
		int indexSize = 0;
		boolean reuseBuffers = batch.matchesRemaining(texCoords, normals, colors);
		// When matchesRemaining is true, the vertex buffer is uploaded as is, and the attribute offsets are taken from batch.
		if (reuseBuffers)
		{
			vertexSize = batch.getTotalByteSize(texCoords, normals, colors);
			this.texCoordOffset = batch.texCoordOffset;
			this.normalOffset = batch.normalOffset;
			this.colorOffset = batch.colorOffset;
		} else
		{
			// Packs the attributes back to back, positions first, recording where each starts: 12
			// bytes of positions and 8 of texture coordinates give texCoordOffset 12 and
			// vertexSize 20.
			vertexSize = batch.getPositionByteSize();
			if (texCoords)
			{
				this.texCoordOffset = vertexSize;
				vertexSize += batch.getTexCoordByteSize();
			}
			if (normals)
			{
				this.normalOffset = vertexSize;
				vertexSize += batch.getNormalByteSize();
			}
			if (colors)
			{
				this.colorOffset = vertexSize;
				vertexSize += batch.getColorByteSize();
			}
		}
		indexSize = batch.indexBuffer.remaining();

		// Alloc new vertex capacity:
		if (this.vertexCapacity - this.vertexOffset < vertexSize)
		{
			// With too little room after the offset, a buffer too small for the whole batch grows
			// to an aligned size; otherwise the same capacity is reallocated. Both reset
			// vertexOffset to 0, so the data goes to the start.
			if (this.vertexCapacity < vertexSize)
			{
				this.allocVertices(igl, alignVertexCapacity(vertexSize));
			} else
			{
				this.allocVertices(igl, this.vertexCapacity);
			}
		}

		// Alloc new index capacity:
		if (this.indexCapacity - this.indexOffset < indexSize)
		{
			if (this.indexCapacity < indexSize)
			{
				this.allocIndices(igl, alignVertexCapacity(indexSize));
			} else
			{
				this.allocIndices(igl, this.indexCapacity);
			}
		}

		// Both targets stay bound through the sub-data writes below and are unbound at the end.
		igl.glBindBuffer(34962, this.vertexBufferId);
		igl.glBindBuffer(34963, this.indexBufferId);

		if (reuseBuffers)
		{
			// upload all:
			igl.glBufferSubData(34962, this.vertexOffset, batch.vertexBuffer);
		} else
		{
			// Upload each attribute buffer:
			BufferPool.push();
			// Scratch buffer from the pool, released by the matching pop below; push and pop must
			// stay paired.
			ByteBuffer nioVboBuffer = BufferPool.useByteBuffer(vertexSize);
			if (batch.matchesRemaining(texCoords, normals, colors))
			{
				nioVboBuffer.put(batch.vertexBuffer);
			} else
			{
				// Push:
				final int backPosition = batch.vertexBuffer.position();
				final int backLimit = batch.vertexBuffer.limit();
				// Positions:
				batch.vertexBuffer.limit(0 + batch.getPositionByteSize());
				// Each block is copied by narrowing the batch's vertex buffer window to that
				// attribute's source range, then putting it into the scratch buffer in order.
				batch.vertexBuffer.position(0);
				nioVboBuffer.put(batch.vertexBuffer);
				if (batch.hasTexCoords() && texCoords)
				{
					batch.vertexBuffer.limit(batch.texCoordOffset + batch.getTexCoordByteSize());
					batch.vertexBuffer.position(batch.texCoordOffset);
					nioVboBuffer.put(batch.vertexBuffer);
				}
				if (batch.hasNormals() && normals)
				{
					batch.vertexBuffer.limit(batch.normalOffset + batch.getNormalByteSize());
					batch.vertexBuffer.position(batch.normalOffset);
					nioVboBuffer.put(batch.vertexBuffer);
				}
				if (batch.hasColors() && colors)
				{
					batch.vertexBuffer.limit(batch.colorOffset + batch.getColorByteSize());
					batch.vertexBuffer.position(batch.colorOffset);
					nioVboBuffer.put(batch.vertexBuffer);
				}
				// Pull:
				batch.vertexBuffer.limit(backLimit);
				// Position and limit are restored so the caller sees the vertex buffer unchanged.
				batch.vertexBuffer.position(backPosition);
			}
			// Rewinding sets the position to 0, so glBufferSubData reads the packed data from its
			// beginning.
			nioVboBuffer.rewind();
			igl.glBufferSubData(34962, this.vertexOffset, nioVboBuffer);
			BufferPool.pop();
		}

		// We're already bound to "GL_ELEMENT_ARRAY_BUFFER":
		igl.glBufferSubData(34963, this.indexOffset, batch.indexBuffer);

		igl.glBindBuffer(34962, 0);
		igl.glBindBuffer(34963, 0);

		// Ends are rounded up to a multiple of 4, so the next upload starts aligned: offset 0 plus
		// 10 bytes gives 12.
		this.vertexEnd = alignIndexCapacity(this.vertexOffset + vertexSize);
		this.indexEnd = alignIndexCapacity(this.indexOffset + indexSize);
	}

	/**
	 * Configures the vertex array object for the range recorded by the last upload, then draws
	 * with the batch's primitive type and index count.
	 */
	public final void draw(IGL gl, int instances, HwVao hwvao, com.ixledex.renderer.Batch batch,
			boolean useVertexAttribs, int positionAttrLocation, int texCoordAttrLocation, int normalAttrLocation,
			int colorAttrLocation)
	{
		hwvao.bind(gl);
		hwvao.bindBuffer(gl, 34962, this.vertexBufferId);
		hwvao.bindBuffer(gl, 34963, this.indexBufferId);

		// 5126 = GL_FLOAT, 5121 = GL_UNSIGNED_BYTE
		if (useVertexAttribs)
		{
			hwvao.enableVertexAttribArray(gl, positionAttrLocation, 3, 5126, false, 0, this.vertexOffset, 0);
			if (this.useTexCoords)
			{
				hwvao.enableVertexAttribArray(gl, texCoordAttrLocation, batch.texCoordSize, 5126, false, 0,
						this.vertexOffset + this.texCoordOffset, 0);
			}
			if (this.useNormals)
			{
				hwvao.enableVertexAttribArray(gl, normalAttrLocation, 3, 5126, false, 0,
						this.vertexOffset + this.normalOffset, 0);
			}
			if (this.useColors)
			{
				hwvao.enableVertexAttribArray(gl, colorAttrLocation, 4, 5121, true, 0,
						this.vertexOffset + this.colorOffset, 0);
			}
		} else
		{

			// Fixed-function path: the same block layout is described through client-state arrays
			// instead of generic attributes.
			hwvao.enableClientState(gl, 32884, 3, 5126, 0, this.vertexOffset); // GL_VERTEX_ARRAY
			if (this.useTexCoords)
			{
				hwvao.enableClientState(gl, 32888, batch.texCoordSize, 5126, 0, // GL_TEXTURE_COORD_ARRAY
						this.vertexOffset + this.texCoordOffset);
			}
			if (this.useNormals)
			{
				hwvao.enableClientState(gl, 32885, 3, 5126, 0, this.vertexOffset + this.normalOffset); // GL_NORMAL_ARRAY
			}
			if (this.useColors)
			{
				hwvao.enableClientState(gl, 32886, 4, 5121, 0, // GL_COLOR_ARRAY
						this.vertexOffset + this.colorOffset);
			}
		}
		hwvao.bindEnd(gl);

		batch.bindUserAttributes(gl, hwvao);
		// GL_UNSIGNED_SHORT or GL_UNSIGNED_INT:
		final int indexGLType = batch.useShortIndices ? 5123 : 5125;
		// indexOffset is the byte offset into the bound element buffer where this batch's indices
		// begin.
		if (instances > 1)
		{
			gl.glDrawElementsInstanced(batch.primitiveType, batch.getNumIndices(), indexGLType, this.indexOffset,
					instances);
		} else
		{
			gl.glDrawElements(batch.primitiveType, batch.getNumIndices(), indexGLType, this.indexOffset);
		}
		hwvao.unbind(gl);
	}

	private final static int alignIndexCapacity(int capacity)
	{
		// Rounds up to a multiple of 4: for 10, 10 / 4 = 2 plus 1 for the remainder, and 3 << 2 =
		// 12; 8 stays 8.
		capacity = (capacity / 4) + ((capacity % 4) == 0 ? 0 : 1);
		capacity = capacity << 2;
		return capacity;
	}

}
