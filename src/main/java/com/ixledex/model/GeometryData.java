package com.ixledex.model;

import com.ixledex.animation.KeyRange;
import com.ixledex.io.ByteInputStream;
import com.ixledex.material.IMaterial;
import com.ixledex.model.asset.AssetKey;
import com.ixledex.opengl.IGL;
import com.ixledex.renderer.HwData;
import com.ixledex.renderer.Renderer;
import com.ixledex.visibility.ICullable;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

import java.io.IOException;

import app.render.ModelVolumes;

/**
 * A drawable part of a mesh: faces over a vertex data with one material. The material reference is
 * an Integer (index in the model), a String (name in the model) or an AssetKey (shared material).
 * Flags: 0x20 visible, 0x40 culled, 0x80 draw bounding volume; dirty bits 0x100 animation, 0x200
 * vertices, 0x400 visibility, 0x800 culling, 0x1000 material (cleared and reported by Mesh).
 */
public final class GeometryData implements ICullable {
	static final int FLAG_VISIBLE = 0x20, FLAG_CULLED = 0x40, FLAG_DRAW_BOUNDING_VOLUME = 0x80;
	static final int DIRTY_ANIMATION = 0x100, DIRTY_VERTICES = 0x200, DIRTY_VISIBILITY = 0x400, DIRTY_CULLING = 0x800, DIRTY_MATERIAL = 0x1000;
	
	public FaceData faceData;
	/** The vertex data animated by morph frames; the same as faceData.vertices. */
	public VertexData vertexData;
	public Object materialRef;
	public int flags = FLAG_VISIBLE | DIRTY_ANIMATION | DIRTY_VERTICES | DIRTY_MATERIAL;
	public Mesh mesh;
	public Model model;
	public HwData rendererData;
	public KeyRange<VertexData> keyRange;
	/** Morph weights per target and the four heaviest targets, filled by Mesh. */
	public String[] morphNames, topNames;
	public float[] morphWeights, topWeights;
	/** Skinning results cached by the renderer, dropped when the animation changes. */
	public Object skinIndices, skinWeights, skinNormals, skinMatrices;
	public Object physicData, userData, auxData, customData, metaData;
	private IMaterial material;
	private int volumeOptions;
	private IVolume<?> volume;
	
	public GeometryData(final FaceData faceData, final Object materialRef) {
		this.faceData = faceData;
		this.vertexData = faceData.vertices;
		this.materialRef = materialRef;
	}
	
	public final FaceData getFaceData() {
		return this.faceData;
	}
	
	public final VertexData getVertices() {
		return this.faceData.vertices;
	}
	
	public final Object getMaterialKey() {
		return this.materialRef;
	}
	
	public final void setMaterialKey(final Object materialRef) {
		this.materialRef = materialRef;
		invalidateMaterial();
	}
	
	public final void invalidateMaterial() {
		this.flags |= DIRTY_MATERIAL;
	}
	
	/** The material the reference resolves to in the owning model, resolved again after a change. */
	public final IMaterial getMaterial() {
		if ((this.flags & DIRTY_MATERIAL) != 0 && this.model != null) {
			this.material = this.model.getMaterial(this.materialRef);
			this.flags &= ~DIRTY_MATERIAL;
		}
		return this.material;
	}
	
	final void invalidate() {
		this.flags |= DIRTY_ANIMATION | DIRTY_VERTICES | DIRTY_MATERIAL;
		this.volume = null;
	}
	
	/** The morph frames around the current time; a geometry without morphing rests on its vertices. */
	public final KeyRange<VertexData> getVertexDataRange() {
		if (this.keyRange == null) {
			this.keyRange = new KeyRange<>();
			this.vertexData.fillKeyRange(this.keyRange, null);
		}
		return this.keyRange;
	}
	
	/** A geometry sharing these faces, vertices and material, with its own state. */
	public final GeometryData with(final FaceData faceData) {
		final GeometryData g = new GeometryData(faceData, this.materialRef);
		g.flags = (this.flags & (FLAG_VISIBLE | FLAG_CULLED | FLAG_DRAW_BOUNDING_VOLUME)) | DIRTY_ANIMATION | DIRTY_VERTICES | DIRTY_MATERIAL;
		g.physicData = this.physicData;
		g.userData = this.userData;
		g.auxData = this.auxData;
		g.customData = this.customData;
		g.metaData = this.metaData;
		return g;
	}
	
	public final GeometryData with(final VertexData vertices) {
		final FaceData f = new FaceData(this.faceData.faces, vertices);
		f.tangentOrientation = this.faceData.tangentOrientation;
		return with(f);
	}
	
	/** A copy with its own vertex data; tangents are dropped unless keepTangents. */
	public final GeometryData copy(final boolean keepTangents) {
		final VertexData vertices = getVertices().clone();
		if (!keepTangents)
			vertices.tangents = null;
		final GeometryData g = with(vertices);
		if (!keepTangents)
			g.faceData.tangentOrientation = 0;
		return g;
	}
	
	public final void onVerticesChanged(final boolean structureChanged) {
		this.flags |= DIRTY_VERTICES;
		this.volume = null;
		if (structureChanged && this.faceData.rendererData != null)
			Renderer.onContextLost(this.faceData.rendererData);
	}
	
	/** Called before the vertices are read (or written when write is set). */
	public final void onVerticesAccess(final boolean write, final boolean structureChanged) {
		if (write)
			onVerticesChanged(structureChanged);
	}
	
	/** The skin or morph pose changed. */
	public final void updateSkinning() {
		this.flags |= DIRTY_ANIMATION;
	}
	
	/** Forgets the GL objects of this geometry so they are not used again. */
	public final void release() {
		Renderer.onContextLost(this.rendererData);
		Renderer.onContextLost(this.faceData.rendererData);
		releaseVertexData(this.vertexData);
		this.rendererData = null;
	}
	
	public static final void destroyVertexData(final IGL gl, final VertexData vertices) {
		if (vertices != null && vertices.rendererData != null) {
			vertices.rendererData.destroy(gl);
			vertices.rendererData = null;
		}
	}
	
	public static final void releaseVertexData(final VertexData vertices) {
		if (vertices != null)
			Renderer.onContextLost(vertices.rendererData);
	}
	
	@Override
	public final IVolume<?> getVolume(int options) {
		options = VolumeOptions.withDefaultType(options, VolumeType.BOX);
		if ((VolumeOptions.hasVisibleFlag(options) && !isVisible()) || (VolumeOptions.hasNonCulledFlag(options) && isCulled()))
			return null;
		final int type = VolumeOptions.getType(options).volumeOptions;
		if (this.volume == null || this.volumeOptions != type) {
			final KeyRange<VertexData> range = getVertexDataRange();
			this.volume = ModelVolumes.computeGeometryVolume(VolumeOptions.getType(options), this, range.getPrevious(), null);
			this.volumeOptions = type;
		}
		return this.volume;
	}
	
	@Override
	public final boolean isVisible() {
		return (this.flags & FLAG_VISIBLE) != 0;
	}
	
	public final void setVisible(final boolean visible) {
		if (isVisible() != visible)
			this.flags = (visible ? this.flags | FLAG_VISIBLE : this.flags & ~FLAG_VISIBLE) | DIRTY_VISIBILITY;
	}
	
	@Override
	public final boolean isCulled() {
		return (this.flags & FLAG_CULLED) != 0;
	}
	
	@Override
	public final void setCulled(final boolean culled) {
		if (isCulled() != culled)
			this.flags = (culled ? this.flags | FLAG_CULLED : this.flags & ~FLAG_CULLED) | DIRTY_CULLING;
	}
	
	public final boolean isVisibleAndNotCulled() {
		return (this.flags & (FLAG_VISIBLE | FLAG_CULLED)) == FLAG_VISIBLE;
	}
	
	public final boolean isDrawBoundingVolume() {
		return (this.flags & FLAG_DRAW_BOUNDING_VOLUME) != 0;
	}
	
	public final void setDrawBoundingVolume(final boolean draw) {
		this.flags = draw ? this.flags | FLAG_DRAW_BOUNDING_VOLUME : this.flags & ~FLAG_DRAW_BOUNDING_VOLUME;
	}
	
	/** Reads a geometry in the layout Mesh.write emits. */
	static final GeometryData read(final ByteInputStream in, final String[] strings) throws IOException {
		in.readByte();
		in.readByte();
		in.readByte();
		final int count = in.readInt();
		if (count < 0 || count > Integer.MAX_VALUE / 3)
			throw new IOException("Invalid face count: " + count);
		final Faces faces = new Faces(count);
		in.readInts(faces.indices, 0, faces.indices.length);
		final FaceData faceData = new FaceData(faces, VertexData.read(in, strings));
		faceData.tangentOrientation = (int) in.readFloat();
		final Object materialRef;
		switch (in.readByte()) {
			case 0 -> materialRef = null;
			case 1 -> materialRef = in.readInt();
			case 2 -> materialRef = Model.readString(in, strings, true);
			case 3 -> materialRef = new AssetKey(Model.readString(in, strings, true));
			default -> throw new IOException("Invalid material reference");
		}
		final GeometryData g = new GeometryData(faceData, materialRef);
		g.flags = in.readInt() | DIRTY_ANIMATION | DIRTY_VERTICES | DIRTY_MATERIAL;
		if (Model.readBoolean(in))
			g.customData = Model.readData(in);
		if (Model.readBoolean(in))
			g.auxData = Model.readData(in);
		if (Model.readBoolean(in))
			g.metaData = Model.readData(in);
		if (Model.readBoolean(in))
			g.userData = Model.readData(in);
		return g;
	}
}
