package com.ixledex.model.reader.ase;

import com.ixledex.io.Stream;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.reader.FileTokenizer;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.IOException;
import java.util.HashMap;

import app.render.AseModelReader;

/**
 * Reads an ASCII scene export (ASE): its material list, its geometry objects, each under the mesh
 * its *NODE_PARENT names when that mesh came first, and its shapes as splines given to the
 * settings' extra asset callback.
 */
public final class AseReader implements IModelReader {

	@Override
	public final void read(final Model model, final ModelReaderSettings settings) throws IOException {
		final Stream stream = settings.stream;
		model.name = settings.getId();
		settings.registerPath(model.assets, stream.getLocation());
		final FileTokenizer tokenizer = new FileTokenizer(stream);
		tokenizer.open();
		settings.fireStreamAccess_(stream);
		final AseModelReader reader = new AseModelReader(settings, tokenizer);
		// {main material, sub material or -1} to the index of the material in the model
		final HashMap<Integer[], Integer> materialMap = new HashMap<Integer[], Integer>();
		final HashMap<String, Mesh> meshes = new HashMap<String, Mesh>();
		try {
			if (!tokenizer.hasMoreTokens() || !"*3DSMAX_ASCIIEXPORT".equals(tokenizer.nextString())) {
				throw new IOException("Not an ASE file: " + stream.getName());
			}
			while (tokenizer.hasMoreTokens()) {
				final String token = tokenizer.nextString();
				if ("*MATERIAL_LIST".equals(token)) {
					reader.readMaterials(model, materialMap);
				} else if ("*GEOMOBJECT".equals(token)) {
					final StringBuilder parentName = new StringBuilder();
					final Mesh mesh = reader.readMesh(parentName, materialMap);
					if (mesh == null) {
						continue;
					}
					final Mesh parent = meshes.get(parentName.toString());
					if (parent != null) {
						parent.addChild(mesh);
					} else {
						model.getMeshes().add(mesh);
					}
					meshes.put(mesh.name, mesh);
				} else if ("*SHAPEOBJECT".equals(token) && settings.extraAsset != null) {
					reader.readSplines(settings.extraAsset);
				}
			}
		} finally {
			tokenizer.close();
		}
		settings.postProcess(model);
	}

	@Override
	public final boolean isSupported(final ModelReaderSettings settings) {
		return "ase".equalsIgnoreCase(settings.getFormatExtension());
	}
}
