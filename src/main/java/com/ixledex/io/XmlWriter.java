package com.ixledex.io;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** Writes tags as a UTF-8 XML document, one tag a line, indented by tabs. */
public final class XmlWriter implements ITagWriter {
	private final Writer out;
	private final ArrayList<String> open = new ArrayList<>();
	/** the start tag of the innermost open tag is not closed yet, so it still takes attributes */
	private boolean inStartTag;

	public XmlWriter(final OutputStream out) throws IOException {
		this.out = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
		this.out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
	}

	@Override
	public void writeTag(final String tag) throws IOException {
		if (this.inStartTag) {
			this.out.write(">\n");
		}
		this.out.write("\t".repeat(this.open.size()) + '<' + tag);
		this.open.add(tag);
		this.inStartTag = true;
	}

	@Override
	public void writeTagAttribute(final String attribute, final String value) throws IOException {
		if (!this.inStartTag) {
			throw new IllegalStateException("attribute " + attribute + " after the start tag");
		}
		if (value != null) {
			this.out.write(' ' + attribute + "=\"" + escape(value) + '"');
		}
	}

	@Override
	public void endTag() throws IOException {
		final String tag = this.open.remove(this.open.size() - 1);
		if (this.inStartTag) {
			this.out.write("/>\n");
			this.inStartTag = false;
		} else {
			this.out.write("\t".repeat(this.open.size()) + "</" + tag + ">\n");
		}
	}

	@Override
	public void close() throws IOException {
		this.out.close();
	}

	/** Escapes markup characters, and line breaks and tabs, which XML readers would turn into spaces. */
	private static String escape(final String value) {
		final StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			final char c = value.charAt(i);
			switch (c) {
			case '&' -> sb.append("&amp;");
			case '<' -> sb.append("&lt;");
			case '>' -> sb.append("&gt;");
			case '"' -> sb.append("&quot;");
			case '\n', '\r', '\t' -> sb.append("&#").append((int) c).append(';');
			default -> sb.append(c);
			}
		}
		return sb.toString();
	}
}
