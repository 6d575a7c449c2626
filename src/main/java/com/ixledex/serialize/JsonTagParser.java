package com.ixledex.serialize;

import com.ixledex.io.ITagParser;
import com.ixledex.io.ITagWriter;
import com.ixledex.io.JsonWriter;
import com.ixledex.io.XmlTagParser;
import com.ixledex.io.XmlWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Drives an {@link ITagParser} over a tag document in the JSON layout of {@link JsonWriter}: the
 * tags are replayed as XML to {@link XmlTagParser}, so the parser gets the same calls as for the
 * XML document. A malformed document throws IOException.
 */
public final class JsonTagParser {
	private JsonTagParser() {
	}

	/** The stream is left open. */
	public static void parse(final ITagParser parser, final InputStream in) throws IOException {
		final ByteArrayOutputStream xml = new ByteArrayOutputStream();
		try (ITagWriter out = new XmlWriter(xml)) {
			writeTag(out, new UiIO.Json(new String(in.readAllBytes(), StandardCharsets.UTF_8)).document());
		}
		XmlTagParser.parse(parser, new ByteArrayInputStream(xml.toByteArray()));
	}

	/** A tag is [name, {attributes}?, child tags...]. */
	private static void writeTag(final ITagWriter out, final Object tag) throws IOException {
		if (!(tag instanceof List<?> items) || items.isEmpty() || !(items.get(0) instanceof String name)) {
			throw new IOException("a tag [name, ...] expected, not " + tag);
		}
		out.writeTag(name);
		for (int i = 1; i < items.size(); i++) {
			if (i == 1 && items.get(i) instanceof Map<?, ?> attributes) {
				for (final Map.Entry<?, ?> a : attributes.entrySet()) {
					out.writeTagAttribute((String) a.getKey(), a.getValue() == null ? null : a.getValue().toString());
				}
			} else {
				writeTag(out, items.get(i));
			}
		}
		out.endTag();
	}
}
