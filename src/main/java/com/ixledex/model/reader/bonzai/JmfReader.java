package com.ixledex.model.reader.bonzai;

import com.ixledex.model.Model;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.IOException;

/**
 * The engine's own protected "jmf" models. Their content is not defined here, so each is refused;
 * claiming the extension makes IxleDex.read fail with a clear message rather than no reader.
 */
public final class JmfReader implements IModelReader {
	@Override
	public final void read(final Model model, final ModelReaderSettings settings) throws IOException {
		throw new IOException("Protected model format, not readable: " + settings.stream.getPath());
	}

	@Override
	public final boolean isSupported(final ModelReaderSettings settings) {
		return "jmf".equalsIgnoreCase(settings.getFormatExtension());
	}
}
