package com.torrenex.agent.probe;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a hook method of an interceptor: it is called for the rules whose handler name is one of
 * value, at the method's entry, normal exit or exceptional exit (one or more of them). Its parameters are: at EXIT the result
 * (if it wants one) and at ERROR the exception, then the method's class and receiver (null if
 * static), then the arguments the rule captures (missing ones are null or 0).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Handler {
	/**
	 * These values index Site.hooks and are added to site * 3 in a hook number, so they must stay
	 * 0 to 2.
	 */
	int ENTRY = 0, EXIT = 1, ERROR = 2;

	String[] value();

	/**
	 * By default a hook runs only at normal exit.
	 */
	int[] at() default EXIT;
}
