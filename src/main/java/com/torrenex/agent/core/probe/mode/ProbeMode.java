/*
 * Three modes: UNCHANGED, ENABLED and DISABLED, with no further behavior.
 */
package com.torrenex.agent.core.probe.mode;

public enum ProbeMode {
	UNCHANGED, ENABLED, DISABLED
}
