package com.torrenex.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * One part of a transaction's name: the class name, the parameter or a text.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface NamingRule {
	// The empty target allows this annotation only as a member of another one, such as
	// Instrumented.naming. Without a value, a rule is a text.
	NamingRuleType value() default NamingRuleType.TEXT;

	String text() default "";

	enum NamingRuleType {
		CLASS, PARAMETER, TEXT
	}
}
