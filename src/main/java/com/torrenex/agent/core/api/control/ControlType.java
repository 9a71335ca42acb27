package com.torrenex.agent.core.api.control;

/**
 * What a registered control selects: hotspots, or control objects by description or by id.
 */
public enum ControlType {
	/**
	 * ControlDefinition.read looks these up by constant name; ProbeData reports all of them.
	 */
	HOTSPOT, CONTROL_OBJECT_FROM_DESCRIPTION, CONTROL_OBJECT_FROM_ID
}
