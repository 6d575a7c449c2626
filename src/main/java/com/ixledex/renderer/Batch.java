/*
 * Collects indexed geometry into native buffers and draws it through OpenGL, either with a
 * generated shader or with fixed-function client arrays. A batch goes through reserve (summing
 * vertex and index counts and fixing the primitive type), alloc (laying out position, texcoord,
 * normal and colour blocks one after another in one vertex buffer and sizing a 16- or 32-bit index
 * buffer), the put methods, rewind (turning write positions into counts and marking the data for
 * upload), render or drawWithShader, and free. Persistent batches keep and reuse their buffers and
 * may own a VAO and upload binding; volatile batches borrow from BufferPool between alloc and free
 * and use shared GL objects. Shaders are built lazily and cached in GLc slots chosen by the
 * attributes in use.
 */
package com.ixledex.renderer;

import com.ixledex.IxleDex;
import com.ixledex.light.Lights;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.memory.BufferPool;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderGenerator;
import com.ixledex.shader.ShaderGeneratorConfig;
import com.ixledex.shader.ShaderIn;
import com.ixledex.shader.ShaderParam;
import com.ixledex.shader.ShaderUniform;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import app.render.GLStateCache;
import app.render.BatchBuffer;
import app.render.ShaderBinder;

public final class Batch implements IDestroyable {
	
	/**
	 * Static scratch arrays hold up to one quad's six indices for the index puts; being static,
	 * they are shared by every batch.
	 */
	private static final int[] tmpIntIndices = new int[6];
	private static final short[] tmpShortIndices = new short[6];
	
	/**
	 * Persistent batches reuse buffers from MemoryAllocator across alloc calls; volatile ones take
	 * fresh buffers from BufferPool on each alloc.
	 */
	private final boolean persistent;
	/**
	 * When true, getVao and getVaoBinding fall back to the shared VAO and shared upload binding
	 * instead of per-batch ones.
	 */
	private boolean dynamicHint;
	public int primitiveType;
	public boolean useShortIndices;
	/**
	 * Counts grow with reserve, are reset by free and are replaced by rewind with the amounts
	 * actually written; numPatchVertices is sent to GL only when above zero.
	 */
	private int numVertices, numIndices, numPatchVertices;
	/**
	 * Components per vertex, where colours take one byte each and the others four-byte floats;
	 * zero means the attribute is absent.
	 */
	private int positionSize;
	public int texCoordSize;
	private int normalSize, colorSize;
	/**
	 * Byte offsets of each block inside vertexBuffer, set by alloc.
	 */
	public int texCoordOffset, normalOffset, colorOffset;
	private int vertexBufferSize, indexBufferSize;
	/**
	 * Runtime switches: an attribute is drawn only when its switch is on and its size is non-zero.
	 */
	private boolean colorsEnabled, texCoordsEnabled, normalsEnabled;
	public ByteBuffer vertexBuffer;
	private FloatBuffer positionBuffer, texCoordBuffer, normalBuffer;
	private ByteBuffer colorBuffer;
	public ByteBuffer indexBuffer;
	private ShortBuffer shortIndexBuffer;
	private IntBuffer intIndexBuffer;
	private HwVao hwVao;
	private BatchBuffer vaoBindingCache;
	private IBatchAttributes userAttributes;
	/**
	 * dirty is cleared by alloc and set by rewind and free, and checkAllocated requires it set;
	 * poolPushed is false only while a volatile batch holds a BufferPool frame; bindingStale
	 * forces the next draw to re-upload a per-batch binding.
	 */
	private boolean dirty, poolPushed, bindingStale;
	
	/**
	 * Scratch arrays returned by the static helpers below; each call overwrites its array, so a
	 * returned value must be consumed, for example by putVertex, before that helper or one sharing
	 * its array runs again. packNormal, packVec3 and n all share vec3ScratchB.
	 */
	private static final float[] posScratch = new float[3], uvScratch = new float[2];
	private static final float[] vec3Scratch = new float[3], vec3ScratchB = new float[3];
	private static final byte[] colorScratch = new byte[4];
	
	public static final Batch newPersistent() { return new Batch(true); }
	public static final Batch newVolatile() { return new Batch(false); }
	
	private Batch(boolean persistent) {
		this.persistent = persistent;
		// Volatile batches start with the dynamic hint, so they use shared GL objects unless told
		// otherwise.
		this.dynamicHint = !persistent;
		this.dirty = true;
		// Starts true because no BufferPool frame is held yet, which alloc requires.
		this.poolPushed = true;
	}
	
	public final void setDynamicHint(boolean hint) { this.dynamicHint = hint; }
	/**
	 * The hook is called in the client-array draw paths below to bind extra attributes into the
	 * VAO; free drops it for volatile batches.
	 */
	public final void setUserAttributes(final IBatchAttributes attributes) { this.userAttributes = attributes; }
	public final IBatchAttributes getUserAttributes () { return this.userAttributes; }
	
	public final void bindUserAttributes (IGL igl, HwVao vao) {
		if (this.userAttributes != null) this.userAttributes.bindAttributes(igl, vao);
	}
	
	public final void reserve (final int vertices, final int indices, final int primitiveType) {
		// The first reservation after construction or free fixes the primitive type; later ones
		// must use the same type or an IllegalArgumentException is thrown. For example reserve(4,
		// 6, t) twice gives 8 vertices and 12 indices.
		if (this.numVertices == 0 && this.numIndices == 0) this.primitiveType = primitiveType;
		else if (this.primitiveType != primitiveType) throw new IllegalArgumentException();

		this.numVertices += vertices;
		this.numIndices += indices;
	}
	
	public final void setNumPatchVertices (final int size) {
		// 14 = GL_PATCHES
		if (this.primitiveType != 14)
			throw new IllegalStateException();
		
		// Must follow a reserve with the patch primitive, since the check reads primitiveType.
		this.numPatchVertices = size;
	}
	
	/**
	 * A true flag means two texture coordinate components.
	 */
	public final void alloc(boolean hasTC, boolean hasN, boolean hasC) { alloc(hasTC ? 2 : 0, hasN, hasC); }
	
	public final void alloc(final int tc, final boolean hasN, final boolean hasC) {
		// alloc needs a non-empty reservation and no BufferPool frame still held from an earlier
		// volatile alloc, so a volatile batch must be freed before it is allocated again.
		if (!this.poolPushed || this.numIndices == 0 || this.numVertices == 0) throw new IllegalStateException();
		
		this.positionSize = 3;
		this.texCoordSize = tc;
		this.normalSize = hasN ? 3 : 0;
		this.colorSize = hasC ? 4 : 0;
		
		this.texCoordsEnabled = this.hasTexCoords();
		this.normalsEnabled = this.hasNormals();
		this.colorsEnabled = this.hasColors();
		
		// Floats take four bytes per component, colours one. For 4 vertices with two texcoords,
		// normals and colours: positions 48, texcoords 32, normals 48, colours 16 bytes, giving
		// offsets 48, 80 and 128 and a 144 byte vertex buffer.
		final int posByteSize = this.positionSize * 4 * this.numVertices;
		final int uvByteSize = this.texCoordSize * 4 * this.numVertices;
		final int normalByteSize = this.normalSize * 4 * this.numVertices;
		final int colByteSize = this.colorSize * this.numVertices;
		this.texCoordOffset = posByteSize;
		this.normalOffset = this.texCoordOffset + uvByteSize;
		this.colorOffset = this.normalOffset + normalByteSize;
		
		// Short indices are used up to 65534 indices and 65536 vertices. For example, 6 indices need
		// a 12 byte index buffer, while 70000 indices switch to 4 bytes each.
		this.useShortIndices = this.numIndices <= 0xFFFF - 1 && this.numVertices <= 0xFFFF + 1;
		
		this.vertexBufferSize = posByteSize + uvByteSize + normalByteSize + colByteSize;
		this.indexBufferSize = (this.useShortIndices ? 2 : 4) * this.numIndices;
		
		// Same block sizes again, used below for view limits and slice lengths.
		final int vertices = this.positionSize * 4 * this.numVertices;
		final int uv = this.texCoordSize * 4 * this.numVertices;
		final int normal = this.normalSize * 4 * this.numVertices;
		final int color = this.colorSize * this.numVertices;
		
		// A volatile batch opens a BufferPool frame that free pops, so buffers taken from the pool
		// here live until free.
		if (!this.persistent) {
			BufferPool.push();
			this.poolPushed = false;
		}
		
		if (this.persistent) {
			// A persistent buffer is replaced only when too small; otherwise its limit is cut to
			// the new size and the existing views are reused.
			if (this.vertexBuffer == null || this.vertexBufferSize > this.vertexBuffer.capacity()) {
				this.vertexBuffer = MemoryAllocator.newByteBuffer(this.vertexBufferSize);
				// The float views are independent views over the whole buffer, so their positions
				// move separately while sharing the same memory.
				this.positionBuffer = Renderer.nativeOrder(this.vertexBuffer).asFloatBuffer();
				this.texCoordBuffer = Renderer.nativeOrder(this.vertexBuffer).asFloatBuffer();
				this.normalBuffer = Renderer.nativeOrder(this.vertexBuffer).asFloatBuffer();
				this.colorBuffer = Renderer.nativeOrder(this.vertexBuffer);
				
			} else {
				this.vertexBuffer.limit(this.vertexBufferSize);
				this.vertexBuffer.position(0);
			}
			
			// Float view limits and positions are in four-byte units, hence the division by four;
			// in the example above the texcoord view runs from float 12 to float 20.
			this.positionBuffer.limit(vertices / 4);
			this.positionBuffer.position(0);
			
			this.texCoordBuffer.limit((this.texCoordOffset + uv) / 4);
			this.texCoordBuffer.position(this.texCoordOffset / 4);
			
			this.normalBuffer.limit((this.normalOffset + normal) / 4);
			this.normalBuffer.position(this.normalOffset / 4);
			
			this.colorBuffer.limit(this.colorOffset + color);
			this.colorBuffer.position(this.colorOffset);
			
		} else {
			// Volatile views are taken at each block's offset and length, so each begins at
			// position 0; absent attributes get no view.
			this.vertexBuffer = BufferPool.useByteBuffer(this.vertexBufferSize);
			this.positionBuffer = Renderer.nativeOrder(this.vertexBuffer, 0, vertices).asFloatBuffer();
			this.texCoordBuffer = uv == 0 ? null : Renderer.nativeOrder(this.vertexBuffer, this.texCoordOffset, uv).asFloatBuffer();
			this.normalBuffer = normal == 0 ? null : Renderer.nativeOrder(this.vertexBuffer, this.normalOffset, normal).asFloatBuffer();
			this.colorBuffer = color == 0 ? null : Renderer.nativeOrder(this.vertexBuffer, this.colorOffset, color);
		}
		
		if (this.persistent) {
			// Both index views are kept over the same buffer and the one matching useShortIndices
			// is used.
			if (this.indexBuffer == null || this.indexBufferSize > this.indexBuffer.capacity()) {
				this.indexBuffer = MemoryAllocator.newByteBuffer(this.indexBufferSize);
				this.intIndexBuffer = indexBuffer.asIntBuffer();
				this.shortIndexBuffer = indexBuffer.asShortBuffer();
				
			} else this.indexBuffer.limit(this.indexBufferSize);
			
			if (this.useShortIndices) {
				// Index view limits count indices, not bytes.
				this.shortIndexBuffer.limit(this.numIndices);
				this.shortIndexBuffer.position(0);
				
			} else {
				this.intIndexBuffer.limit(this.numIndices);
				this.intIndexBuffer.position(0);
			}
			
		} else {
			// Only the view for the chosen index width is created; the other is cleared.
			this.indexBuffer = BufferPool.useByteBuffer(this.indexBufferSize);
			
			if (this.useShortIndices) {
				this.shortIndexBuffer = indexBuffer.asShortBuffer();
				this.intIndexBuffer = null;
				
			} else {
				this.intIndexBuffer = indexBuffer.asIntBuffer();
				this.shortIndexBuffer = null;
			}
		}
		
		this.dirty = false;
	}
	
	/** Outputs one vertex packed. */
	public final void putVertex (float[] pos, float[] uv, float[] normal, byte[] color) { putVertex(1, pos, uv, normal, color); }
	
	/** Outputs vertices packed. */
	public final void putVertex (final int count, float[] pos, float[] uv, float[] normal, byte[] color) {
		// Copies count packed vertices: count*3 position floats and, for each present attribute,
		// count times its size from the matching array, so arrays for absent attributes are
		// ignored and may be null. Each put advances its view and throws BufferOverflowException
		// past the reserved space.
		this.positionBuffer.put(pos, 0, count * this.positionSize);
		if (this.hasTexCoords()) this.texCoordBuffer.put(uv, 0, count * this.texCoordSize);
		if (this.hasNormals()) this.normalBuffer.put(normal, 0, count * this.normalSize);
		if (this.hasColors()) this.colorBuffer.put(color, 0, count * this.colorSize);
	}
	
	public final void putIndex (final int vertexIndex) {
		if (this.useShortIndices) {
			// The value is narrowed to 16 bits, so indices above 32767 are kept as their unsigned
			// bit pattern, which GL_UNSIGNED_SHORT reads back as up to 65535.
			tmpShortIndices[0] = (short)vertexIndex;
			this.shortIndexBuffer.put(tmpShortIndices, 0, 1);
		} else {
			tmpIntIndices[0] = vertexIndex;
			this.intIndexBuffer.put(tmpIntIndices, 0, 1);
		}
	}
	
	public final void putIndices (final int[] vertexIndices) {
		if (this.useShortIndices) {
			// Short indices are narrowed one by one; int indices go in with one bulk put.
			for (final int vertexIndex : vertexIndices) {
				tmpShortIndices[0] = (short)vertexIndex;
				this.shortIndexBuffer.put(tmpShortIndices, 0, 1);
			}
		} else this.intIndexBuffer.put(vertexIndices);
	}
	
	public final void putIndices() {
		if (this.useShortIndices) {
			// Fills every remaining slot with 0, 1, 2 and so on, counting from zero whatever the
			// current position; six free slots receive 0 to 5.
			for (int i = 0, m = this.shortIndexBuffer.remaining(); i < m; i++) {
				tmpShortIndices[0] = (short)i;
				this.shortIndexBuffer.put(tmpShortIndices, 0, 1);
			}
		} else {
			for (int i = 0, m = this.intIndexBuffer.remaining(); i < m; i++) {
				tmpIntIndices[0] = i;
				this.intIndexBuffer.put(tmpIntIndices, 0, 1);
			}
		}
	}
	
	/**
	 * Splits the quad along i0 to i2 into triangles (i0, i1, i2) and (i0, i2, i3), keeping its
	 * winding; for 0, 1, 2, 3 it writes 0, 1, 2, 0, 2, 3.
	 */
	public final void putQuadAsTriangles (final int i0, final int i1, final int i2, final int i3) {
		if (this.useShortIndices) {
			tmpShortIndices[0] = (short)i0;
			tmpShortIndices[1] = (short)i1;
			tmpShortIndices[2] = (short)i2;
			tmpShortIndices[3] = (short)i0;
			tmpShortIndices[4] = (short)i2;
			tmpShortIndices[5] = (short)i3;
			this.shortIndexBuffer.put(tmpShortIndices);
			
		} else {
			tmpIntIndices[0] = i0;
			tmpIntIndices[1] = i1;
			tmpIntIndices[2] = i2;
			tmpIntIndices[3] = i0;
			tmpIntIndices[4] = i2;
			tmpIntIndices[5] = i3;
			this.intIndexBuffer.put(tmpIntIndices);
		}
	}
	
	public final void rewind() {
		// Each view is flipped: its limit becomes the write position and its position returns to
		// the block start. Counts come from what was written, so a position view at float 12 gives
		// numVertices 4.
		this.positionBuffer.limit(this.positionBuffer.position());
		this.positionBuffer.position(0);
		this.numVertices = this.positionBuffer.remaining() / this.positionSize;
		
		if (this.hasTexCoords()) {
			this.texCoordBuffer.limit(this.texCoordBuffer.position());
			// Persistent views span the whole buffer and return to the block offset in floats or
			// bytes; volatile slices return to 0.
			this.texCoordBuffer.position(this.persistent ? this.texCoordOffset / 4 : 0);
		}
		
		if (this.hasNormals()) {
			this.normalBuffer.limit(this.normalBuffer.position());
			this.normalBuffer.position(this.persistent ? this.normalOffset / 4 : 0);
		}
		
		if (this.hasColors()) {
			this.colorBuffer.limit(this.colorBuffer.position());
			this.colorBuffer.position(this.persistent ? this.colorOffset : 0);
		}
		
		if (this.useShortIndices) {
			// numIndices becomes the number written, not the number reserved.
			this.numIndices = this.shortIndexBuffer.position();
			this.shortIndexBuffer.limit(this.numIndices);
			this.shortIndexBuffer.position(0);
			
		} else {
			this.numIndices = this.intIndexBuffer.position();
			this.intIndexBuffer.limit(this.numIndices);
			this.intIndexBuffer.position(0);
		}
		
		// The byte buffer's limit is trimmed to the written index bytes.
		this.indexBuffer.limit(this.numIndices * (this.useShortIndices ? 2 : 4));
		
		// Marks the data ready for checkAllocated and makes the next draw re-upload any per-batch
		// binding.
		this.dirty = true;
		this.bindingStale = true;
	}
	
	public final void free() {
		// Counts are reset so reserve can pick a new primitive type; a volatile batch also drops
		// every buffer reference and its hook before its frame is popped, while a persistent batch
		// keeps its buffers for reuse.
		if (!this.persistent) {
			this.vertexBuffer = null;
			this.positionBuffer = null;
			this.texCoordBuffer = null;
			this.normalBuffer = null;
			this.colorBuffer = null;
			
			this.indexBuffer = null;
			this.shortIndexBuffer = null;
			this.intIndexBuffer = null;
			
			this.userAttributes = null;
		}
		
		this.numVertices = 0;
		this.numIndices = 0;
		this.numPatchVertices = 0;
		this.dirty = true;
		
		// Pops only the frame this batch pushed, so a second free pops nothing.
		if (!this.poolPushed) {
			this.poolPushed = true;
			BufferPool.pop();
		}
	}
	
	public final int getNumVertices() { return this.numVertices; }
	
	/**
	 * Divides by 3, the fixed position size.
	 */
	public final int getNumVerticesWritten() { return this.positionBuffer.position() / 3; }
	
	public final int getNumIndices() { return this.numIndices; }
	
	public final int getNumIndicesWritten() { return this.useShortIndices ? this.shortIndexBuffer.position() : this.intIndexBuffer.position(); }
	
	/**
	 * Whether data exists for an attribute, independent of the enable switches.
	 */
	public final boolean hasTexCoords() { return this.texCoordSize != 0; }
	public final boolean hasNormals() { return this.normalSize != 0; }
	public final boolean hasColors() { return this.colorSize != 0; }
	public final void disableTexCoords() { this.texCoordsEnabled = false; }
	
	/**
	 * Enabling throws when the attribute has no data.
	 */
	public final void enableTexCoords() {
		if (!this.hasTexCoords()) throw new IllegalStateException();
		this.texCoordsEnabled = true;
	}
	
	public final void disableNormals() { this.normalsEnabled = false; }
	
	public final void enableNormals() {
		if (!this.hasNormals()) throw new IllegalStateException();
		this.normalsEnabled = true;
	}
	
	public final void disableColors() { this.colorsEnabled = false; }
	
	public final void enableColors() {
		if (!this.hasColors()) throw new IllegalStateException();
		this.colorsEnabled = true;
	}
	
	/**
	 * Drawing requires dirty set, which alloc clears and rewind sets, so a batch must be rewound
	 * after filling and before drawing.
	 */
	private void checkAllocated () { if (!this.dirty) throw new IllegalStateException(); }
	
	@Override
	public final void destroy (IGL igl) {
		// Only GL objects are released; the native buffers stay, and a later draw recreates the
		// VAO and binding lazily.
		if (this.vaoBindingCache != null) {
			this.vaoBindingCache.destroy(igl);
			this.vaoBindingCache = null;
		}
		
		if (this.hwVao != null) {
			this.hwVao.destroy(igl);
			this.hwVao = null;
		}
	}
	
	/**
	 * Byte sizes use current counts, so after rewind they reflect the vertices written.
	 */
	public final int getPositionByteSize() { return this.positionSize * 4 * this.numVertices; }
	public final int getTexCoordByteSize() { return this.texCoordSize * 4 * this.numVertices; }
	public final int getNormalByteSize() { return this.normalSize * 4 * this.numVertices; }
	public final int getColorByteSize() { return this.colorSize * this.numVertices; }
	
	public final int getTotalByteSize (boolean hasTC, boolean hasN, boolean hasC) {
		int result = getPositionByteSize();
		if (hasTC) result += getTexCoordByteSize();
		if (hasN) result += getNormalByteSize();
		if (hasC) result += getColorByteSize();
		return result;
	}
	
	/**
	 * True when vertexBuffer's remaining bytes equal the chosen blocks' size; 4 vertices with
	 * positions and colours only match 64 remaining bytes.
	 */
	public final boolean matchesRemaining (boolean hasTC, boolean hasN, boolean hasC) {
		final int bufferSize = this.vertexBuffer.remaining();
		return (getTotalByteSize(hasTC, hasN, hasC) == bufferSize);
	}
	
	final Vec3Array copyPositions() {
		final Vec3Array ret = new Vec3Array(this.numVertices);
		// Fills the new array's raw floats from the current position, then restores the position
		// so writing or drawing is not disturbed.
		final int pos = this.positionBuffer.position();
		this.positionBuffer.get(ret.raw());
		this.positionBuffer.position(pos);
		return ret;
	}
	
	public final void render (IGL igl, boolean hasTC, boolean hasA) {
		// Draws with no font shader and no lights.
		render(igl, hasTC, hasA, false, null);
	}
	
	public final void render (IGL igl, boolean hasTC, boolean hasA, boolean hasF, Lights<?> lights) {
		// The font shader needs texture coordinates, so hasF without hasTC is rejected.
		if (!hasTC && hasF) throw new IllegalStateException();
		
		checkAllocated();
		// With shader support the cached shader is bound, its uniforms filled and sent, and the
		// geometry drawn once; if no shader can be built nothing is drawn. Without shader support
		// the fixed-function path receives hasTC.
		if (igl.isSupported(GLApiExt.shader)) {
			final Shader shader = getShader(igl, hasTC, hasA, hasF, lights);
			if (shader != null) {
				shader.bind(igl);
				ShaderBinder.applyUniforms(igl, null, null, shader, lights, null, null);
				shader.sendUniforms(igl);
				drawWithShader(igl, shader, 1, false, lights);
				shader.unbind(igl);
			}
			
		} else drawWithShader(igl, null, 1, hasTC, lights);
	}
	
	public final void drawWithShader (IGL igl, Shader shader, int numInstances, boolean hasTC, Lights<?> lights) {
		if (shader != null) {
			// Instanced requests without instancing support return without drawing.
			if (numInstances > 1 && !igl.isSupported(GLApiExt.instancing)) return;
			// 36466 = GL_PATCH_VERTICES
			if (this.numPatchVertices > 0) igl.glPatchParameter(36466, this.numPatchVertices);
			
			final int attribPos = shader.getAttributeLocation(ShaderIn.vertex),
				attribUv = shader.getAttributeLocation(ShaderIn.uv),
				attribNormal = shader.getAttributeLocation(ShaderIn.normal),
				attribCol = shader.getAttributeLocation(ShaderIn.color);
			
			// An attribute is sent only when enabled, present in the batch and used by the shader,
			// where location -1 means unused.
			final boolean hasTexCoords = this.texCoordsEnabled && this.hasTexCoords() && attribUv != -1;
			final boolean hasNormals = this.normalsEnabled && this.hasNormals() & attribNormal != -1;
			final boolean hasColors = this.colorsEnabled && this.hasColors() & attribCol != -1;
			final HwVao vao = getVao(igl);
			
			if (BatchBuffer.supportsVbo(igl)) {
				final boolean updateBinding;
				// A per-batch binding exists only for persistent batches without the dynamic hint
				// and re-uploads only after rewind or when the attribute set changes; otherwise
				// the shared binding from GLc slot 3 is re-uploaded on every draw, since other
				// batches also write into it.
				BatchBuffer binding = getVaoBinding();
				if (binding != null) {
					updateBinding = this.bindingStale || !binding.matchesAttributes(hasTexCoords, hasNormals, hasColors);
					this.bindingStale = false;
				} else {
					binding = getSharedVaoBinding(igl);
					updateBinding = true;
				}
				
				if (updateBinding) binding.upload(igl, this, hasTexCoords, hasNormals, hasColors);
				// true selects generic attributes at the given locations.
				binding.draw(igl, numInstances, vao, this, true, attribPos, attribUv, attribNormal, attribCol);
				
			} else if (igl.isSupported(GLApiExt.va)) {
				// Client-array path: attribute pointers refer straight to the native buffers,
				// which must stay valid until the draw call returns.
				vao.bind(igl);
				vao.enableVertexAttribArray(igl, attribPos, 3, false, 0, this.positionBuffer, 0);
				
				if (hasTexCoords) vao.enableVertexAttribArray(igl, attribUv, this.texCoordSize, false, 0, this.texCoordBuffer, 0);
				if (hasNormals)	vao.enableVertexAttribArray(igl, attribNormal, 3, false, 0, this.normalBuffer, 0);
				// Colours are unsigned bytes normalised to the 0 to 1 range.
				if (hasColors) vao.enableVertexAttribArray(igl, attribCol, 4, true, 0, this.colorBuffer, 0);
				
				bindUserAttributes(igl, vao);
				vao.bindEnd(igl);
				
				// 5123 = GL_UNSIGNED_SHORT, 5125 = GL_UNSIGNED_INT
				if (numInstances > 1)  {
					// The index type follows the width chosen in alloc.
					if (this.useShortIndices) igl.glDrawElementsInstanced(this.primitiveType,
						this.numIndices, 5123, this.shortIndexBuffer, numInstances);
					
					else igl.glDrawElementsInstanced(this.primitiveType, this.numIndices,
						5125, this.intIndexBuffer, numInstances);
					
				} else {
					if (this.useShortIndices) igl.glDrawElements(this.primitiveType,
						this.numIndices, 5123, this.shortIndexBuffer);
					
					else igl.glDrawElements(this.primitiveType, this.numIndices,
						5125, this.intIndexBuffer);
				}
				
				vao.unbind(igl);
			}
			
		} else {
			// The fixed-function path first flushes GLc's pending state with the lights.
			igl.getGLc().flush(igl, lights);
			
			if (this.numPatchVertices > 0) igl.glPatchParameter(36466, this.numPatchVertices);
			// Texcoords also need the caller's hasTC; there are no shader locations to check.
			final boolean hasTexCoords = this.texCoordsEnabled && this.hasTexCoords() && hasTC;
			final boolean hasNormals = this.normalsEnabled && this.hasNormals();
			final boolean hasColors = this.colorsEnabled && this.hasColors();
			final HwVao vao = getVao(igl);
			
			if (BatchBuffer.supportsVbo(igl)) {
				final boolean updateBinding;
				BatchBuffer binding = getVaoBinding();
				if (binding != null) {
					updateBinding = this.bindingStale || !binding.matchesAttributes(hasTexCoords, hasNormals, hasColors);
					this.bindingStale = false;
				} else {
					binding = getSharedVaoBinding(igl);
					updateBinding = true;
				}
				
				if (updateBinding) binding.upload(igl, this, hasTexCoords, hasNormals, hasColors);
				// false selects fixed-function arrays, so no locations are passed.
				binding.draw(igl, 1, vao, this, false, -1, -1, -1, -1);
				
			} else if (igl.isSupported(GLApiExt.va)) {
				vao.bind(igl);
				// fixed-function client states: vertex, texcoord, normal and color arrays
				vao.enableClientState(igl, 32884, 3, 5126, 0, this.positionBuffer);
				
				if (hasTexCoords) vao.enableClientState(igl, 32888, this.texCoordSize, 5126, 0, this.texCoordBuffer);
				if (hasNormals)	vao.enableClientState(igl, 32885, 3, 5126, 0, this.normalBuffer);
				if (hasColors) vao.enableClientState(igl, 32886, 4, 5121, 0, this.colorBuffer);
				
				bindUserAttributes(igl, vao);
				vao.bindEnd(igl);
				
				if (this.useShortIndices) igl.glDrawElements(this.primitiveType, this.numIndices, 5123, this.shortIndexBuffer);
				else igl.glDrawElements(this.primitiveType, this.numIndices, 5125, this.intIndexBuffer);
				
				vao.unbind(igl);
			}
		}
	}
	
	public final Shader getShader (IGL igl, boolean hasTC, boolean hasA, boolean hasF, Lights<?> lights) {
		if (igl.isSupported(GLApiExt.shader)) {
			Shader shader;
			final boolean hasTexCoords = this.texCoordsEnabled && this.hasTexCoords() && hasTC;
			final boolean hasNormals = this.normalsEnabled && this.hasNormals();
			final boolean hasColors = this.colorsEnabled && this.hasColors();
			
			// The texture count is the texcoord component count: 3 selects the cube-map shader, 2
			// or more the multitexture ones, 1 or 0 neither. Lights count only when normals are
			// drawn.
			final int maxTextures = hasTexCoords ? this.texCoordSize : 0;
			final int maxLights = hasNormals && lights != null ? lights.getNumLights() : 0;
			boolean useCubeMap = maxTextures == 3;
			boolean useMulti = maxTextures >= 2;
			
			if (hasF) {
				final GLc c = igl.getGLc();
				// The font shader is cached in slot 15 and its source dropped once loaded.
				shader = (Shader)c.getObjectByType(15);
				
				if (shader == null) {
					shader = createShaderGenerator(0).generateSDFont();
					if (!shader.isLoaded() && !shader.load(igl)) shader = null;
					if (shader != null) {
						shader.setVertexCode(null);
						shader.setFragmentCode(null);
					}
					
					c.setObjectByType(15, shader);
				}
			
			} else if (useMulti && hasA) {
				// Alpha-tested multitexture uses slot 12 with vertex colours and 13 with a uniform
				// colour.
				if (hasColors) shader = loadShader(igl, 12, false, true, 2, true, 0);
				else shader = loadShader(igl, 13, true, false, 2, true, 0);
			
			} else if (useMulti) {
				// Slot 11 is textured with vertex colours; without colours slot 14 takes three
				// components and slot 10 two, so texCoordSize 2 with no colours and no alpha test
				// picks slot 10.
				if (hasColors) shader = loadShader(igl, 11, false, true, 2 , false, 0);
				else {
					if (useCubeMap) shader = loadShader(igl, 14, true, false, 3, false, 0);
					else shader = loadShader(igl, 10, true, false, 2, false, 0);
				}
			
			} else if (hasColors) shader = loadShader(igl, 9, false, true, 0, false, 0);
			else if (maxLights > 0) {
				// Vertex colours have already taken slot 9; lit geometry picks a slot from the
				// lighting table indexed by the light count capped at the built-in maximum, and
				// anything else gets slot 4 with a uniform colour.
				shader = loadShader(igl, GLc.TYPE_SHADER_UNIFORMCOLOR_LIGHTING[MathFunc.min(maxLights, ShaderUniform.BuiltIn.MAX_NUM_LIGHTS)],
					true, false, 0, false, maxLights);
				
			} else shader = loadShader(igl, 4, true, false, 0, false, 0);
			
			return shader;
			
		}
		
		// Null without shader support.
		return null;
	}
	
	private static final Shader loadShader (IGL igl, int type, boolean uniformColor, boolean vertexColors,
		int maxTextures, boolean alphaTest, int maxLights)
	{
		// Looks up the shader cached in GLc slot type and builds it only on a miss.
		final GLc c = igl.getGLc();Shader shader = (Shader)c.getObjectByType(type);
		
		if (shader == null) {
			// Three texture components get the skydome shader.
			if (maxTextures == 3) shader = ShaderGenerator.generateSkydome();
			
			else {
				final MaterialStandard maInfo = new MaterialStandard();
				final SurfaceStandard material = maInfo.getSurfaceDefault();
				final boolean useMulti = (maxTextures >= 2);
				
				if (useMulti) {
					// For multitexture a 1x1 placeholder diffuse map is attached so the generated
					// shader samples a texture.
					final Texture tex = new Texture(
						new TextureID(null, 1, 0x0DE1, 1, 1, 1, TextureID.RgbMode.Rgb, TextureID.AlphaMode.No));
					
					final Map texInfo = new Map(Map.MapType.Diffuse);
					texInfo.setTexture(tex);
					material.getMapList().put(texInfo);
				}
				
				material.setReceiveLight(maxLights > 0);
				material.setForceAlphaTest(alphaTest);
				
				// Texture coordinates come with the diffuse map and normals with the lights; a
				// uniform colour is used whenever vertex colours are not.
				final MaterialShader mtlShader = createShaderGenerator(maxLights).generate(null, ShaderParam.of(material, useMulti, maxLights > 0, vertexColors));
				
				// The light count is prepended as a define to both stages; with no lights nothing
				// is added.
				final String defInl = maxLights > 0 ? "#define IXLEDEX_NUM_LIGHTS " + maxLights + "\n" : "";
				shader = new Shader(mtlShader.getName(), defInl + mtlShader.getVertex(), defInl + mtlShader.getFragment());
				mtlShader.release();
			}
			
			// A shader that fails to load is stored and returned as null, so render then draws
			// nothing.
			if (!shader.isLoaded()) if (!shader.load(igl)) shader = null;
			if (shader != null) {
				// Source strings are dropped once the shader is loaded.
				shader.setVertexCode(null);
				shader.setFragmentCode(null);
			}
			
			c.setObjectByType(type, shader);
		}
		
		return shader;
	}
	
	private static final ShaderGenerator createShaderGenerator (final int numLights) {
		final ShaderGeneratorConfig config = new ShaderGeneratorConfig();
		config.maxNumLights = numLights;
		// The lighting algorithm is IxleDex's default.
		config.lightingAlgo = IxleDex.get().getDefaultLightingAlgo();
		return new ShaderGenerator(config);
	}
	
	private HwVao getVao (IGL igl) {
		// An own VAO is used only by persistent batches without the dynamic hint on the renderer's
		// rendering context; otherwise, or if allocation returns null, the shared VAO from
		// GLStateCache is used.
		if (!this.dynamicHint && this.persistent && IxleDex.get().getRenderer().isRenderingContext(igl)) {
			if (this.hwVao == null) this.hwVao = HwVao.alloc(igl);
			if (this.hwVao != null) return this.hwVao;
		}
		
		return GLStateCache.getVao(igl);
	}
	
	private BatchBuffer getVaoBinding() {
		if (!this.dynamicHint && this.persistent && this.vaoBindingCache == null) this.vaoBindingCache = new BatchBuffer();
		return this.vaoBindingCache;
	}
	
	private static final BatchBuffer getSharedVaoBinding (IGL igl) {
		// The shared binding is created once per GLc and kept in slot 3.
		final GLc c = igl.getGLc();BatchBuffer dm = (BatchBuffer)c.getObjectByType(3);
		if (dm == null) c.setObjectByType(3, dm = new BatchBuffer());
		return dm;
	}
	
	/** Temporary returned scratch array usable to pass to {@link #putVertex(float[], float[], float[], byte[]) }. */
	public static final float[] pos(float pX, float pY, float pZ) { 
		posScratch[0] = pX;
		posScratch[1] = pY;
		posScratch[2] = pZ;
		return posScratch;
	}
	
	/** Temporary returned scratch array usable to pass to {@link #putVertex(float[], float[], float[], byte[]) }. */
	public static final float[] pos(final Vec3 pos) {
		posScratch[0] = pos.x;
		posScratch[1] = pos.y;
		posScratch[2] = pos.z;
		return posScratch;
	}
	
	/** Temporary returned scratch array usable to pass to {@link #putVertex(float[], float[], float[], byte[]) }. */
	public static final float[] uv(float pU, float pV) {
		uvScratch[0] = pU;
		uvScratch[1] = pV;
		return uvScratch;
	}
	
	/** Temporary returned scratch array usable to pass to {@link #putVertex(float[], float[], float[], byte[]) }. */
	static final float[] packPosition(float pX, float pY, float pZ) {
		vec3Scratch[0] = pX;
		vec3Scratch[1] = pY;
		vec3Scratch[2] = pZ;
		return vec3Scratch;
	}
	
	/** Temporary returned scratch array usable to pass to {@link #putVertex(float[], float[], float[], byte[]) }. */
	static final float[] packNormal(float pX, float pY, float pZ) {
		// Scales to unit length and leaves zero vectors unchanged; (3, 0, 4) becomes (0.6, 0,
		// 0.8).
		final float len = MathFunc.sqrt(pX * pX + pY * pY + pZ * pZ);
		if (len > 0) {
			final float scale = 1f / len;
			pX *= scale;
			pY *= scale;
			pZ *= scale;
		}
		return packVec3(pX, pY, pZ);
	}
	
	/** Temporary returned scratch array usable to pass to {@link #putVertex(float[], float[], float[], byte[]) }. */
	static final float[] packVec3(float pX, float pY, float pZ) {
		vec3ScratchB[0] = pX;
		vec3ScratchB[1] = pY;
		vec3ScratchB[2] = pZ;
		return vec3ScratchB;
	}
	
	/** Temporary returned scratch array usable to pass to {@link #putVertex(float[], float[], float[], byte[]) }. */
	public static final float[] n(final Vec3 v) {
		vec3ScratchB[0] = v.x;
		vec3ScratchB[1] = v.y;
		vec3ScratchB[2] = v.z;
		return vec3ScratchB;
	}
	
	/** Temporary returned scratch array usable to pass to {@link #putVertex(float[], float[], float[], byte[]) }. */
	public static final byte[] c(final Color4 c) { return c(c.r, c.g, c.b, c.a); }
	
	/** Temporary returned scratch array usable to pass to {@link #putVertex(float[], float[], float[], byte[]) }. */
	public static final byte[] c(float pR, float pG, float pB) {
		// Alpha defaults to 1.
		return c(pR, pG, pB, 1);
	}
	
	/** Temporary returned scratch array usable to pass to {@link #putVertex(float[], float[], float[], byte[]) }. */
	public static final byte[] c(float pR, float pG, float pB, float pA) {
		// Converts the float channels to bytes in the shared colour scratch array.
		Color4.floatToByte(colorScratch, pR, pG, pB, pA);
		return colorScratch;
	}
	
	/**
	 * Hook for extra vertex attributes, bound into the VAO after the standard ones in client-array
	 * draws.
	 */
	public interface IBatchAttributes { void bindAttributes (IGL igl, HwVao vao); }
}
