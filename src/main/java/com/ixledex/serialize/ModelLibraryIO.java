package com.ixledex.serialize;

import com.ixledex.model.reader.ModelReaderSettings;

/** A library of model reader settings, each named by its id. */
public final class ModelLibraryIO extends LibraryIO<ModelReaderSettings> {
	public ModelLibraryIO(final String name) {
		super(name);
	}
}
