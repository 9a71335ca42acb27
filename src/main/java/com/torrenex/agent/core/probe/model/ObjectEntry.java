package com.torrenex.agent.core.probe.model;

/**
 * What an object is bound to in a handler: its hotspot, or a reference to another's.
 */
public interface ObjectEntry {
	Hotspot getHotspot();

	/**
	 * A reference entry gives the referenced hotspot's id, so both bound objects share one id.
	 */
	int getId();
}
