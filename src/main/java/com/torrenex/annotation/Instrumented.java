package com.torrenex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method as a transaction of the monitored program, named by its naming rules.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Instrumented {
	/**
	 * With no rules, the name is class.method.
	 */
	NamingRule[] naming() default {};

	/**
	 * Named by StoreTransactionsTask; the agent does not read it.
	 */
	String group() default "";
}
