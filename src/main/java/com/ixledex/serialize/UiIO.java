package com.ixledex.serialize;

import app.render.UiTagParser;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.ui.Theme;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.util.Reflection;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads {@code *.ui.json} layouts into widget trees. A layout is a JSON object that builds one
 * object: "classId" names its class (engine widgets and fonts may drop their package, see
 * {@link UiTagParser#expandLegacyName}), made by its no-argument constructor or, when "value" is
 * given, by its one-parameter constructor taking that value. Every other member, in document order:
 * <ul>
 * <li>an object with a classId is built and handed to the setter: "layout", "popup", "menupopup", "tooltip";</li>
 * <li>an object without one sets the properties of what the getter returns: "constraint" for getConstraint();</li>
 * <li>"widgets", an array of objects, builds each and adds it with add();</li>
 * <li>anything else is a property set from its text by {@link UiTagParser#setProperty}: "name", "style",
 * "text"; an array of values is joined by commas ("size": [200, 30]).</li>
 * </ul>
 * Example: {@code {"classId":"Panel","name":"bar","layout":{"classId":"LinearLayout","value":"horizontal"},
 * "widgets":[{"classId":"Label","name":"bar-title","style":"Label","constraint":{"weightX":1}}]}}.
 */
public final class UiIO {
	private static final String WIDGETS = "widgets";

	/** Attribute names of theme documents; classId, name and value are layout members too. */
	public enum ThemeAttribute {
		spritePath, name, classId, value, size, url, area, scale9, with, sprite
	}

	/** Tag names of theme documents; popup to constraint are layout members. */
	public enum ThemeTag {
		theme, font, sprite, style, field, popup, menupopup, tooltip, layout, constraint;

		/** The tag of that name, null for any other name. */
		public static ThemeTag fromName(final String name) {
			for (final ThemeTag t : values()) {
				if (t.name().equals(name)) {
					return t;
				}
			}
			return null;
		}
	}

	private UiIO() {
	}

	/**
	 * The widget that the layout builds; sprite properties name theme-less images of assets. A
	 * malformed document, an unknown class or property, or a root that is not a widget throws
	 * IOException naming the stream.
	 */
	public static Widget read(final Stream stream, final AssetManager assets) throws IOException {
		try {
			final Object root = new Json(new String(stream.readFully(), StandardCharsets.UTF_8)).document();
			if (!(root instanceof Map) || !(build(cast(root), new UI(new Theme(), assets)) instanceof Widget w)) {
				throw new IllegalArgumentException("the root is not a widget");
			}
			// Bound widgets are initialized by Widget.bindTo; the root is bound to nothing.
			final BindAutoInit autoInit = w.getClass().getAnnotation(BindAutoInit.class);
			if (autoInit != null) {
				Reflection.getMethod(w.getClass(), autoInit.value()).invoke(w);
			}
			return w;
		} catch (final IOException | RuntimeException | ReflectiveOperationException e) {
			throw ParserUtils.toIOException(stream.getPath() + ": " + e.getMessage(), e);
		}
	}

	private static Object build(final Map<String, Object> object, final UI ui) throws ReflectiveOperationException {
		final Object classId = object.get(ThemeAttribute.classId.name());
		if (!(classId instanceof String)) {
			throw new IllegalArgumentException("classId missing in " + object.keySet());
		}
		final Class<?> type = ParserUtils.forName(UiTagParser.expandLegacyName((String) classId));
		final Object value = object.get(ThemeAttribute.value.name());
		Object built = null;
		try {
			if (value == null) {
				built = type.getConstructor().newInstance();
			} else {
				for (final Constructor<?> c : type.getConstructors()) {
					if (c.getParameterCount() == 1 && built == null) {
						built = c.newInstance(UiTagParser.convert(c.getParameterTypes()[0], text(value), ui));
					}
				}
			}
		} catch (final InvocationTargetException e) {
			throw new IllegalStateException(type.getName() + ": " + e.getCause(), e.getCause());
		}
		if (built == null) {
			throw new NoSuchMethodException(type.getName() + " has no one-parameter constructor");
		}
		apply(built, object, ui);
		return built;
	}

	private static void apply(final Object target, final Map<String, Object> object, final UI ui)
			throws ReflectiveOperationException {
		final boolean built = object.containsKey(ThemeAttribute.classId.name());
		for (final Map.Entry<String, Object> e : object.entrySet()) {
			final String key = e.getKey();
			final Object v = e.getValue();
			if (built && (key.equals(ThemeAttribute.classId.name()) || key.equals(ThemeAttribute.value.name()))) {
				continue;
			}
			if (v instanceof Map) {
				final Map<String, Object> m = cast(v);
				if (m.containsKey(ThemeAttribute.classId.name())) {
					UiTagParser.invokeSetter(target, key, build(m, ui));
				} else {
					apply(target.getClass().getMethod("get" + Character.toUpperCase(key.charAt(0)) + key.substring(1))
							.invoke(target), m, ui);
				}
			} else if (key.equals(WIDGETS) && v instanceof List<?> children) {
				for (final Object child : children) {
					add(target, build(cast(child), ui));
				}
			} else {
				UiTagParser.setProperty(target, key, v == null ? null : text(v), ui);
			}
		}
	}

	private static void add(final Object target, final Object child) throws ReflectiveOperationException {
		for (final Method m : target.getClass().getMethods()) {
			if (m.getName().equals("add") && m.getParameterCount() == 1 && m.getParameterTypes()[0].isInstance(child)) {
				m.invoke(target, child);
				return;
			}
		}
		throw new NoSuchMethodException(target.getClass().getName() + " cannot add " + child.getClass().getName());
	}

	private static String text(final Object value) {
		return value instanceof List<?> l ? String.join(",", l.stream().map(String::valueOf).toList()) : (String) value;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> cast(final Object object) {
		if (!(object instanceof Map)) {
			throw new IllegalArgumentException("an object expected, not " + object);
		}
		return (Map<String, Object>) object;
	}

	/**
	 * A JSON reader giving LinkedHashMap for objects, ArrayList for arrays, null for null, and text
	 * for the rest: strings unquoted, numbers and booleans as written.
	 */
	static final class Json {
		private static final String LITERAL = "true|false|-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?";
		private final String text;
		private int pos;

		Json(final String text) {
			this.text = text;
		}

		Object document() throws IOException {
			final Object value = value();
			if (peek() != 0) {
				throw error("end of document expected");
			}
			return value;
		}

		private Object value() throws IOException {
			switch (peek()) {
			case '{' -> {
				this.pos++;
				final Map<String, Object> map = new LinkedHashMap<>();
				if (!consume('}')) {
					do {
						if (peek() != '"') {
							throw error("member name expected");
						}
						final String key = string();
						expect(':');
						map.put(key, value());
					} while (consume(','));
					expect('}');
				}
				return map;
			}
			case '[' -> {
				this.pos++;
				final List<Object> list = new ArrayList<>();
				if (!consume(']')) {
					do {
						list.add(value());
					} while (consume(','));
					expect(']');
				}
				return list;
			}
			case '"' -> {
				return string();
			}
			default -> {
				final int start = this.pos;
				while (this.pos < this.text.length() && "{}[],:\" \t\r\n".indexOf(this.text.charAt(this.pos)) < 0) {
					this.pos++;
				}
				final String word = this.text.substring(start, this.pos);
				if (word.equals("null")) {
					return null;
				} else if (!word.matches(LITERAL)) {
					this.pos = start;
					throw error("value expected");
				}
				return word;
			}
			}
		}

		private String string() throws IOException {
			final StringBuilder sb = new StringBuilder();
			for (this.pos++;;) {
				if (this.pos >= this.text.length()) {
					throw error("unterminated string");
				}
				final char c = this.text.charAt(this.pos++);
				if (c == '"') {
					return sb.toString();
				} else if (c != '\\') {
					sb.append(c);
				} else if (this.pos < this.text.length()) {
					final char e = this.text.charAt(this.pos++);
					final int i = "\"\\/bfnrt".indexOf(e);
					if (i >= 0) {
						sb.append("\"\\/\b\f\n\r\t".charAt(i));
					} else if (e == 'u' && this.pos + 4 <= this.text.length()) {
						sb.append((char) Integer.parseInt(this.text.substring(this.pos, this.pos += 4), 16));
					} else {
						throw error("bad escape");
					}
				}
			}
		}

		/** The next character after blanks, 0 at the end. */
		private char peek() {
			while (this.pos < this.text.length() && Character.isWhitespace(this.text.charAt(this.pos))) {
				this.pos++;
			}
			return this.pos < this.text.length() ? this.text.charAt(this.pos) : 0;
		}

		private boolean consume(final char c) {
			if (peek() == c) {
				this.pos++;
				return true;
			}
			return false;
		}

		private void expect(final char c) throws IOException {
			if (!consume(c)) {
				throw error("'" + c + "' expected");
			}
		}

		private IOException error(final String message) {
			return new IOException(message + " at character " + this.pos);
		}
	}
}
