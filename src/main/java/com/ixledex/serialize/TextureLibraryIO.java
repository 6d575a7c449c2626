package com.ixledex.serialize;

import com.ixledex.texture.TextureParam;

/** A library of texture parameters by texture name. */
public final class TextureLibraryIO extends LibraryIO<XmlEntry<String, TextureParam>> {
	public TextureLibraryIO(final String name) {
		super(name);
	}
}
