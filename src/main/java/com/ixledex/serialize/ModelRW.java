package com.ixledex.serialize;

import com.ixledex.io.ITagWriter;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.IOException;

/**
 * Writes the reader settings of a model library entry as field tags, and reads them back as the
 * sub-parser of the entry's tag. Stream listeners and the extra asset belong to a read, not to the
 * library, and are not written.
 */
public final class ModelRW extends FieldRW {
	private final ModelReaderSettings settings = new ModelReaderSettings();

	public ModelRW() {
		super(null, "streamListeners", "extraAsset");
	}

	/** Leaves out the values a new ModelReaderSettings has, unless writeDefaults. */
	public static void writeModel(final ITagWriter out, final ModelReaderSettings settings, final boolean writeDefaults)
			throws IOException {
		new ModelRW().writeFields(out, settings, writeDefaults, null);
	}

	@Override
	Object root() {
		return this.settings;
	}

	/** The settings read; their id is the entry's name, set by the library parser. */
	public ModelReaderSettings get() {
		return this.settings;
	}
}
