/*
 * Introspects the bean class once, keeping each property that has both a read and a write method,
 * keyed by name, plus a list of active names. Index-based calls (count, name, type) go through
 * that active list, while getField and setField look properties up by name, so an inactive
 * property can still be read or set directly. Default checks lazily build one instance and compare
 * its property value with the given one.
 */
package com.ixledex.serialize.api;

import com.ixledex.serialize.api.Serializer.IFieldAccess;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The default {@link ISerializer} of a bean: its fields are the properties that have both a public
 * getter and setter, in name order, and a new object made by the no-argument constructor tells
 * default values.
 */
public final class BeanExtractor<T> implements ISerializer<T> {
	private final Class<T> type;
	private final Map<String, PropertyDescriptor> properties = new HashMap<>();
	/**
	 * Field index i means the i-th name here, so deactivating a field shifts the indices of later
	 * ones.
	 */
	private final ArrayList<String> active = new ArrayList<>();
	private T defaults;

	private BeanExtractor(final Class<T> type) {
		this.type = type;
		try {
			for (final PropertyDescriptor p : Introspector.getBeanInfo(type).getPropertyDescriptors()) {
				if (p.getReadMethod() != null && p.getWriteMethod() != null) {
					this.properties.put(p.getName(), p);
					this.active.add(p.getName());
				}
			}
		} catch (final IntrospectionException e) {
			throw new IllegalArgumentException(type.getName(), e);
		}
	}

	/** A new serializer of the bean class, all its properties active. */
	public static <T> BeanExtractor<T> serializerOf(final Class<T> type) {
		return new BeanExtractor<>(type);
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
		return this.properties.get(this.active.get(index)).getPropertyType();
	}

	@Override
	public boolean isDefaultValue(final String fieldName, final Object value) {
		try {
			// Built on the first default check and then reused; if construction fails, defaults
			// stays null, so each later call tries again.
			if (this.defaults == null) {
				this.defaults = this.type.getConstructor().newInstance();
			}
		} catch (final ReflectiveOperationException e) {
			// With no usable no-argument constructor, nothing counts as default, so every value
			// gets written.
			return false;
		}
		// deepEquals compares arrays element by element, e.g. two int[]{1, 2} match; an unknown
		// name reads null, so only a null value counts as its default.
		return Objects.deepEquals(getField(this.defaults, fieldName), value);
	}

	@Override
	public void setFieldActive(final String fieldName, final boolean keep) {
		// Removing first keeps a repeated activation from listing the name twice; the sort
		// restores name order, and unknown names never become active.
		this.active.remove(fieldName);
		if (keep && this.properties.containsKey(fieldName)) {
			this.active.add(fieldName);
			this.active.sort(null);
		}
	}

	@Override
	public boolean isFieldActive(final String fieldName) {
		return this.active.contains(fieldName);
	}

	@Override
	public Object getField(final T object, final String fieldName) {
		final PropertyDescriptor p = this.properties.get(fieldName);
		try {
			return p == null ? null : p.getReadMethod().invoke(object);
		} catch (final IllegalAccessException | InvocationTargetException e) {
			throw new IllegalStateException("reading " + fieldName + " of " + this.type.getName(), e);
		}
	}

	@Override
	public T alloc(final Map<String, String> attributes, final IFieldAccess fieldAccess, final String objectName)
			throws Exception {
		// Attributes are ignored; values arrive afterwards through setField.
		return this.type.getConstructor().newInstance();
	}

	@Override
	public Map<String, String> getAttributes(final T object) {
		return null;
	}

	@Override
	public boolean setField(final T object, final String fieldName, final Object value) throws Exception {
		final PropertyDescriptor p = this.properties.get(fieldName);
		if (p == null) {
			return false;
		}
		p.getWriteMethod().invoke(object, value);
		return true;
	}
}
