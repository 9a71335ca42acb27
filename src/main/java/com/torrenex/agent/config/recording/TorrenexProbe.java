package com.torrenex.agent.config.recording;

/**
 * The probes of the agent; the id names a probe in the REST API, the probe type marks the payloads
 * (CallerEntry.getType()) that the probe records.
 */
public enum TorrenexProbe {
	/**
	 * Ids and probe types must stay unique, since the lookups return the first match.
	 */
	MONGODB("mongodb", 1, "MongoDB", true), JPA("jpa", 2, "JPA", true), PROCESSES("processes", 3, "Process", false);

	private final String id;
	private final int probeType;
	private final String displayName;
	private final boolean showInGraph;

	TorrenexProbe(String id, int probeType, String displayName, boolean showInGraph) {
		this.id = id;
		this.probeType = probeType;
		this.displayName = displayName;
		this.showInGraph = showInGraph;
	}

	public String getId() {
		return id;
	}

	public int getProbeType() {
		return probeType;
	}

	/**
	 * Whether the transaction graph shows the probe's payloads as vertices.
	 */
	public boolean isShowInGraph() {
		return showInGraph;
	}

	/**
	 * The description of a payload vertex of this probe in the graph.
	 */
	public String getVerboseGraphDescription(String description) {
		// Example: MONGODB with "find" gives "MongoDB: find".
		return displayName + ": " + description;
	}

	/**
	 * Returns null for an unknown id.
	 */
	public static TorrenexProbe getById(String id) {
		// A linear search; a null id matches nothing and gives null.
		for (TorrenexProbe probe : values()) {
			if (probe.id.equals(id)) {
				return probe;
			}
		}
		return null;
	}

	/**
	 * Returns null for an unknown probe type.
	 */
	public static TorrenexProbe getByType(int probeType) {
		for (TorrenexProbe probe : values()) {
			if (probe.probeType == probeType) {
				return probe;
			}
		}
		return null;
	}
}
