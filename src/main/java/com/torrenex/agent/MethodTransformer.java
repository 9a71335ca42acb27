package com.torrenex.agent;

/**
 * Changes the method names that the agent records.
 */
public interface MethodTransformer {
	/**
	 * Gives the name to record for this method of that class and description.
	 */
	String transformMethod(String className, String methodName, String methodDescription) throws Exception;
}
