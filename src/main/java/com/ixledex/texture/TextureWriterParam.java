package com.ixledex.texture;

import com.ixledex.io.Stream;

/**
 * Where and how TextureIO.writeTexture writes a texture.
 */
public class TextureWriterParam {
	public final Stream stream;
	/**
	 * DDS block format; null lets Dds choose.
	 */
	public Dds.DdsFormat ddsFormat;
	public Dds.DdsSwizzling ddsSwizzling = Dds.DdsSwizzling.NoSwizzling;
	/**
	 * Compress with the writer's default: a block format chosen by Dds, RLE for PSD.
	 */
	public boolean useDefaultCompression;
	/**
	 * With default compression, choose ETC1 (OpenGL ES) rather than the DXT/ATI formats.
	 */
	public boolean openGLEsCompression;
	public boolean useLzmaCompression;
	public byte[] encryptionKey;

	public TextureWriterParam(final Stream stream) {
		this.stream = stream;
	}
}
