package com.ixledex.model.asset;

import com.ixledex.material.IMaterial;
import com.ixledex.material.MaterialShader;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The materials and generated shaders shared by the models of one AssetManager, each by name.
 * Geometries refer to a shared material through an AssetKey; the shader generator keys its shaders
 * by their feature set, which is the shader name.
 */
public final class MaterialLibrary {
	private final ConcurrentHashMap<String, IMaterial> materials = new ConcurrentHashMap<String, IMaterial>();
	private final ConcurrentHashMap<String, MaterialShader> shaders = new ConcurrentHashMap<String, MaterialShader>();

	/**
	 * The shared material of that name, null when there is none.
	 */
	public final IMaterial get(final String name) {
		return this.materials.get(name);
	}

	/**
	 * Shares the material under its name, replacing one of the same name.
	 */
	public final void use(final IMaterial material) {
		this.materials.put(material.getName(), material);
	}

	/**
	 * Shares the shader under its name and takes a reference on it for the caller.
	 */
	public final void use(final MaterialShader shader) {
		shader.use();
		this.shaders.put(shader.getName(), shader);
	}

	/**
	 * The shared shader of that name with a reference taken for the caller, or null.
	 */
	public final MaterialShader useShader(final String name) {
		final MaterialShader shader = this.shaders.get(name);
		if(shader != null) {
			shader.use();
		}
		return shader;
	}
}
