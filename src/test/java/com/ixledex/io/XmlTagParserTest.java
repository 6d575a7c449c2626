package com.ixledex.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeMap;

import org.junit.Test;

public final class XmlTagParserTest {
	enum Tag { lib, item, value, vec, sub }
	enum Attr { name }
	enum SubTag { x }
	enum SubAttr { k }

	/** Logs every call into a shared log; a sub tag gets a Recorder of SubTag and SubAttr as sub-tag parser. */
	static final class Recorder implements ITagParser {
		final StringBuilder log;
		final Class<? extends Enum<?>> tags;
		final Enum<?> attrib;
		Recorder sub;
		TagAttributes<?, Enum<?>> lastAttributes;

		Recorder(final StringBuilder log, final Class<? extends Enum<?>> tags, final Enum<?> attrib) {
			this.log = log;
			this.tags = tags;
			this.attrib = attrib;
		}

		@Override
		public Class<?>[] getAttributeClasses() {
			return new Class<?>[] { this.attrib.getDeclaringClass() };
		}

		@Override
		public Enum<?> getTag(final String name) {
			for (final Enum<?> e : this.tags.getEnumConstants()) {
				if (e.name().equals(name)) return e;
			}
			return null;
		}

		@Override
		@SuppressWarnings("unchecked")
		public void parseTag(final Enum<?> tag, final TagAttributes attributes) {
			this.log.append('+').append(tag).append(' ').append(this.attrib).append('=')
					.append(attributes.getAttribValue(this.attrib)).append(" in ").append(attributes.getTagAt(1)).append('\n');
			this.lastAttributes = attributes;
			if (tag == Tag.sub) {
				this.sub = new Recorder(this.log, SubTag.class, SubAttr.k);
				attributes.setSubTagParser(this.sub);
			}
		}

		@Override
		public void parseTagContains(final Enum<?> tag, final TagContains contains) {
			this.log.append('=').append(tag).append(" '").append(contains.decodeString()).append("' ")
					.append(tag == Tag.value ? contains.decodeFloat() : Arrays.toString(contains.decodeFloatArray(3))).append('\n');
		}

		@Override
		public void parseTagEnd(final Enum<?> tag, final TagAttributes attributes) {
			this.log.append('-').append(tag).append(attributes.getSubTagParser() == null ? "" : attributes.getSubTagParser() == this.sub ? " with sub" : " other").append('\n');
		}

		@Override
		public void parseEnd() {
			this.log.append("end ").append(this.tags.getSimpleName()).append('\n');
		}
	}

	private static Recorder parse(final String xml) throws IOException {
		final Recorder r = new Recorder(new StringBuilder(), Tag.class, Attr.name);
		XmlTagParser.parse(r, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		return r;
	}

	@Test
	public void drivesTagsTextUnknownTagsAndSubTagParsers() throws IOException {
		final Recorder r = parse("<?xml version=\"1.0\"?>\n<!DOCTYPE lib SYSTEM \"missing.dtd\">\n"
				+ "<lib xmlns=\"urn:t\" name=\"L\">\n"
				+ "  <item name=\"a\"><value> 1.5 </value><vec>1 2\n3 4</vec><vec>1 2</vec></item>\n"
				+ "  <skip>dropped<item name=\"b\"/><vec>1 x 3</vec></skip>\n"
				+ "  <sub><x k=\"v\" name=\"n\">t&amp;<![CDATA[<c>]]></x><value/></sub>\n"
				+ "</lib>");
		assertEquals("+lib name=L in null\n"
				+ "+item name=a in lib\n+value name=null in item\n=value '1.5' 1.5\n-value\n"
				+ "+vec name=null in item\n=vec '1 2\n3 4' [1.0, 2.0, 3.0]\n-vec\n"
				+ "+vec name=null in item\n=vec '1 2' null\n-vec\n-item\n"
				+ "+item name=b in lib\n-item\n+vec name=null in lib\n=vec '1 x 3' null\n-vec\n"
				+ "+sub name=null in lib\n+x k=v in sub\n=x 't&<c>' null\n-x\nend SubTag\n-sub with sub\n"
				+ "-lib\nend Tag\n", r.log.toString());
		// the sub parser knows only SubAttr, and the unknown value tag inside sub reached no one
		assertNull(r.sub.lastAttributes.getAttribValue(Attr.name));
		final HashMap<String, String> all = new HashMap<>();
		r.sub.lastAttributes.getAttributes(all);
		assertEquals("{k=v, name=n}", new TreeMap<>(all).toString());
		assertSame(SubTag.x, r.sub.lastAttributes.getTagAt(0));
		assertSame(Tag.lib, r.sub.lastAttributes.getTagAt(2));
	}

	@Test
	public void malformedXmlThrowsIOException() {
		assertThrows(IOException.class, () -> parse("<lib><item></lib>"));
	}

	private static String write(final ITagWriter w, final ByteArrayOutputStream bytes) throws IOException {
		w.writeTag(Tag.lib);
		w.writeTagAttribute(Attr.name, "a<&\"\n");
		w.writeTag("item");
		w.writeTagAttribute("name", "b");
		w.writeTagAttribute("gone", null);
		w.writeTag(Tag.value);
		w.endTag();
		assertThrows(IllegalStateException.class, () -> w.writeTagAttribute(Attr.name, "late"));
		w.endTag();
		w.endTag();
		w.close();
		return bytes.toString(StandardCharsets.UTF_8);
	}

	@Test
	public void xmlWriterOutputReadsBack() throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final String xml = write(new XmlWriter(bytes), bytes);
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<lib name=\"a&lt;&amp;&quot;&#10;\">\n"
				+ "\t<item name=\"b\">\n\t\t<value/>\n\t</item>\n</lib>\n", xml);
		final Recorder r = parse(xml);
		assertEquals("+lib name=a<&\"\n in null\n+item name=b in lib\n+value name=null in item\n-value\n-item\n-lib\nend Tag\n",
				r.log.toString());
	}

	@Test
	public void jsonWriterWritesJsonMl() throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		assertEquals("[\"lib\",{\"name\":\"a<&\\\"\\u000a\"},\n\t[\"item\",{\"name\":\"b\"},\n\t\t[\"value\"]]]\n",
				write(new JsonWriter(bytes), bytes));
	}
}
