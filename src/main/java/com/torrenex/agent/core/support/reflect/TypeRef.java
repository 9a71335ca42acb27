package com.torrenex.agent.core.support.reflect;

import java.lang.reflect.Method;

/**
 * A class found by name (null if absent) and, from {@link Lookup#findMethod}, one of its methods.
 */
public class TypeRef {
	public final Class<?> type;
	/**
	 * Null when no method was looked up or none was found.
	 */
	public final Method method;

	public TypeRef(Class<?> type, Method method) {
		this.type = type;
		this.method = method;
	}
}
