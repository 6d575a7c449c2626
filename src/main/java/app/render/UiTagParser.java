package app.render;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.math.Color4;
import com.ixledex.math.Vec4;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.UI;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Builds the objects that theme and layout documents name, and sets their properties by name
 * through public setters: property "background" goes to setBackground.
 */
public final class UiTagParser {
	/** the engine packages that a class name without package is looked up in, in order */
	private static final String[] PACKAGES = { "com.ixledex.ui.widget.", "com.ixledex.font." };

	private UiTagParser() {
	}

	/**
	 * The full name of a class that older documents name without its package ("BmfFont"), when an
	 * engine package holds it; any other name, and null, come back unchanged.
	 */
	public static String expandLegacyName(final String name) {
		if (name == null || name.indexOf('.') >= 0) {
			return name;
		}
		for (final String p : PACKAGES) {
			try {
				return ParserUtils.forName(p + name).getName();
			} catch (final ClassNotFoundException e) {
				// not in this package
			}
		}
		return name;
	}

	/** Creates className through its (UI, Stream) constructor, the stream naming path. */
	public static Object instantiate(final String className, final UI ui, final String path) {
		try {
			return ParserUtils.forName(className).getConstructor(UI.class, Stream.class).newInstance(ui, new Stream(path));
		} catch (final InvocationTargetException e) {
			throw new IllegalArgumentException("Cannot create " + className + " from " + path, e.getCause());
		} catch (final ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot create " + className + " from " + path, e);
		}
	}

	/** Calls the one-parameter setter of property that accepts value; null goes to any non-primitive one. */
	public static void invokeSetter(final Object target, final String property, final Object value) {
		for (final Method m : target.getClass().getMethods()) {
			if (m.getParameterCount() == 1 && m.getName().equals(setterName(property))) {
				final Class<?> type = m.getParameterTypes()[0];
				if (value == null ? !type.isPrimitive() : MethodType.methodType(type).wrap().returnType().isInstance(value)) {
					invoke(m, target, value);
					return;
				}
			}
		}
		throw new IllegalArgumentException("No setter " + property + " of " + target.getClass().getName() + " takes " + value);
	}

	/**
	 * Sets property from text through a setter of one parameter, which takes the whole text, or of
	 * n parameters, which take n values separated by commas or blanks ("size" "20, 10" calls
	 * setSize(20, 10)). A null text goes to {@link #invokeSetter}. See {@link #convert} for the types.
	 */
	public static void setProperty(final Object target, final String property, final String value, final UI ui) {
		if (value == null) {
			invokeSetter(target, property, null);
			return;
		}
		final String[] values = value.trim().split("[\\s,]+");
		IllegalArgumentException error = null;
		for (final Method m : target.getClass().getMethods()) {
			final int n = m.getParameterCount();
			if (n == 0 || n > 1 && n != values.length || !m.getName().equals(setterName(property))) {
				continue;
			}
			final Object[] args = new Object[n];
			try {
				for (int i = 0; i < n; i++) {
					args[i] = convert(m.getParameterTypes()[i], n == 1 ? value : values[i], ui);
				}
			} catch (final IllegalArgumentException e) {
				error = e;
				continue;
			}
			invoke(m, target, args);
			return;
		}
		throw new IllegalArgumentException("No setter " + property + " of " + target.getClass().getName() + " takes \""
				+ value + '"', error);
	}

	/**
	 * Text as a value of type: String or Object as is; int, float, boolean; an enum constant by name;
	 * Color4 from "r,g,b,a"; a Sprite, the theme's of that name, else the image at that path.
	 */
	public static Object convert(final Class<?> type, final String text, final UI ui) {
		if (type == String.class || type == Object.class) {
			return text;
		} else if (type == int.class || type == Integer.class) {
			return ParserUtils.parseInt(text);
		} else if (type == float.class || type == Float.class) {
			return ParserUtils.parseFloat(text);
		} else if (type == boolean.class || type == Boolean.class) {
			return ParserUtils.parseBool(text);
		} else if (type.isEnum()) {
			return Enum.valueOf(type.asSubclass(Enum.class), text.trim());
		} else if (type == Color4.class) {
			final Vec4 c = ParserUtils.parseVec4(text);
			return new Color4(c.x, c.y, c.z, c.w);
		} else if (type == Sprite.class) {
			final Sprite sprite = ui.getTheme().getSprite(text);
			return sprite != null ? sprite : new Sprite(ui.getAssets().textures.get(text));
		}
		throw new IllegalArgumentException("Cannot make a " + type.getName() + " from \"" + text + '"');
	}

	private static String setterName(final String property) {
		return "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
	}

	private static void invoke(final Method m, final Object target, final Object... args) {
		try {
			m.invoke(target, args);
		} catch (final InvocationTargetException e) {
			throw new IllegalStateException(m.getName() + " failed on " + target, e.getCause());
		} catch (final IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
