package com.torrenex.agent.config.recording;

/**
 * The probes of the agent; the id names a probe in the REST API.
 */
public enum TorrenexProbe {
	MONGODB("mongodb", 1), JPA("jpa", 2), PROCESSES("processes", 3);

	private final String id;
	private final int probeType;

	TorrenexProbe(String id, int probeType) {
		this.id = id;
		this.probeType = probeType;
	}

	public String getId() {
		return id;
	}

	public int getProbeType() {
		return probeType;
	}

	/**
	 * Returns null for an unknown id.
	 */
	public static TorrenexProbe getById(String id) {
		for (TorrenexProbe probe : values()) {
			if (probe.id.equals(id)) {
				return probe;
			}
		}
		return null;
	}
}
