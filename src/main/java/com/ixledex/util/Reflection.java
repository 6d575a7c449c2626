package com.ixledex.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class Reflection {
	private Reflection() {
	}
	
	/**
	 * Fields of every visibility declared by type and all its superclasses, the subclass ones first.
	 */
	public static Array<Field> getAllFields(final Class<?> type) {
		final Array<Field> fields = new Array<>();
		for(Class<?> c = type; c != null; c = c.getSuperclass())
			for(final Field f : c.getDeclaredFields()) fields.add(f);
		return fields;
	}
	
	/**
	 * The no-argument method of that name, of any visibility, declared by type or the nearest
	 * superclass; it is made accessible so it can be invoked.
	 */
	public static Method getMethod(final Class<?> type, final String name) throws NoSuchMethodException {
		for(Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				final Method m = c.getDeclaredMethod(name);
				m.setAccessible(true);
				return m;
			} catch(final NoSuchMethodException e) {
				// look in the superclass
			}
		}
		throw new NoSuchMethodException(type.getName() + "." + name);
	}
}
