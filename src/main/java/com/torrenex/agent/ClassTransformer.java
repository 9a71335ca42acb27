package com.torrenex.agent;

/**
 * Changes the class names that the agent records.
 */
public interface ClassTransformer {
	/**
	 * Gives the name to record in place of className.
	 */
	String transform(String className) throws Exception;
}
