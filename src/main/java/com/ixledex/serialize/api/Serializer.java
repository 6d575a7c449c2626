package com.ixledex.serialize.api;

import com.ixledex.animation.KeyFrame;
import com.ixledex.io.ITagParser;
import com.ixledex.io.ITagWriter;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.log.Log;
import com.ixledex.math.Color3;
import com.ixledex.math.Percent;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.Vec3i;
import com.ixledex.math.Vec4;
import com.ixledex.util.IConverter;
import com.ixledex.util.Iterables;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Class for serializing and de-serializing an {@link Object}
 * to and from tagged documents.
 */
public class Serializer {

	public static enum Attrib { type, name, value, index, id, @Deprecated time }

	public static interface IFieldAccess {
		public Object getField (String name);
		public void setField (String name, Object object);
	}

	private boolean allowDefaultSerializer = true;

	private final HashMap<Class<?>, ISerializer<?>> serializers = new HashMap<>();
	{
		registerSerializable(new KeyFrameSerializer()); // Built-in serializer for KeyFrame.
	}

	private HashMap<String, String> fieldNameMap;

	public Serializer () {}

	/**
	 * Allows default serialization {@link BeanExtractor}.
	 *
	 * @param val default is {@code true}
	 */
	public void setAllowDefaultSerializer (boolean val) {
		this.allowDefaultSerializer = val;
	}

	/**
	 * @return If default serialization {@link BeanExtractor} is allowed.
	 */
	public boolean isAllowDefaultSerializer () {
		return allowDefaultSerializer;
	}

	public final void registerSerializable (ISerializer<?> serializer) {
		serializers.put(serializer.getSerializeClass(), serializer);
	}

	/**
	 * @param context The context for serialization (containing a temporary list of utility-serializers)
	 * @param type Bean-class to search for.
	 * @return The {@link ISerializer} that is going to handle serialization for {@code type}.
	 * 	{@code null} if none of the registered serializers can handle the specified {@code type}.
	 */
	public final ISerializer<?> getSerializable (Context context, Class<?> type) {
		ISerializer<?> serializer;

		if ((serializer = findSerializer(context.serializers, type)) == null) {
			serializer = findSerializer(serializers, type);
		}

		return serializer;
	}

	private static ISerializer<?> findSerializer (HashMap<Class<?>, ISerializer<?>> serializers, Class<?> type) {
		ISerializer<?> serializer;

		if ((serializer = serializers.get(type)) == null) {
			for (ISerializer<?> otherSerializer : serializers.values()) {
				if (otherSerializer.getSerializeClass().isAssignableFrom(type)) {
					serializer = otherSerializer;
					break;
				}
			}
		}

		return serializer;
	}

	/**
	 * @param context The context for serialization (containing a temporary list of utility-classMappers)
	 * @param typeName Typename to search for
	 * @return the resolved bean-class, or null if it could not be resolved.
	 */
	private final Class<?> resolveClass (Context context, String typeName) {
		Class<?> type = null;

		for (IConverter<Class<?>, String> mapper : context.classMappers) { // Find type in the context's class mappers
			if ((type = mapper.convert(typeName)) != null) {
				return type;
			}
		}

		try { // Find type in classpath, among the engine's own classes only.
			final String className = classNameForCompatibility(typeName);
			if (!isReadableClass(className)) throw new ClassNotFoundException(className);
			type = ParserUtils.forName(className);
		} catch (Exception e) { // Find type in serializer-types.
			for (ISerializer<?> serializer : Iterables.concat(context.serializers.values(), this.serializers.values())) {
				if (serializer.getSerializeType().equals(typeName)) {
					type = serializer.getSerializeClass();
					break;
				}
			}
		}

		return type;
	}

	/**
	 * Whether a document may name the class: the engine's own classes and arrays of them, so that a
	 * document makes no other class of the classpath.
	 */
	public static final boolean isReadableClass (String className) {
		final String name = className.startsWith("[L") ? className.substring(2) : className;
		return name.startsWith("com.ixledex.") || name.startsWith("app.render.");
	}

	/**
	 * Sets a map used to rename fields while parsing (read name to field name).
	 */
	public void setFieldNameMap (HashMap<String, String> fieldNameMap) {
		this.fieldNameMap = fieldNameMap;
	}

	/**
	 * Converts legacy class names to the current package for compatibility.
	 */
	public static final String classNameForCompatibility (String className) {
		if (className == null) return className;
		if (className.startsWith("jouvieje.")) {
			className = "com.ixledex." + className.substring("jouvieje.".length());
		}
		return className;
	}

	/**
	 * Serializes an {@link Object} using registered {@link ISerializer}s.
	 *
	 * @param context   The context for serialization
	 * @param out       {@link ITagWriter}
	 * @param object    The object to serialize
	 *
	 * @see #write(Context, ITagWriter, Object, boolean)
	 */
	public final void write(Context context, ITagWriter out, Object object) throws IOException {
		write(context, out, object, true);
	}

	/**
	 * Serializes an {@link Object} using registered {@link ISerializer}s.
	 *
	 * @param context           The context for serialization
	 * @param out               {@link ITagWriter}
	 * @param object            The object to serialize
	 * @param outputType        Include type attribute if set to {@code true}
	 *
	 * @see #write(Context, ITagWriter, Enum, Object, boolean)
	 */
	public final void write(Context context, ITagWriter out, Object object, boolean outputType) throws IOException {
		write(context, out, Attrib.value, object, outputType);
	}

	/**
	 * Serializes an {@link Object} using registered {@link ISerializer}s.
	 *
	 * @param context           The context for serialization
	 * @param out               {@link ITagWriter}
	 * @param attrib            Attribute type e.g. {@link Attrib#value}
	 * @param object            The object to serialize
	 * @param outputType        Includes type attribute if set to {@code true}, otherwise do not include type
	 */
	public final void write(Context context, ITagWriter out, Enum<?> attrib, Object object, boolean outputType) throws IOException {
		if (outputType && attrib != Attrib.value) throw new IllegalArgumentException();

		// Special case for null.
		if (object == null) {
			out.writeTagAttribute(attrib, "null");
			return;
		}

		Class<?> type = object.getClass();

		if (object instanceof String) {
			if (outputType) out.writeTagAttribute(Attrib.type, ValueType.String.name());
			out.writeTagAttribute(attrib, (String)object);
			return;
		}
		if (object instanceof Boolean) {
			if (outputType) out.writeTagAttribute(Attrib.type, ValueType.Boolean.name());
			out.writeTagAttribute(attrib, ParserUtils.writeBool((Boolean)object));
			return;
		}
		if (object instanceof boolean[]) {
			if (outputType) out.writeTagAttribute(Attrib.type, ValueType.Booleans.name());
			out.writeTagAttribute(attrib, ParserUtils.writeBools((boolean[])object));
			return;
		}
		if (object instanceof Integer) {
			if (outputType) out.writeTagAttribute(Attrib.type, ValueType.Int.name());
			out.writeTagAttribute(attrib, ParserUtils.writeInt((Integer)object));
			return;
		}
		if (object instanceof int[]) {
			if (outputType) out.writeTagAttribute(Attrib.type, ValueType.Ints.name());
			out.writeTagAttribute(attrib, ParserUtils.writeInts((int[])object));
			return;
		}
		if (object instanceof Float) {
			if (outputType) out.writeTagAttribute(Attrib.type, ValueType.Float.name());
			out.writeTagAttribute(attrib, ParserUtils.writeFloat((Float)object));
			return;
		}
		if (object instanceof float[]) {
			if (outputType) out.writeTagAttribute(Attrib.type, ValueType.Floats.name());
			out.writeTagAttribute(attrib, ParserUtils.writeFloats((float[])object));
			return;
		}
		if (object instanceof Vec2) {
			if (outputType) out.writeTagAttribute(Attrib.type, ValueType.Vec2.name());
			out.writeTagAttribute(attrib, ParserUtils.writeVec2((Vec2)object));
			return;
		}
		if (object instanceof Vec3i) {
			if (outputType) out.writeTagAttribute(Attrib.type, ValueType.Vec3i.name());
			out.writeTagAttribute(attrib, ParserUtils.writeVec3i((Vec3i)object));
			return;
		}
		if (object instanceof Vec3) {
			if (outputType) out.writeTagAttribute(Attrib.type, ValueType.Vec3.name());
			out.writeTagAttribute(attrib, ParserUtils.writeVec3((Vec3)object));
			return;
		}
		if (object instanceof Vec3Array) {
			if (outputType) out.writeTagAttribute(Attrib.type, ValueType.Vec3Array.name());
			out.writeTagAttribute(attrib, ParserUtils.writeFloats(((Vec3Array)object).raw()));
			return;
		}
		if (object instanceof Vec4) {
			if (outputType) out.writeTagAttribute(Attrib.type, ValueType.Vec4.name());
			out.writeTagAttribute(attrib, ParserUtils.writeVec4((Vec4)object));
			return;
		}
		if (object instanceof Color3) {
			if (outputType) out.writeTagAttribute(Attrib.type, ValueType.Color3.name());
			out.writeTagAttribute(attrib, ParserUtils.writeColor3((Color3)object));
			return;
		}

		if (object instanceof List) {
			if (attrib != Attrib.value) throw new IllegalArgumentException();

			List<Object> list = (List<Object>)object;
			int size = list.size();
			if (outputType) out.writeTagAttribute(Attrib.type, type.getName());
			out.writeTagAttribute(attrib, ParserUtils.writeInt(size));

			for (int i = 0; i < size; i++) {
				Object item;

				if ((item = list.get(i)) != null) {
					out.writeTag("field");
					out.writeTagAttribute(Attrib.name, ParserUtils.writeInt(i));
					write(context, out, item);
					out.endTag();
				}
			}
			return;
		}

		if (object instanceof Map) {
			if (attrib != Attrib.value) throw new IllegalArgumentException();

			Map<Object, Object> map;
			if (!(map = (Map<Object, Object>)object).isEmpty()) {
				Class<?> enumType = null;
				int numString = 0, numEnum = 0, numOther = 0;

				for (Object key : map.keySet()) {
					if (key instanceof String) {
						numString++;
						if (numEnum != 0) break;
						continue;
					} else {
						Class<?> keyType;

						if ((keyType = key.getClass()).isEnum()) {
							if (enumType == null || enumType == keyType) {
								enumType = keyType;
								numEnum++;
								if (numString != 0) break;
								continue;
							} else {
								numOther++;
								break;
							}
						} else {
							numOther++;
							break;
						}
					}
				}

				if (numOther != 0 || (numString != 0 && numEnum != 0)) {
					throw new UnsupportedOperationException("Serializer only supports Map with key type String or Enum");
				}

				// Sort entries when writing.
				TreeMap<Object, Object> sortedMap = new TreeMap<>(map);

				if (outputType) out.writeTagAttribute(Attrib.type, type.getName());
				if (enumType != null) {
					out.writeTagAttribute(attrib, enumType.getName());
				}

				for (Map.Entry<Object, Object> entry : sortedMap.entrySet()) {
					Object key = entry.getKey();
					Object value = entry.getValue();

					out.writeTag("field");
					out.writeTagAttribute(Attrib.name, key.toString()); // Key
					write(context, out, value); // Value
					out.endTag();
				}
			} else if (outputType) {
				out.writeTagAttribute(Attrib.type, type.getName());
			}
			return;
		}

		if (type.isEnum()) {
			if (outputType) out.writeTagAttribute(Attrib.type, type.getName());
			out.writeTagAttribute(attrib, ((Enum<?>)object).name());
			return;
		}
		if (type.isArray()) {
			String typeName = type.getName();

			if (typeName.startsWith("[L")) {
				typeName = "[" + typeName.substring(2);
			}
			if (typeName.endsWith(";")) {
				typeName = typeName.substring(0, typeName.length() - 1);
			}

			if (Enum[].class.isAssignableFrom(type)) {
				if (outputType) out.writeTagAttribute(Attrib.type, typeName);
				out.writeTagAttribute(attrib, ParserUtils.writeEnums((Enum[])object));
				return;
			} else {
				if (attrib != Attrib.value) throw new IllegalArgumentException();

				int length = Array.getLength(object);
				if (outputType) out.writeTagAttribute(Attrib.type, typeName);
				out.writeTagAttribute(attrib, ParserUtils.writeInt(length));

				for (int i = 0; i < length; i++) {
					Object item;

					if ((item = Array.get(object, i)) != null) {
						out.writeTag("field");
						out.writeTagAttribute(Attrib.name, ParserUtils.writeInt(i));
						write(context, out, item);
						out.endTag();
					}
				}
			}
			return;
		}

		if (attrib != Attrib.value) throw new IllegalArgumentException();

		ISerializer<Object> serializer;

		if ((serializer = (ISerializer<Object>)getSerializable(context, type)) == null && allowDefaultSerializer) {
			serializer = (ISerializer<Object>)BeanExtractor.serializerOf(type);
		}

		if (serializer != null) {
			serialize(context, out, serializer, object, outputType);
			return;
		}

		throw new UnsupportedOperationException("Class not registered: " + type);
	}

	/**
	 * Serializes an {@link Object} using a {@link ISerializer}.
	 *
	 * @param context           The context for serialization
	 * @param writer            {@link ITagWriter}
	 * @param serializer        {@link ISerializer}
	 * @param object            The object to serialize
	 *
	 * @see #serialize(Context, ITagWriter, ISerializer, Object, boolean)
	 */
	public final <T> void serialize (Context context, ITagWriter writer, ISerializer<T> serializer, T object)
			throws IOException {
		this.serialize(context, writer, serializer, object, true);
	}

	/**
	 * Serializes an {@link Object} using a {@link ISerializer}.
	 *
	 * @param context           The context for serialization
	 * @param out               {@link ITagWriter}
	 * @param serializer        {@link ISerializer}
	 * @param object            The object to serialize
	 * @param outputType        Includes type attribute if set to {@code true}
	 */
	public final <T> void serialize (Context context, ITagWriter out, ISerializer<T> serializer, T object, boolean outputType) throws IOException {
		if (outputType) out.writeTagAttribute(Attrib.type, serializer.getSerializeType());

		Map<String, String> attributes;
		if ((attributes = serializer.getAttributes(object)) != null) {
			for (Map.Entry<String, String> entry : attributes.entrySet()) {
				out.writeTagAttribute(entry.getKey(), entry.getValue());
			}
		}

		for (int idx = 0; idx < serializer.getNumFields(); idx++) {
			String field = serializer.getFieldName(idx);

			Object value;
			if ((value = serializer.getField(object, field)) == null || serializer.isDefaultValue(field, value)) {
				continue;
			}

			out.writeTag("field");
			out.writeTagAttribute(Attrib.name, field);
			write(context, out, value);
			out.endTag();
		}
	}

	/**
	 * Parses a field tag into the object on top of the context, and pushes
	 * the parsed value onto the context.
	 *
	 * @param context           The context for serialization
	 * @param attributes        The tag's attributes
	 */
	public final void parseField(Context context, ITagParser.TagAttributes<?, Enum<?>> attributes) {
		Object object = context.objects.peek(); // This is the object that we will be configured with field values.
		String name, value, typeName;
		Object parsedValue;

		if ((name = attributes.getAttribValue(Attrib.name)) == null) throw new RuntimeException("name attribute missing");
		value = attributes.getAttribValue(Attrib.value);
		if ((typeName = attributes.getAttribValue(Attrib.type)) != null) typeName = classNameForCompatibility(typeName);

		if (value != null || typeName != null) {
			parsedValue = null;

			try {
				parsedValue = parseField(context, object, name, typeName, value, attributes);
			} catch (Throwable t) {
				Log.printStack(t);
				context.fieldAccesses.push(null);
			}
		} else {
			throw new RuntimeException("value or type attribute missing");
		}

		context.objects.push(parsedValue);
	}

	/**
	 * Parses a field of {@code object}, renaming it first through the field-name
	 * map if one is set and contains the name.
	 *
	 * @see #parseField(Context, ITagParser.TagAttributes)
	 */
	public final Object parseField (Context context, Object object, String newFieldName, String typeName, String fieldName, ITagParser.TagAttributes<?, Enum<?>> attributes) throws Throwable {
		// Rename field?
		String mappedName;
		if (fieldNameMap != null && (mappedName = fieldNameMap.get(newFieldName)) != null) {
			newFieldName = mappedName;
		}

		return parseValue(context, object, newFieldName, null, typeName, fieldName, attributes);
	}

	/**
	 * Parses a value without a parent object, using {@code defaultType} if no type name resolves it.
	 *
	 * @see #parseField(Context, ITagParser.TagAttributes)
	 */
	public final Object parseField (Context context, Class<?> defaultType, String typeName, String fieldName, ITagParser.TagAttributes<?, Enum<?>> attributes) throws Throwable {
		return parseValue(context, null, null, defaultType, typeName, fieldName, attributes);
	}

	private final Object parseValue(Context context, Object object, String newFieldName, Class<?> defaultType, String typeName,
									String fieldName, ITagParser.TagAttributes<?, Enum<?>> attributes) throws Throwable {
		IFieldAccess fieldAccess = context.fieldAccesses.isEmpty() ? null : (IFieldAccess)context.fieldAccesses.peek();

		Object parsedValue = null; // The value that we are parsing.
		FieldAccessor listOrArray = null; // Accessor for the fields of the parsed value, if it has any.

		if (!"null".equals(fieldName)) { // Check if the value is really set, otherwise ignore the rest.
			ValueType valueType = null;
			Class<?> type = defaultType;

			if (typeName != null) {
				// Conversion for type names from Class#getName(). Printed array types looks like this: "[Ljava.lang.Object;"
				if (typeName.startsWith("[")) {
					if (!typeName.startsWith("[L")) {
						typeName = "[L" + typeName.substring(1);
					}
					if (!typeName.endsWith(";")) {
						typeName += ";";
					}
				}

				try {
					valueType = ValueType.valueOf(typeName);
				} catch (Exception ignored0) {}

				if (valueType == null) {
					type = resolveClass(context, typeName);

					// Check if type is a virtual type.
					if (type == null && typeName.equals("Map")) {
						type = Map.class;
					}
				}
			}

			if (type == null && object != null) { // Try to resolve the type manually...
				Class<?> parentType;
				if ((parentType = object.getClass()).isArray()) {
					type = parentType.getComponentType(); // Object is an Array, the type must be the component type of the array.
				} else if (allowDefaultSerializer && fieldAccess != null) {
					ISerializer<?> serializer = (ISerializer<?>)((FieldAccessor)fieldAccess).source;

					int index = -1;
					for (int idx = 0; idx < serializer.getNumFields(); ++idx) {
						if (newFieldName.equals(serializer.getFieldName(idx))) {
							index = idx;
							break;
						}
					}

					type = serializer.getFieldType(index);
				}
			}

			if (valueType != null) {
				// A built-in ValueType.
				switch (valueType) {
				case Int:
					parsedValue = ParserUtils.parseInt(fieldName);
					break;
				case Ints:
					parsedValue = ParserUtils.parseInts(fieldName);
					break;
				case Float:
					parsedValue = ParserUtils.parseFloat(fieldName);
					break;
				case Floats:
					parsedValue = ParserUtils.parseFloats(fieldName);
					break;
				case Vec2:
					parsedValue = ParserUtils.parseVec2(fieldName);
					break;
				case Vec3:
					parsedValue = ParserUtils.parseVec3(fieldName);
					break;
				case Vec3i:
					parsedValue = ParserUtils.parseVec3i(fieldName);
					break;
				case Vec3Array:
					parsedValue = new Vec3Array(ParserUtils.parseFloats(fieldName));
					break;
				case Vec4:
					parsedValue = ParserUtils.parseVec4(fieldName);
					break;
				case String:
					parsedValue = fieldName;
					break;
				case Boolean:
					parsedValue = ParserUtils.parseBool(fieldName);
					break;
				case Booleans:
					parsedValue = ParserUtils.parseBools(fieldName);
					break;
				case Color3:
					parsedValue = ParserUtils.parseColor3(fieldName);
					break;
				}
			} else {
				// Not a built-in ValueType, resolve by class.
				if (type == null) {
					throw new IllegalStateException();
				}

				if (type == String.class) {
					parsedValue = fieldName;
				} else if (type == boolean.class || type == Boolean.class) {
					parsedValue = ParserUtils.parseBool(fieldName);
				} else if (type == boolean[].class) {
					parsedValue = ParserUtils.parseBools(fieldName);
				} else if (type == int.class || type == Integer.class) {
					parsedValue = ParserUtils.parseInt(fieldName);
				} else if (type == int[].class) {
					parsedValue = ParserUtils.parseInts(fieldName);
				} else if (type == float.class || type == Float.class) {
					parsedValue = ParserUtils.parseFloat(fieldName);
				} else if (type == float[].class) {
					parsedValue = ParserUtils.parseFloats(fieldName);
				} else if (type == Vec2.class) {
					parsedValue = ParserUtils.parseVec2(fieldName);
				} else if (type == Vec3.class) {
					parsedValue = ParserUtils.parseVec3(fieldName);
				} else if (type == Vec3i.class) {
					parsedValue = ParserUtils.parseVec3i(fieldName);
				} else if (type == Vec3Array.class) {
					parsedValue = new Vec3Array(ParserUtils.parseFloats(fieldName));
				} else if (type == Vec4.class) {
					parsedValue = ParserUtils.parseVec4(fieldName);
				} else {
					boolean isList = List.class.isAssignableFrom(type), isMap = Map.class.isAssignableFrom(type);

					if (isList || isMap) {
						if (fieldAccess != null && ((parsedValue = fieldAccess.getField(newFieldName)) != null)) {
							fieldAccess = null; // The existing collection is reused, so it is not set again.
						}

						if (parsedValue == null) {
							parsedValue = type.newInstance();
						}

						// For maps, the value names the enum key type, if any.
						Class<?> maplistkey = isMap && fieldName != null ? resolveClass(context, fieldName) : null;

						// Following fields are added to this object.
						listOrArray = new FieldAccessor(parsedValue, maplistkey, isMap ? 2 : isList ? 1 : 0);
					} else if (type.isEnum()) {
						parsedValue = Enum.valueOf((Class)type, fieldName);
					} else if (type.isArray()) {
						// We're an array, create it!
						Class<?> elementType = type.getComponentType();

						if (Enum[].class.isAssignableFrom(type)) {
							parsedValue = ParserUtils.parseEnums(elementType, fieldName);
						} else {
							int length = ParserUtils.parseInt(fieldName);
							parsedValue = Array.newInstance(elementType, length);

							// Following fields are added to this object.
							listOrArray = new FieldAccessor(parsedValue, elementType, 0);
						}
					} else {
						// Fetch serializer.
						ISerializer<Object> serializer;
						if ((serializer = (ISerializer<Object>)getSerializable(context, type)) != null) {
							HashMap<String, String> attrbs = new HashMap<>();
							attributes.getAttributes(attrbs);
							if (fieldName != null) {
								attrbs.put(Attrib.value.name(), fieldName);
							} else {
								attrbs.remove(Attrib.value.name());
							}
							attrbs.remove(Attrib.name.name());
							attrbs.remove(Attrib.type.name());

							parsedValue = serializer.alloc(attrbs, fieldAccess, newFieldName);
						} else {
							if (!allowDefaultSerializer) {
								throw new UnsupportedOperationException("Class not registered: " + type);
							} else {
								serializer = (ISerializer<Object>)BeanExtractor.serializerOf(type);
								parsedValue = type.newInstance();
							}
						}

						// Following fields are added to this object.
						listOrArray = new FieldAccessor(parsedValue, serializer, 3);
					}
				}
			}
		}

		if (fieldAccess != null) {
			fieldAccess.setField(newFieldName, parsedValue);
		}
		context.fieldAccesses.push(listOrArray);

		return parsedValue;
	}

	/**
	 * Creates a new {@link Context}.
	 */
	public final Context createContext () {
		return new Context();
	}

	/**
	 * Temporary serialization-context that can be used to register custom utility-serializers,
	 * and keeps track of parsed {@link Object objects} and field-accesses.
	 */
	public static class Context {
		private final com.ixledex.util.Array<Object> objects = new com.ixledex.util.Array<>();
		private final com.ixledex.util.Array<IFieldAccess> fieldAccesses = new com.ixledex.util.Array<>();
		private final HashMap<Class<?>, ISerializer<?>> serializers = new HashMap<>();
		private final HashSet<IConverter<Class<?>, String>> classMappers = new HashSet<>();

		private Context() {}

		/**
		 * Pushes the {@link Object} that succeeding calls to
		 * {@code Serializer.parseField(Context, TagAttributes)} fill with field values.
		 */
		public void pushObject(Object object) {
			objects.push(object);
		}

		public void pushField(IFieldAccess fieldAccess) {
			fieldAccesses.push(fieldAccess);
		}

		/**
		 * Returns the last {@link Object} that was pushed onto the context.
		 */
		public Object peekObject() {
			return objects.peek();
		}

		public void pop() {
			if (objects.size() != fieldAccesses.size()) throw new IllegalStateException();
			objects.pop();
			fieldAccesses.pop();
		}

		public void registerSerializable(ISerializer<?> serializer) {
			serializers.put(serializer.getSerializeClass(), serializer);
		}

		public void registerClassMapper(IConverter<Class<?>, String> converter) {
			classMappers.add(converter);
		}
	}

	static final class FieldAccessor implements IFieldAccess {
		private final Object target;
		private final Object source; // Component type (mode 0), enum key type (mode 2) or serializer (mode 3).
		private final int mode; // 0 array, 1 list, 2 map, 3 object handled by a serializer.

		FieldAccessor(Object target, Object source, int mode) {
			this.target = target;
			this.mode = mode;
			this.source = source;
		}

		@Override
		public final Object getField(String fieldName) {
			if (fieldName == null) throw new IllegalArgumentException();
			Object value;
			switch (mode) {
			case 0:
				value = Array.get(target, ParserUtils.parseInt(fieldName));
				break;
			case 1:
				List<Object> items = (List<Object>)target;
				int index = ParserUtils.parseInt(fieldName);
				value = index < items.size() ? items.get(index) : null;
				break;
			case 2:
				Object key = fieldName;
				Class maplistkey;
				if ((maplistkey = (Class)source) != null) {
					key = Enum.valueOf(maplistkey, fieldName);
				}
				value = ((Map<Object, Object>)target).get(key);
				break;
			case 3:
				ISerializer<Object> serializer = (ISerializer<Object>)source;
				value = serializer.getField(target, fieldName);
				break;
			default:
				value = null;
			}
			return value;
		}

		@Override
		public final void setField(String fieldName, Object value) {
			switch (mode) {
			case 0:
				Array.set(target, ParserUtils.parseInt(fieldName), value);
				break;
			case 1:
				// A list is read into an empty one: it grows to the written index.
				List<Object> list = (List<Object>)target;
				int index = ParserUtils.parseInt(fieldName);
				while (list.size() <= index) list.add(null);
				list.set(index, value);
				break;
			case 2:
				Object key = fieldName;
				Class maplistkey;
				if ((maplistkey = (Class)source) != null) {
					key = Enum.valueOf(maplistkey, fieldName);
				}
				((Map<Object, Object>)target).put(key, value);
				break;
			case 3:
				ISerializer<?> serializer = (ISerializer<?>)source;
				try {
					((ISerializer<Object>)serializer).setField(target, fieldName, value);
				} catch (Exception unexpectedCase) {
					if (!(unexpectedCase.getCause() instanceof UnsupportedOperationException)) {
						Log.printStack(unexpectedCase);
					}
				}
			}
		}
	}

	static final class KeyFrameSerializer implements ISerializer<KeyFrame> {
		@Override
		public final Class<KeyFrame> getSerializeClass() {
			return KeyFrame.class;
		}

		@Override
		public final String getSerializeType() {
			return getSerializeClass().getName();
		}

		@Override
		public final int getNumFields() {
			return 2;
		}

		@Override
		public final String getFieldName(int idx) {
			switch (idx) {
			case 0: return "times";
			case 1: return "values";
			default: throw new IllegalStateException();
			}
		}

		@Override
		public final Class<?> getFieldType(int idx) {
			switch (idx) {
			case 0: return float[].class;
			case 1: return float[].class;
			default: throw new IllegalStateException();
			}
		}

		@Override
		public final boolean isDefaultValue (String fieldName, Object fieldValue) {
			float[] val;
			switch (fieldName) {
			case "times":
			case "values":
				if ((val = (float[])fieldValue) == null || val.length == 0) return true;
				break;
			}
			return false;
		}

		@Override
		public final void setFieldActive (String fieldName, boolean keep) {
			if (!keep) throw new UnsupportedOperationException();
		}

		@Override
		public final boolean isFieldActive (String fieldName) {
			return true;
		}

		@Override
		public final Object getField (KeyFrame keyFrame, String fieldName) {
			int count;
			switch (fieldName) {
			case "times":
				float[] times = new float[count = keyFrame.size()];
				for (int idx = 0; idx < count; idx++) {
					times[idx] = keyFrame.getTimeAt(idx);
				}
				return times;
			case "values":
				float[] values = new float[count = keyFrame.size()];
				for (int idx = 0; idx < count; idx++) {
					values[idx] = ((Percent)keyFrame.getValueAt(idx)).get();
				}
				return values;
			}
			return null;
		}

		@Override
		public final KeyFrame alloc (Map<String, String> attributes, IFieldAccess fieldAccess, String objectName) throws Exception {
			return new KeyFrame();
		}

		@Override
		public final Map<String, String> getAttributes (KeyFrame keyFrame) {
			return null;
		}

		@Override
		public final boolean setField (KeyFrame keyFrame, String fieldName, Object fieldValue) throws Exception {
			float[] values;
			switch (fieldName) {
			case "times":
				times: {
					values = (float[])fieldValue;
					for (int idx = 0; idx < values.length; ++idx) {
						keyFrame.insertOrdered(values[idx], new Percent() , idx);
					}
				}
				return true;
			case "values":
				values: {
					float[] val = (float[])fieldValue;
					if (keyFrame.size() == val.length) {
						for (int idx = 0; idx < val.length; ++idx) {
							keyFrame.setValueAt(idx, new Percent(val[idx]));
						}
					}
				}
				return true;
			}
			return false;
		}
	}

	static enum ValueType {
		Boolean, Booleans, Int, Ints, Float, Floats, Vec2, Vec3i, Vec3, Vec3Array, Vec4, Color3, String
	}
}
