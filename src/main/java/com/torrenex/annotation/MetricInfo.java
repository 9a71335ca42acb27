package com.torrenex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a static getter whose value is a telemetry: the telemetry's name and the line within it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MetricInfo {
	/**
	 * Both members are required; neither has a default.
	 */
	String value();

	String line();
}
