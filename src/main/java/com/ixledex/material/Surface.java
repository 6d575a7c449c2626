package com.ixledex.material;

import com.ixledex.texture.TextureID;

/** A surface drawn only by its shader (made from a material graph), with the maps the shader samples. */
public final class Surface implements ISurface {
	private final MapList maps = new MapList();
	private final TextureID.AlphaMode alphaMode;
	private MaterialShader shader;
	
	public Surface(final TextureID.AlphaMode alphaMode) {
		this.alphaMode = alphaMode;
	}
	
	/** How the shader's output is blended. */
	public final TextureID.AlphaMode getAlphaMode() {
		return this.alphaMode;
	}
	
	@Override
	public final MapList getMapList() {
		return this.maps;
	}
	
	@Override
	public final MaterialShader getShader() {
		return this.shader;
	}
	
	@Override
	public final void setShader(final MaterialShader shader) {
		this.shader = MaterialShader.swap(this.shader, shader);
	}
}
