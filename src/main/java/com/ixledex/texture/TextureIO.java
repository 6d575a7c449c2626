package com.ixledex.texture;

import app.render.ImageIoTextureIO;
import app.render.PsdTextureIO;

import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;

import java.io.IOException;
import java.util.LinkedHashMap;

/**
 * Registry of the texture readers and writers. Dds, ImageIoTextureIO and PsdTextureIO are
 * registered from the start; a stream goes to the registered IOs in registration order, and the
 * first that claims it (by its file extension) and reads it wins.
 */
public final class TextureIO {
	private static final TextureIO instance = new TextureIO();

	/**
	 * Decode JPEG files through the AWT toolkit, which also reads CMYK JPEGs, before ImageIO.
	 */
	public static volatile boolean JPG_CMYK_SUPPORT = false;

	private final LinkedHashMap<Class<? extends ITextureIO>, ITextureIO> ios = new LinkedHashMap<>();

	private TextureIO() {
		this.register(Dds.class);
		this.register(ImageIoTextureIO.class);
		this.register(PsdTextureIO.class);
	}

	public static TextureIO get() {
		return instance;
	}

	/**
	 * Creates one instance of the class with its no-argument constructor. Returns false when the
	 * class is already registered.
	 *
	 * @throws IllegalArgumentException if the class cannot be instantiated
	 */
	public synchronized boolean register(final Class<? extends ITextureIO> ioClass) {
		if ( this.ios.containsKey(ioClass) )
			return false;
		try {
			this.ios.put(ioClass, ioClass.getDeclaredConstructor().newInstance());
		} catch (final ReflectiveOperationException exc) {
			throw new IllegalArgumentException("Cannot create texture IO " + ioClass.getName(), exc);
		}
		return true;
	}

	/**
	 * Returns false when the class was not registered.
	 */
	public synchronized boolean unregister(final Class<? extends ITextureIO> ioClass) {
		return this.ios.remove(ioClass) != null;
	}

	private synchronized ITextureIO[] snapshot() {
		return this.ios.values().toArray(new ITextureIO[0]);
	}

	public boolean isReadSupported(final Stream stream) {
		for ( final ITextureIO io : this.snapshot() ) {
			if ( io.isReadSupported(stream) )
				return true;
		}
		return false;
	}

	/**
	 * Returns null when no IO claims the stream or none can read it; read failures are logged and
	 * the next IO claiming the stream is tried.
	 */
	public ITexture readTexture(final Stream stream) {
		for ( final ITextureIO io : this.snapshot() ) {
			if ( !io.isReadSupported(stream) )
				continue;
			try {
				final ITexture texture = io.readTexture(stream);
				if ( texture != null )
					return texture;
			} catch (final IOException | RuntimeException exc) {
				Log.printStack(exc, "while reading texture " + stream.getPath());
			}
		}
		return null;
	}

	/**
	 * Writes with the first IO that claims param.stream.
	 *
	 * @throws IOException when no IO can write the stream, or the writer fails
	 */
	public void writeTexture(final TextureWriterParam param, final ITexture texture) throws IOException {
		for ( final ITextureIO io : this.snapshot() ) {
			if ( io.isWriteSupported(param.stream) ) {
				io.writeTexture(param, texture);
				return;
			}
		}
		throw new IOException("No texture writer for " + param.stream.getPath());
	}
}
