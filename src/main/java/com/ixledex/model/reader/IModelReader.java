package com.ixledex.model.reader;

import com.ixledex.model.Model;

import java.io.IOException;

/**
 * A model file format. IxleDex creates a reader for each read through its public no-argument
 * constructor and uses the first registered one that supports the settings.
 */
public interface IModelReader {
	/**
	 * Fills the model from settings.stream.
	 */
	void read(Model model, ModelReaderSettings settings) throws IOException;

	boolean isSupported(ModelReaderSettings settings);
}
