package com.ixledex.serialize;

import app.render.UiXmlParser;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.XmlTagParser;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.ui.Theme;

import java.io.IOException;

/** Reads theme documents: their fonts, sprites and styles join a theme. */
public final class ThemeIO {
	private ThemeIO() {
	}

	/**
	 * Adds the fonts, sprites and styles of the theme xml to theme; sprite images are textures of
	 * assets. A malformed document, or one that the theme cannot take (a field outside a style, a
	 * font class that cannot be built), throws IOException naming the stream.
	 */
	public static void read(final Stream stream, final AssetManager assets, final Theme theme) throws IOException {
		try {
			XmlTagParser.parse(new UiXmlParser(assets, theme), stream.open());
		} catch (final IOException | RuntimeException e) {
			throw ParserUtils.toIOException(stream.getPath() + ": " + e.getMessage(), e);
		} finally {
			stream.close();
		}
	}
}
