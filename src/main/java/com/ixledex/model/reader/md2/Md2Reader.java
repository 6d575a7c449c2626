package com.ixledex.model.reader.md2;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.Stream;
import com.ixledex.model.Model;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.IOException;
import java.nio.ByteOrder;

import app.render.Md3Data;

/**
 * Reads an MD2 model ("IDP2", version 8) into {@link Md3Data}, which holds MD2 data, and builds one
 * mesh whose frames become morphs and named animations.
 */
public final class Md2Reader implements IModelReader {

	@Override
	public final void read(final Model model, final ModelReaderSettings settings) throws IOException {
		final Stream stream = settings.stream;
		model.name = settings.getId();
		settings.registerPath(model.assets, stream.getLocation());
		final ByteInputStream in = new ByteInputStream(stream, ByteOrder.LITTLE_ENDIAN);
		in.open();
		settings.fireStreamAccess_(stream);
		final Md3Data data = new Md3Data();
		try {
			if (!"IDP2".equals(in.readStringNullTerminatedFixedLength(4))) {
				throw new IOException("Not an MD2 file: " + stream.getName());
			}
			in.seek(0);
			final Md3Data.Md3Header header = data.header = new Md3Data.Md3Header(in);
			if (header.version != 8) {
				throw new IOException("Unsupported MD2 version: " + header.version);
			}
			// Md3Header names the MD2 header fields after MD3 ones, in file order: triangleOffset
			// holds the vertex count, texCoordOffset the triangle count, and vertexOffset, tagOffset,
			// tagCount and surfaceOffset the offsets of skins, texture coordinates, triangles and frames.
			in.seek(header.vertexOffset);
			data.textureNames = new String[header.materialCount];
			for (int i = 0; i < data.textureNames.length; i++) {
				data.textureNames[i] = in.readStringNullTerminatedFixedLength(64);
			}
			in.seek(header.tagOffset);
			data.texCoords = new Md3Data.Md3TexCoords(in, header);
			in.seek(header.tagCount);
			data.faces = new Md3Data.Md3Faces(in, header.texCoordOffset);
			in.seek(header.surfaceOffset);
			data.frames = new Md3Data.Md3Frame[header.frameCount];
			for (int i = 0; i < data.frames.length; i++) {
				data.frames[i] = new Md3Data.Md3Frame(in, header.triangleOffset);
			}
		} finally {
			in.close();
		}
		data.buildModel(model, settings);
		settings.postProcess(model);
	}

	@Override
	public final boolean isSupported(final ModelReaderSettings settings) {
		return "md2".equalsIgnoreCase(settings.getFormatExtension());
	}
}
