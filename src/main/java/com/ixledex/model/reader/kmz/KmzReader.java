package com.ixledex.model.reader.kmz;

import com.ixledex.IxleDex;
import com.ixledex.io.Stream;
import com.ixledex.io.XmlTagParser;
import com.ixledex.model.Model;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.render.KmlParser;

/**
 * Reads a KMZ archive: the href of the Model link in its KML document names the model file inside
 * the archive, relative to the document, which IxleDex reads with these settings into a child of
 * the model.
 */
public final class KmzReader implements IModelReader {

	@Override
	public final void read(final Model model, final ModelReaderSettings settings) throws IOException {
		final Stream stream = settings.stream;
		model.name = settings.getId();
		settings.registerPath(model.assets, stream.getLocation());
		final HashMap<String, byte[]> entries = new HashMap<String, byte[]>();
		String document = null;
		try {
			final ZipInputStream zip = new ZipInputStream(stream.open());
			settings.fireStreamAccess_(stream);
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
				entries.put(entry.getName(), zip.readAllBytes());
				if (document == null && entry.getName().toLowerCase().endsWith(".kml")) {
					document = entry.getName();
				}
			}
		} finally {
			stream.close();
		}
		if (document == null) {
			throw new IOException("No KML document in " + stream.getName());
		}
		final KmlParser parser = new KmlParser();
		XmlTagParser.parse(parser, new ByteArrayInputStream(entries.get(document)));
		if (parser.linkHref == null) {
			throw new IOException("No model link in " + document);
		}
		final String path = new Stream(new Stream(document).getLocation(), parser.linkHref.trim()).flattenRelativePath('/').getPath();
		final byte[] content = entries.get(path);
		if (content == null) {
			throw new IOException("Model not in " + stream.getName() + ": " + path);
		}
		final ModelReaderSettings inner = new ModelReaderSettings();
		// named inside the archive's path, so no folder outside the archive is searched for its files
		inner.stream = new Stream(new ByteArrayInputStream(content), stream.getPath() + "/" + path);
		inner.lighting = settings.lighting;
		inner.lightingSmoothAngle = settings.lightingSmoothAngle;
		inner.animated = settings.animated;
		inner.extraAsset = settings.extraAsset;
		inner.options = settings.options;
		inner.prependTexturePath = settings.prependTexturePath;
		inner.setStreamListeners(settings);
		model.addChild(IxleDex.get().read(model.assets, inner));
		settings.postProcess(model);
	}

	@Override
	public final boolean isSupported(final ModelReaderSettings settings) {
		return "kmz".equalsIgnoreCase(settings.getFormatExtension());
	}
}
