package com.ixledex.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * Writes a tree of tags: writeTag opens a tag, its attributes follow before any child tag, endTag
 * closes the innermost open tag. Enum tags and attributes are written by their constant names, as
 * {@link ITagParser#getTag} reads them back. A null attribute value writes nothing, so the attribute
 * reads back as absent.
 */
public interface ITagWriter extends Closeable {
	void writeTag(String tag) throws IOException;

	default void writeTag(final Enum<?> tag) throws IOException {
		writeTag(tag.name());
	}

	/** Throws IllegalStateException once the current tag has a child or has ended. */
	void writeTagAttribute(String attribute, String value) throws IOException;

	default void writeTagAttribute(final Enum<?> attribute, final String value) throws IOException {
		writeTagAttribute(attribute.name(), value);
	}

	void endTag() throws IOException;

	/** Flushes and closes the underlying stream. */
	@Override
	void close() throws IOException;
}
