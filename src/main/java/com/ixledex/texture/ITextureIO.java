package com.ixledex.texture;

import com.ixledex.io.Stream;

import java.io.IOException;

/**
 * Reader and writer of one family of image files, registered in TextureIO.
 */
public interface ITextureIO {
	boolean isReadSupported(Stream stream);

	boolean isWriteSupported(Stream stream);

	ITexture readTexture(Stream stream) throws IOException;

	void writeTexture(TextureWriterParam param, ITexture texture) throws IOException;

	/**
	 * File extensions handled for reading (read true) or writing, without the dot.
	 */
	String[] getExtensions(boolean read);
}
