package com.torrenex.agent.core.probe.model;

/**
 * Binds an object (e.g. a stream) to the hotspot of another object (its process).
 */
public class ReferenceEntry implements ObjectEntry {
	private final Hotspot hotspot;

	public ReferenceEntry(Hotspot hotspot) {
		this.hotspot = hotspot;
	}

	@Override
	public Hotspot getHotspot() {
		return hotspot;
	}

	@Override
	public int getId() {
		// This entry has no id of its own; it always reports the referenced hotspot's id.
		return hotspot.getId();
	}
}
