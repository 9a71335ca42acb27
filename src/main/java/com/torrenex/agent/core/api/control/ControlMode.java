package com.torrenex.agent.core.api.control;

/**
 * How a registered control samples its matching events.
 */
public enum ControlMode {
	/**
	 * ControlDefinition.read looks these up by name, so renaming a constant breaks reading.
	 */
	COUNT, THROUGHPUT
}
