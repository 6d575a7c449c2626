package com.ixledex.model.reader.bonzai;

import com.ixledex.io.Stream;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.ITextureIO;
import com.ixledex.texture.TextureWriterParam;

import java.io.IOException;

/**
 * The engine's own protected "tex" textures. Their content is not defined here, so each is refused
 * when read; claiming the extension keeps other readers from misreading such files.
 */
public final class TexReader implements ITextureIO {
	@Override
	public final boolean isReadSupported(final Stream stream) {
		return "tex".equalsIgnoreCase(stream.getExtension());
	}

	@Override
	public final boolean isWriteSupported(final Stream stream) {
		return false;
	}

	@Override
	public final ITexture readTexture(final Stream stream) throws IOException {
		throw new IOException("Protected texture format, not readable: " + stream.getPath());
	}

	@Override
	public final void writeTexture(final TextureWriterParam param, final ITexture texture) throws IOException {
		throw new IOException("TexReader does not write: " + param.stream.getPath());
	}

	@Override
	public final String[] getExtensions(final boolean read) {
		return read ? new String[]{"tex"} : new String[0];
	}
}
