/*
 * Opens the stream, checks the FORM header for LWO2, and lets LwoLoader parse the chunks into an
 * LwoSceneBuilder. Only after the file is closed does the builder fill the model, given the parsed
 * scene or null, and postProcess then finishes the model.
 */
package com.ixledex.model.reader.lwo;

import com.ixledex.io.Stream;
import com.ixledex.model.Model;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.IOException;

import app.render.LwoLoader;
import app.render.LwoSceneBuilder;
import app.render.LwsSceneReader;

/**
 * Reads a LightWave LWO2 object. A LightWave scene (.lws) given as the animation stream animates
 * its bones when the settings ask for animation.
 */
public final class LwoReader implements IModelReader {
	
	@Override
	public final void read(final Model model, final ModelReaderSettings settings) throws IOException {
		final Stream stream = settings.stream;
		model.name = settings.getId();
		settings.registerPath(model.assets, stream.getLocation());
		final app.render.LwoReader reader = new app.render.LwoReader(stream);
		final LwoSceneBuilder builder;
		try {
			reader.input.open();
			// Listeners hear of the file only once it has opened.
			settings.fireStreamAccess_(stream);
			final app.render.LwoReader.Chunk form = reader.readFormHeader();
			// A file with another chunk id or form type throws here; the finally block still
			// closes the reader.
			if (!"FORM".equals(form.chunkId) || !"LWO2".equals(reader.readChunkId(form))) {
				throw new IOException("Not an LWO2 file: " + stream.getName());
			}
			final LwoLoader loader = new LwoLoader();
			loader.fileName = stream.getName();
			loader.reader = reader;
			builder = loader.parse(form);
		} finally {
			reader.close();
		}
		// With animated false or no animation stream, the builder gets a null scene and no bones
		// are animated.
		final Stream scene = settings.animated ? settings.animationStream : null;
		builder.read(scene == null ? null : new LwsSceneReader().readScene(scene, settings), model, settings);
		settings.postProcess(model);
	}
	
	@Override
	public final boolean isSupported(final ModelReaderSettings settings) {
		return "lwo".equalsIgnoreCase(settings.getFormatExtension());
	}
}
