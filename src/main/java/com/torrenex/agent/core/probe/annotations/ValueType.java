package com.torrenex.agent.core.probe.annotations;

/**
 * A value kind: of a hook's parameter or result, or of a probe's statistics (TIMED).
 */
public enum ValueType {
	/**
	 * Hook uses VOID as the default for both of its value types.
	 */
	VOID, OBJECT, INT, TIMED
}
