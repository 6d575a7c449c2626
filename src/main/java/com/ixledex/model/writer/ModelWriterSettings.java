package com.ixledex.model.writer;

import com.ixledex.io.Stream;
import com.ixledex.model.reader.ModelReaderSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Where and how a model is written, and what was written: texturesOut gathers the texture files
 * written next to the model, from the writer's worker threads.
 */
public class ModelWriterSettings {
	public Stream stream;
	/**
	 * Options of TextureWriter, separated by spaces: "-format=dds -maxSize=512x512 ...".
	 */
	public String textureWriterOptions;
	/**
	 * Used with the "tex" texture format only: LZMA compression and the key, a byte[] or null.
	 */
	public boolean lzmaCompression;
	public Object key;
	public final List<Stream> texturesOut = Collections.synchronizedList(new ArrayList<Stream>());
	public final List<ModelReaderSettings.StreamListener> streamListeners = new CopyOnWriteArrayList<ModelReaderSettings.StreamListener>();

	/**
	 * Tells the listeners of a file opened for writing.
	 */
	public final void fireStreamAccess_(final Stream stream) {
		for(final ModelReaderSettings.StreamListener listener: this.streamListeners) {
			listener.onStreamAccess(stream);
		}
	}
}
