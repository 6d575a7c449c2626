package com.ixledex.serialize;

import com.ixledex.io.ITagParser;
import com.ixledex.io.ITagWriter;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.math.Color3;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.Vec4;
import com.ixledex.serialize.api.ISerializer;
import com.ixledex.serialize.api.Serializer;
import com.ixledex.serialize.api.Serializer.Attrib;
import com.ixledex.serialize.api.Serializer.IFieldAccess;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Writes an object as "field" tags through {@link Serializer} and reads them back as the sub-parser
 * of the tag holding them. Objects are written by their instance fields ({@link Fields}); a
 * {@link Stream} by its path. With an id map, each object gets an id attribute the first time it is
 * written and is named by that id alone afterwards, so nodes shared in a graph are read back shared.
 */
abstract class FieldRW implements ITagParser {
	enum Tag {
		field, data
	}

	private final Serializer serializer = new Serializer();
	private final Serializer.Context context = this.serializer.createContext();
	private boolean writeDefaults;
	private Map<Object, String> written;
	private final Map<String, Object> read;
	private final List<String> skipped;
	/** objects whose fields are being written, as opposed to named by their id */
	private final Set<Object> open = Collections.newSetFromMap(new IdentityHashMap<>());
	private boolean rooted;

	/**
	 * @param read objects by id of the objects read so far, or null for no ids
	 * @param skipped names of fields that are not written (listeners, caches)
	 */
	FieldRW(final Map<String, Object> read, final String... skipped) {
		this.read = read;
		this.skipped = Arrays.asList(skipped);
		// Every class written gets its serializer here, never a BeanExtractor.
		this.serializer.setAllowDefaultSerializer(false);
		this.context.registerSerializable(new StreamSerializer());
	}

	/** The object that the fields read are set on. */
	abstract Object root();

	/**
	 * Writes the fields of object into the open tag of out, default values only if writeDefaults.
	 * written holds the ids of the objects written so far, or is null for no ids.
	 */
	final void writeFields(final ITagWriter out, final Object object, final boolean writeDefaults,
			final Map<Object, String> written) throws IOException {
		this.writeDefaults = writeDefaults;
		this.written = written;
		write(out, fields(object.getClass()), object);
	}

	private <T> void write(final ITagWriter out, final Fields<T> fields, final Object object) throws IOException {
		this.serializer.serialize(this.context, out, fields, fields.getSerializeClass().cast(object), false);
	}

	/** The serializer of the class, made and registered on first use. */
	@SuppressWarnings("unchecked")
	final <T> Fields<T> fields(final Class<T> type) {
		final ISerializer<?> s = this.serializer.getSerializable(this.context, type);
		if (s instanceof Fields && s.getSerializeClass() == type) {
			return (Fields<T>) s;
		}
		final Fields<T> f = new Fields<>(type);
		this.context.registerSerializable(f);
		return f;
	}

	/** Registers serializers for the objects of a value: itself, or its elements. */
	private void register(final Object value) {
		if (value instanceof Object[] array) {
			for (final Object o : array) {
				register(o);
			}
		} else if (value instanceof List<?> list) {
			list.forEach(this::register);
		} else if (value instanceof Map<?, ?> map) {
			map.values().forEach(this::register);
		} else if (value != null) {
			registerType(value.getClass());
		}
	}

	private void registerType(final Class<?> type) {
		if (!isPlain(type)) {
			fields(type);
		}
	}

	/** Types that Serializer writes itself, or by a serializer of its own. */
	private boolean isPlain(final Class<?> type) {
		final ISerializer<?> s = this.serializer.getSerializable(this.context, type);
		return s != null && !(s instanceof Fields) || type.isPrimitive() || type.isArray() || Enum.class.isAssignableFrom(type) || type == String.class
				|| type == Boolean.class || type == Integer.class || type == Float.class || Vec2.class.isAssignableFrom(type)
				|| Vec3.class.isAssignableFrom(type) || Vec4.class.isAssignableFrom(type)
				|| Vec3Array.class.isAssignableFrom(type) || Color3.class.isAssignableFrom(type)
				|| List.class.isAssignableFrom(type) || Map.class.isAssignableFrom(type);
	}

	@Override
	public final Class<?>[] getAttributeClasses() {
		return new Class<?>[] {Attrib.class};
	}

	@Override
	public Enum<?> getTag(final String name) {
		return Tag.field.name().equals(name) ? Tag.field : null;
	}

	/** A field tag: its type gets a serializer, then its value is set on the object it belongs to. */
	@Override
	public void parseTag(final Enum<?> tag, final TagAttributes attributes) {
		if (!this.rooted) {
			final Object root = root();
			this.context.pushObject(root);
			this.context.pushField(fieldAccess(fields(root.getClass()), root));
			this.rooted = true;
		}
		final String type = Serializer.classNameForCompatibility(attributes.getAttribValue(Attrib.type));
		if (type != null && !type.startsWith("[") && Serializer.isReadableClass(type)) {
			try {
				registerType(ParserUtils.forName(type));
			} catch (final ClassNotFoundException e) {
				// a built-in value type such as Float
			}
		}
		this.serializer.parseField(this.context, attributes);
	}

	@Override
	public final void parseTagContains(final Enum<?> tag, final TagContains contains) {
	}

	@Override
	public void parseTagEnd(final Enum<?> tag, final TagAttributes attributes) {
		this.context.pop();
	}

	/** The end of the tag holding the fields: the next fields go to the next root. */
	@Override
	public final void parseEnd() {
		if (this.rooted) {
			this.context.pop();
			this.rooted = false;
		}
	}

	private static <T> IFieldAccess fieldAccess(final Fields<T> fields, final Object object) {
		final T target = fields.getSerializeClass().cast(object);
		return new IFieldAccess() {
			@Override
			public Object getField(final String name) {
				return fields.value(target, name);
			}

			@Override
			public void setField(final String name, final Object value) {
				fields.setField(target, name, value);
			}
		};
	}

	/**
	 * The instance fields of one class, whatever their access, final ones included; static and
	 * transient fields and the skipped names are left out, base class fields come first. Objects
	 * are made by the no-argument constructor, which also gives the default values left unwritten;
	 * a class without one is allocated with all fields zero (null, 0, false), its defaults then.
	 */
	final class Fields<T> implements ISerializer<T> {
		private final Class<T> type;
		private final HashMap<String, Field> byName = new HashMap<>();
		private final ArrayList<String> active = new ArrayList<>();
		private T defaults;

		Fields(final Class<T> type) {
			this.type = type;
			final ArrayList<Field> all = new ArrayList<>();
			for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
				all.addAll(0, Arrays.asList(c.getDeclaredFields()));
			}
			for (final Field f : all) {
				if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !f.isSynthetic()
						&& !FieldRW.this.skipped.contains(f.getName())) {
					f.setAccessible(true);
					this.byName.put(f.getName(), f);
					this.active.add(f.getName());
				}
			}
		}

		@Override
		public Class<T> getSerializeClass() {
			return this.type;
		}

		@Override
		public String getSerializeType() {
			return this.type.getName();
		}

		@Override
		public int getNumFields() {
			return this.active.size();
		}

		@Override
		public String getFieldName(final int index) {
			return this.active.get(index);
		}

		@Override
		public Class<?> getFieldType(final int index) {
			return this.byName.get(this.active.get(index)).getType();
		}

		@Override
		public boolean isDefaultValue(final String fieldName, final Object value) {
			if (FieldRW.this.writeDefaults) {
				return false;
			}
			if (this.defaults == null) {
				this.defaults = create();
			}
			return Objects.deepEquals(value(this.defaults, fieldName), value);
		}

		@Override
		public void setFieldActive(final String fieldName, final boolean keep) {
			this.active.remove(fieldName);
			if (keep && this.byName.containsKey(fieldName)) {
				this.active.add(fieldName);
			}
		}

		@Override
		public boolean isFieldActive(final String fieldName) {
			return this.active.contains(fieldName);
		}

		/** Null for an object named by its id only; the value also gets serializers for its objects. */
		@Override
		public Object getField(final T object, final String fieldName) {
			if (FieldRW.this.written != null && !FieldRW.this.open.contains(object)) {
				return null;
			}
			if (fieldName.equals(this.active.get(this.active.size() - 1))) {
				FieldRW.this.open.remove(object);
			}
			final Object value = value(object, fieldName);
			register(value);
			return value;
		}

		Object value(final T object, final String fieldName) {
			final Field f = this.byName.get(fieldName);
			try {
				return f == null ? null : f.get(object);
			} catch (final IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}

		/** The object read before under the id attribute, else a new one. */
		@Override
		public T alloc(final Map<String, String> attributes, final IFieldAccess fieldAccess, final String objectName) {
			final String id = attributes.get(Attrib.id.name());
			if (FieldRW.this.read != null && id != null && FieldRW.this.read.containsKey(id)) {
				return this.type.cast(FieldRW.this.read.get(id));
			}
			final T object = create();
			if (FieldRW.this.read != null && id != null) {
				FieldRW.this.read.put(id, object);
			}
			return object;
		}

		/** Its id, given on the first write, which also writes its fields. */
		@Override
		public Map<String, String> getAttributes(final T object) {
			if (FieldRW.this.written == null) {
				return null;
			}
			String id = FieldRW.this.written.get(object);
			if (id == null) {
				FieldRW.this.written.put(object, id = Integer.toString(FieldRW.this.written.size()));
				if (!this.active.isEmpty()) {
					FieldRW.this.open.add(object);
				}
			}
			return Map.of(Attrib.id.name(), id);
		}

		@Override
		public boolean setField(final T object, final String fieldName, final Object value) {
			final Field f = this.byName.get(fieldName);
			if (f == null) {
				return false;
			}
			try {
				f.set(object, value);
			} catch (final IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			return true;
		}

		@SuppressWarnings("unchecked")
		private T create() {
			try {
				Constructor<T> c;
				try {
					c = this.type.getDeclaredConstructor();
				} catch (final NoSuchMethodException e) {
					c = (Constructor<T>) sun.reflect.ReflectionFactory.getReflectionFactory()
							.newConstructorForSerialization(this.type, Object.class.getDeclaredConstructor());
				}
				c.setAccessible(true);
				return c.newInstance();
			} catch (final ReflectiveOperationException e) {
				throw new IllegalStateException("cannot create " + this.type.getName(), e);
			}
		}
	}

	/** A stream written as the value attribute of its path. */
	private static final class StreamSerializer implements ISerializer<Stream> {
		@Override
		public Class<Stream> getSerializeClass() {
			return Stream.class;
		}

		@Override
		public String getSerializeType() {
			return Stream.class.getName();
		}

		@Override
		public int getNumFields() {
			return 0;
		}

		@Override
		public String getFieldName(final int index) {
			throw new IndexOutOfBoundsException(index);
		}

		@Override
		public Class<?> getFieldType(final int index) {
			throw new IndexOutOfBoundsException(index);
		}

		@Override
		public boolean isDefaultValue(final String fieldName, final Object value) {
			return false;
		}

		@Override
		public void setFieldActive(final String fieldName, final boolean keep) {
		}

		@Override
		public boolean isFieldActive(final String fieldName) {
			return false;
		}

		@Override
		public Object getField(final Stream object, final String fieldName) {
			return null;
		}

		@Override
		public Stream alloc(final Map<String, String> attributes, final IFieldAccess fieldAccess, final String objectName) {
			return new Stream(attributes.get(Attrib.value.name()));
		}

		@Override
		public Map<String, String> getAttributes(final Stream object) {
			return Map.of(Attrib.value.name(), object.getPath());
		}

		@Override
		public boolean setField(final Stream object, final String fieldName, final Object value) {
			return false;
		}
	}
}
