package com.ixledex.io;

import com.ixledex.io.ITagParser.TagAttributes;
import com.ixledex.io.ITagParser.TagContains;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Drives an {@link ITagParser} over an XML document with the JDK's StAX reader. Tag and attribute
 * names are taken without namespace prefix. No DTD is read, so a DOCTYPE naming an unreachable
 * file is harmless. A child of a tag that has a sub-tag parser goes to that sub-tag parser.
 */
public final class XmlTagParser {
	private XmlTagParser() {
	}

	/** The stream is left open. A malformed document throws IOException, and parseEnd is not called. */
	public static void parse(final ITagParser parser, final InputStream in) throws IOException {
		final XMLInputFactory factory = XMLInputFactory.newFactory();
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		final IdentityHashMap<ITagParser, Class<?>[]> attributeClasses = new IdentityHashMap<>();
		// one entry per open element, null for an unknown one
		final ArrayList<TagAttributes<?, ?>> open = new ArrayList<>();
		final StringBuilder text = new StringBuilder();
		TagAttributes<?, ?> current = null;
		try {
			final XMLStreamReader reader = factory.createXMLStreamReader(in);
			while (reader.hasNext()) {
				switch (reader.next()) {
				case XMLStreamConstants.START_ELEMENT -> {
					flushText(open, text);
					final ITagParser owner = current == null ? parser
							: current.getSubTagParser() != null ? current.getSubTagParser() : current.parser;
					final Enum<?> tag = owner.getTag(reader.getLocalName());
					if (tag == null) {
						open.add(null);
						break;
					}
					final HashMap<String, String> values = new HashMap<>();
					for (int i = 0; i < reader.getAttributeCount(); i++) {
						values.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
					}
					current = new TagAttributes<>(tag, current, owner,
							attributeClasses.computeIfAbsent(owner, ITagParser::getAttributeClasses), values);
					open.add(current);
					owner.parseTag(tag, current);
				}
				case XMLStreamConstants.END_ELEMENT -> {
					flushText(open, text);
					final TagAttributes<?, ?> closed = open.remove(open.size() - 1);
					if (closed != null) {
						if (closed.getSubTagParser() != null) {
							closed.getSubTagParser().parseEnd();
						}
						closed.parser.parseTagEnd(closed.tag, closed);
						current = closed.parent;
					}
				}
				case XMLStreamConstants.CHARACTERS, XMLStreamConstants.CDATA, XMLStreamConstants.SPACE ->
					text.append(reader.getTextCharacters(), reader.getTextStart(), reader.getTextLength());
				default -> {
				}
				}
			}
			reader.close();
		} catch (final XMLStreamException e) {
			throw new IOException(e.getMessage(), e);
		}
		parser.parseEnd();
	}

	/** Hands the text gathered since the last tag event to the innermost open tag if it is known and the text not blank. */
	private static void flushText(final ArrayList<TagAttributes<?, ?>> open, final StringBuilder text) {
		final TagAttributes<?, ?> top = open.isEmpty() ? null : open.get(open.size() - 1);
		final String s = text.toString();
		if (top != null && !s.isBlank()) {
			top.parser.parseTagContains(top.tag, new TagContains(top, s));
		}
		text.setLength(0);
	}
}
