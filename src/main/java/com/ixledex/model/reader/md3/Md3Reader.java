package com.ixledex.model.reader.md3;

import com.ixledex.io.Stream;
import com.ixledex.model.Model;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * Reads an MD3 model ("IDP3", version 15). A player's lower part ("lower.md3", or "lower_1.md3"
 * for a detail level) gets the upper part and head of its folder as children at the tags
 * "tag_torso" and "tag_head", and the folder's animation.cfg gives the legs and torso animations.
 * Each part takes its textures from "part_default.skin" (lines "mesh,texture") or else from
 * "part.skin" (one texture per mesh, in mesh order), when the file is there.
 */
public final class Md3Reader implements IModelReader {

	@Override
	public final void read(final Model model, final ModelReaderSettings settings) throws IOException {
		final Stream stream = settings.stream;
		model.name = settings.getId();
		settings.registerPath(model.assets, stream.getLocation());
		final app.render.Md3Reader reader = new app.render.Md3Reader(settings);
		final HashMap<Model, app.render.Md3Reader.Md3Tag[][]> tags = new HashMap<Model, app.render.Md3Reader.Md3Tag[][]>();
		final String name = ModelReaderSettings.materialName(stream.getName(), true, true);
		final int suffix = name.toLowerCase().startsWith("lower") ? 5 : name.length();
		final String id = name.substring(suffix);
		loadPart(reader, model, stream, name.substring(0, suffix), id, tags);
		final Stream upperStream = new Stream(stream.getLocation(), "upper" + id + ".md3");
		if (suffix == 5 && upperStream.exists()) {
			final Model upper = loadPart(reader, new Model(model.assets), upperStream, "upper", id, tags);
			reader.attachTag(model, upper, "tag_torso", tags);
			final Stream headStream = new Stream(stream.getLocation(), "head" + id + ".md3");
			if (headStream.exists()) {
				reader.attachTag(upper, loadPart(reader, new Model(model.assets), headStream, "head", id, tags), "tag_head", tags);
			}
			final Stream config = new Stream(stream.getLocation(), "animation.cfg");
			if (config.exists()) {
				try {
					app.render.Md3Reader.readAnimationConfig(new BufferedReader(new InputStreamReader(config.open())), upper, model);
					settings.fireStreamAccess_(config);
				} finally {
					config.close();
				}
			}
		}
		settings.postProcess(model);
	}

	/**
	 * Loads one part and its skin; the texture names of "mesh,texture" lines are matched with the
	 * mesh names without the detail level id.
	 */
	private static Model loadPart(final app.render.Md3Reader reader, final Model part, final Stream stream, final String partName, final String id,
		final HashMap<Model, app.render.Md3Reader.Md3Tag[][]> tags) throws IOException {
		if (part.name == null) {
			part.name = stream.getName();
		}
		reader.loadModel(part, stream, tags);
		final Stream mapping = new Stream(stream.getLocation(), partName + "_default.skin");
		final Stream skin = new Stream(stream.getLocation(), partName + id + ".skin");
		if (mapping.exists()) {
			reader.loadShaderMapping(part, mapping.getPath(), id);
		} else if (skin.exists()) {
			reader.loadSkinFile(part, skin.getPath());
		}
		return part;
	}

	@Override
	public final boolean isSupported(final ModelReaderSettings settings) {
		return "md3".equalsIgnoreCase(settings.getFormatExtension());
	}
}
