package com.torrenex.agent.core.support.reflect;

import java.lang.reflect.Method;

/**
 * Finds classes of a host library by name, and their methods; failures give null, never throw.
 */
public final class Lookup {
	private Lookup() {
	}

	/**
	 * The class named name, as seen from the class loader of context (a Class or any object).
	 */
	public static TypeRef findType(Object context, String name) {
		// A Class is used as it is and any other object by its class, so either can choose the
		// loader.
		Class<?> from = context instanceof Class ? (Class<?>) context : context.getClass();
		try {
			// Passing false loads the class without initializing it.
			return new TypeRef(Class.forName(name, false, from.getClassLoader()), null);
		} catch (Throwable t) {
			return new TypeRef(null, null);
		}
	}

	/**
	 * The public or declared method (of the class or a superclass), made accessible.
	 */
	public static TypeRef findMethod(TypeRef ref, String name, Class<?>[] params) {
		// The nearest declaring class wins; a null type skips the loop and gives no method.
		for (Class<?> c = ref.type; c != null; c = c.getSuperclass()) {
			try {
				Method m = c.getDeclaredMethod(name, params);
				m.setAccessible(true);
				return new TypeRef(ref.type, m);
			} catch (Throwable t) {
			}
		}
		return new TypeRef(ref.type, null);
	}
}
