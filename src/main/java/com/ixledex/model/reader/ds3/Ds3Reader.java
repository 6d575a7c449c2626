/*
 * Loads a 3DS model by reading its binary chunk tree through ChunkReader and Model3dsReader. The
 * first chunk's tag is checked against a fixed value, and the following chunks are parsed into the
 * destination model. The chunk stream is closed on success and on failure. Animated loads can then
 * be rotated before post-processing.
 */
package com.ixledex.model.reader.ds3;

import com.ixledex.io.Stream;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.IOException;

import app.render.ChunkReader;
import app.render.Model3dsReader;

public final class Ds3Reader implements IModelReader {

	@Override
	public final void read(Model dest, ModelReaderSettings settings) throws IOException {
		Stream stream = settings.stream;
		dest.name = settings.getId();
		settings.registerPath(dest.assets, stream.getLocation());
		ChunkReader chunkReader = new ChunkReader(stream);
		chunkReader.input.open();
		settings.fireStreamAccess_(stream);
		Model3dsReader reader = new Model3dsReader(settings);
		try {
			reader.chunkStream = chunkReader;
			ChunkReader.Chunk header = chunkReader.readChunk();
			// The file must start with the main chunk
			if (header.tag != 19789) {
				// The message includes the tag actually found, in hexadecimal.
				throw new IOException("Wrong header:0x" + Integer.toHexString(header.tag));
			}
			reader.readChunks(dest, header);
			reader.chunkStream = null;
		} finally {
			chunkReader.close();
		}
		// Both the animated flag and the swap-position option must be set for the rotation to
		// happen.
		if (settings.animated && settings.options.isReader3dsSwapPosition()) {
			Transform trs = new Transform();
			// A rotation of minus pi/2 about the X axis, applied to the whole model.
			trs.setRotation(new Quat().setAxisAngle(Vec3.AXIS_X, -1.5707964F));
			dest.transform(trs);
		}
		settings.postProcess(dest);
	}

	@Override
	public final boolean isSupported(ModelReaderSettings settings) {
		return "3ds".equalsIgnoreCase(settings.getFormatExtension());
	}
}
