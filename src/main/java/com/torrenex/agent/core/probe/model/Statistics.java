package com.torrenex.agent.core.probe.model;

import com.torrenex.agent.core.probe.annotations.ValueType;

/**
 * The kind of values a probe's events carry: timed calls.
 */
public class Statistics {
	/**
	 * Always TIMED, so every event of a probe is treated as a timed call.
	 */
	public ValueType getValueType() {
		return ValueType.TIMED;
	}
}
