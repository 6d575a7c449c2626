/*
 * Reads an X3D document by streaming it through X3dParser with XmlTagParser, then builds meshes
 * from the parsed root groups. Shapes found outside any group are wrapped in an extra root group
 * first, and the resulting meshes are simplified before the settings' post-processing.
 */
package com.ixledex.model.reader.x3d;

import com.ixledex.io.Stream;
import com.ixledex.io.XmlTagParser;
import com.ixledex.model.Model;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.IOException;
import java.io.InputStream;

import app.render.X3dParser;
import app.render.X3dTypes;

public final class X3dReader implements IModelReader {
	@Override
	public final void read (Model model, ModelReaderSettings settings) throws IOException {
		Stream stream = settings.stream;
		model.name = settings.getId();
		settings.registerPath(model.assets, stream.getLocation());

		X3dParser parser = new X3dParser(settings, model.assets);
		InputStream input = stream.open();
		settings.fireStreamAccess_(stream);

		// The stream is closed even when parsing throws, and then nothing is built.
		try {
			XmlTagParser.parse(parser, input);
		} finally {
			stream.close();
		}

		// Shapes outside of any group are collected into an extra root group
		if (!parser.shapes.isEmpty()) {
			final X3dTypes.GroupNode group = new X3dTypes.GroupNode();
			group.shapes.set(parser.shapes);
			parser.shapes.clear();
			parser.rootGroups.add(group);
		}

		// Groups are built in list order, so the extra group of loose shapes comes last.
		for (X3dTypes.GroupNode group : parser.rootGroups) {
			parser.buildMesh(model, model.getMeshes(), group);
		}

		parser.simplifyMeshes(model.getMeshes());

		settings.postProcess(model);
	}

	@Override
	public final boolean isSupported (ModelReaderSettings parameters) {
		// Matches the extension case-insensitively.
		return "x3d".equalsIgnoreCase(parameters.getFormatExtension());
	}
}
