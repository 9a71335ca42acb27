/*
 * Resolves class, method and field handles lazily through Lookup and reflection, then reads fields
 * or calls no-argument methods through them, turning any failure into null. A caller stores each
 * result back over its sentinel; a null result is not the sentinel, so a failed lookup is not
 * repeated.
 */
package com.torrenex.agent.core.support.reflect;

import com.torrenex.agent.probe.ProbeControl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflective handles resolved once, on first use: each starts as a NOT_RESOLVED sentinel and
 * becomes the handle found or null. Calls through a null handle or on null give null.
 */
public class Handles {
	/**
	 * Any member of this class can serve as a sentinel, since the resolve methods compare by
	 * identity only.
	 */
	public static final Class<?> NOT_RESOLVED_CLASS = Handles.class;
	public static final Method NOT_RESOLVED_METHOD = Handles.class.getDeclaredMethods()[0];
	public static final Field NOT_RESOLVED_FIELD = Handles.class.getDeclaredFields()[0];

	public Class<?> resolveClass(Class<?> current, Object context, String name) {
		return current == NOT_RESOLVED_CLASS ? Lookup.findType(context, name).type : current;
	}

	public Method resolveMethod(Method current, Class<?> type, String name) {
		// Only a no-argument method is found, matching invoke, which passes no arguments.
		return current == NOT_RESOLVED_METHOD ? (type == null ? null : Lookup.findMethod(new TypeRef(type, null), name, new Class<?>[0]).method) : current;
	}

	public Field resolveField(Field current, Class<?> type, String name) {
		if (current != NOT_RESOLVED_FIELD) {
			return current;
		}
		// Walks up the superclasses, since getDeclaredField sees only the fields a class itself
		// declares.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (Throwable t) {
			}
		}
		return null;
	}

	public Object readField(Field field, Object target) {
		try {
			return field == null || target == null ? null : field.get(target);
		} catch (Throwable t) {
			ProbeControl.logError(t);
			return null;
		}
	}

	public Object invoke(Method method, Object target) {
		try {
			return method == null || target == null ? null : method.invoke(target);
		} catch (Throwable t) {
			ProbeControl.logError(t);
			return null;
		}
	}
}
