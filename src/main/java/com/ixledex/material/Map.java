package com.ixledex.material;

import com.ixledex.model.asset.AssetManager;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;

/** A texture used by a surface for one purpose (its type), with tiling and offset of the coordinates. */
public final class Map implements Cloneable {
	/** The purposes of maps; the ordinal is the texture unit a map is bound to. */
	public enum MapType {
		Diffuse, Diffuse2, Normal, Height, Opacity, Reflect, Refract, Specular, Emission, Lightmap;
		
		private static final MapType[] VALUES = values();
		
		/** The shared array of all types; do not modify. */
		public static final MapType[] valuesCached() {
			return VALUES;
		}
		
		public static final int size() {
			return VALUES.length;
		}
	}
	
	public MapType type;
	public float uTile = 1.0f, vTile = 1.0f, uOffset, vOffset;
	private Texture texture;
	
	public Map(final MapType type) {
		this.type = type;
	}
	
	public final Texture getTexture() {
		return this.texture;
	}
	
	/** Uses the texture of that name from the assets' texture list, or a new handle when there is none. */
	public final void setTexture(final AssetManager assets, final String name) {
		setTexture(name == null ? null : assets != null && assets.textures != null ? assets.textures.get(name) : new Texture(name));
	}
	
	/** Takes a reference on texture and gives back the one on the previous texture. */
	public final void setTexture(final Texture texture) {
		if (texture != null)
			texture.use();
		if (this.texture != null)
			this.texture.release();
		this.texture = texture;
	}
	
	public final String getTextureName() {
		return this.texture == null ? null : this.texture.name;
	}
	
	/** The loaded texture, or null. */
	public final TextureID getTextureID() {
		return this.texture == null ? null : this.texture.get();
	}
	
	/** Gives back the reference on the texture; the name is kept. */
	public final void unreferenceAssets() {
		if (this.texture != null)
			this.texture.release();
	}
	
	/** A copy holding its own reference on the texture. */
	@Override
	public final Map clone() {
		final Map m = new Map(this.type);
		m.uTile = this.uTile;
		m.vTile = this.vTile;
		m.uOffset = this.uOffset;
		m.vOffset = this.vOffset;
		m.setTexture(this.texture);
		return m;
	}
}
