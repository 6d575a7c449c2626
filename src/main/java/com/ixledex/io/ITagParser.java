package com.ixledex.io;

import java.util.Map;
import java.util.StringTokenizer;

/**
 * Receives the tags of a document from a driver such as {@link XmlTagParser}. Tag names are turned
 * into this parser's enum by {@link #getTag}; a null answer makes the tag transparent: it gets no
 * calls and no place in the tag stack, but its children are still read. Each known tag gets
 * parseTag, then parseTagContains for every non-blank text run directly inside it, then
 * parseTagEnd with the same attributes; parseEnd follows the end of the document.
 */
public interface ITagParser {
	/** The enum classes whose constants name the attributes {@link TagAttributes#getAttribValue} answers. */
	Class<?>[] getAttributeClasses();

	Enum<?> getTag(String name);

	void parseTag(Enum<?> tag, TagAttributes attributes);

	void parseTagContains(Enum<?> tag, TagContains contains);

	void parseTagEnd(Enum<?> tag, TagAttributes attributes);

	void parseEnd();

	/**
	 * The attributes of one known tag and its place in the tag stack. T is the tag enum, A the
	 * attribute enum.
	 */
	final class TagAttributes<T extends Enum<?>, A extends Enum<?>> {
		final Enum<?> tag;
		final TagAttributes<?, ?> parent;
		/** the parser that receives this tag */
		final ITagParser parser;
		private final Class<?>[] attributeClasses;
		private final Map<String, String> values;
		private ITagParser subTagParser;

		TagAttributes(final Enum<?> tag, final TagAttributes<?, ?> parent, final ITagParser parser,
				final Class<?>[] attributeClasses, final Map<String, String> values) {
			this.tag = tag;
			this.parent = parent;
			this.parser = parser;
			this.attributeClasses = attributeClasses;
			this.values = values;
		}

		/**
		 * The value of the attribute named like the constant, or null when the tag lacks it or the
		 * constant's enum is not one of the receiving parser's attribute classes.
		 */
		public String getAttribValue(final A attrib) {
			for (final Class<?> c : this.attributeClasses) {
				if (c == attrib.getDeclaringClass()) {
					return this.values.get(attrib.name());
				}
			}
			return null;
		}

		/** Copies every attribute of the tag, known or not, into map by name. */
		public void getAttributes(final Map<String, String> map) {
			map.putAll(this.values);
		}

		/** The tag at a depth of the stack: 0 is this tag, 1 its parent, and so on; null above the root. */
		@SuppressWarnings("unchecked")
		public T getTagAt(final int depth) {
			TagAttributes<?, ?> a = this;
			for (int i = 0; i < depth && a != null; i++) {
				a = a.parent;
			}
			return a == null ? null : (T) a.tag;
		}

		public ITagParser getSubTagParser() {
			return this.subTagParser;
		}

		/**
		 * Hands the children of this tag to parser, which gets parseEnd when this tag ends, just
		 * before the parseTagEnd of this tag.
		 */
		public void setSubTagParser(final ITagParser parser) {
			this.subTagParser = parser;
		}
	}

	/** One text run directly inside a tag. */
	final class TagContains {
		private final TagAttributes<?, ?> attributes;
		private final String text;

		TagContains(final TagAttributes<?, ?> attributes, final String text) {
			this.attributes = attributes;
			this.text = text;
		}

		public TagAttributes<?, ?> getAttributes() {
			return this.attributes;
		}

		public String decodeString() {
			return this.text.trim();
		}

		public String decodeStringNoTrim() {
			return this.text;
		}

		/** The text as a float, or null when it is not one. */
		public Float decodeFloat() {
			try {
				return Float.valueOf(this.text.trim());
			} catch (final NumberFormatException e) {
				return null;
			}
		}

		/**
		 * The first count whitespace separated floats of the text (later ones are ignored), or null
		 * when there are fewer or one is not a number.
		 */
		public float[] decodeFloatArray(final int count) {
			final StringTokenizer st = new StringTokenizer(this.text);
			if (st.countTokens() < count) {
				return null;
			}
			final float[] values = new float[count];
			try {
				for (int i = 0; i < count; i++) {
					values[i] = Float.parseFloat(st.nextToken());
				}
			} catch (final NumberFormatException e) {
				return null;
			}
			return values;
		}
	}
}
