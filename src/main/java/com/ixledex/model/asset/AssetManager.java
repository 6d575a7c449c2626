package com.ixledex.model.asset;

import app.render.AsyncTextureAsset;

import com.ixledex.IxleDex;
import com.ixledex.io.Finder;
import com.ixledex.material.MaterialStandard;
import com.ixledex.model.Model;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureList;
import com.ixledex.texture.TextureLoader;
import com.ixledex.texture.TextureParam;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The assets that models and the UI share: textures, the material library and the folders textures
 * are looked up in.
 */
public class AssetManager {
	/**
	 * Given to ParserUtils.setContext while a texture of this manager is read.
	 */
	public Object context;
	public TextureList textures = new TextureList(new TextureLoader());
	public MaterialLibrary materials = new MaterialLibrary();

	private final Finder textureFinder = new Finder();
	private final ConcurrentHashMap<String, AsyncTextureAsset> textureReads = new ConcurrentHashMap<String, AsyncTextureAsset>();

	/**
	 * Readers add the folder of each model file they open, so that texture names relative to the
	 * model are found.
	 */
	public final Finder getTextureFinder() {
		return this.textureFinder;
	}

	/**
	 * Reads the image of the texture on the engine worker, or on this thread when there is none;
	 * TextureList.load uploads it later. Renderers call this on each frame until the texture shows,
	 * so a texture that is being read, waits for upload or is loaded is not read again.
	 */
	public final void readTextureAsync(final Texture texture, final TextureParam param) {
		if(this.textures.isPendingLoading(texture) || texture.get() != null) {
			return;
		}
		final AsyncTextureAsset running = this.textureReads.get(texture.name);
		if(running != null && running.isLoading()) {
			return;
		}
		final AsyncTextureAsset read = new AsyncTextureAsset(this, texture, param);
		this.textureReads.put(texture.name, read);
		read.load(IxleDex.get().getWorker());
	}

	/**
	 * Called when shaders or maps of materials changed; a model using the material (any material
	 * when it is null) drops what its geometries cached of their materials.
	 */
	public void onMaterialChanged(final Model model, final MaterialStandard material) {
		if(material == null || model.indexOfMaterial(material) >= 0) {
			model.onMaterialChanged();
		}
	}
}
