package com.torrenex.agent.core.probe.model;

/**
 * A telemetry of a probe: type 2 counts the running hotspots, 3 the events, 4 sums their values,
 * 5 their mean duration; the value is kept in the handler's slot.
 */
public class MetricRule {
	/**
	 * The telemetry's name, passed on unchanged.
	 */
	private final String name;
	private final int type;
	private final int slot;

	/**
	 * The type picks how the value is kept, as listed above; neither type nor slot is checked
	 * here.
	 */
	public MetricRule(String name, int type, int slot) {
		this.name = name;
		this.type = type;
		this.slot = slot;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public int getSlot() {
		return slot;
	}
}
