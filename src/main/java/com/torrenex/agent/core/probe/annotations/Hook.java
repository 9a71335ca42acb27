package com.torrenex.agent.core.probe.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Declares a handler name of an interceptor with the value types it passes.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Hook {
	/**
	 * Both value types default to VOID when not given.
	 */
	String name();

	int access() default 0;

	ValueType parameterType() default ValueType.VOID;

	ValueType returnType() default ValueType.VOID;
}
