package com.ixledex.serialize.api;

import com.ixledex.serialize.api.Serializer.IFieldAccess;

import java.util.Map;

/**
 * Reads and writes the objects of one class for {@link Serializer}: attributes go on the object's
 * tag, each field becomes a child "field" tag.
 */
public interface ISerializer<T> {
	Class<T> getSerializeClass();

	/** The type name written in the type attribute. */
	String getSerializeType();

	int getNumFields();

	String getFieldName(int index);

	Class<?> getFieldType(int index);

	/** True when value need not be written because a new object holds it already. */
	boolean isDefaultValue(String fieldName, Object value);

	/** Leaves the field out of (keep false) or back in the fields this serializer handles. */
	void setFieldActive(String fieldName, boolean keep);

	boolean isFieldActive(String fieldName);

	Object getField(T object, String fieldName);

	/** Creates the object of a tag from its attributes (value included), before its fields are read. */
	T alloc(Map<String, String> attributes, IFieldAccess fieldAccess, String objectName) throws Exception;

	/** Attributes written on the object's tag, or null for none. */
	Map<String, String> getAttributes(T object);

	/** False when the object has no such field. */
	boolean setField(T object, String fieldName, Object value) throws Exception;
}
