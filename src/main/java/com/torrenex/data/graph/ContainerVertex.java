package com.torrenex.data.graph;

import com.torrenex.agent.config.recording.TorrenexProbe;

/**
 * A vertex of the transaction graph. Its id says what it stands for: "V&lt;vm id&gt;" a VM,
 * "G&lt;vm id&gt;" a pool group, "W" the world (callers outside any known VM), "P&lt;probe
 * type&gt;" all payloads of a probe and "P&lt;probe type&gt;_&lt;short id&gt;" one payload.
 * Vertices are equal by id.
 */
public class ContainerVertex {
	public String id;
	public String description;
	public String groupId;
	public boolean incomingFromVm;
	public boolean outgoingToVm;

	/**
	 * The id stays null until an init method or a direct assignment sets it.
	 */
	public ContainerVertex() {
	}

	public ContainerVertex(String id) {
		this.id = id;
	}

	public ContainerVertex initVM(long vmId) {
		id = "V" + vmId;
		return this;
	}

	public ContainerVertex initGroup(long groupVmId) {
		id = "G" + groupVmId;
		return this;
	}

	public ContainerVertex initWorld() {
		id = "W";
		return this;
	}

	public ContainerVertex initPayload(TorrenexProbe probe, String shortId) {
		// Without a short id this gives "P<type>", the vertex of all payloads of the probe.
		id = "P" + probe.getProbeType() + (shortId == null ? "" : "_" + shortId);
		return this;
	}

	public ContainerVertexType getVertexType() {
		// Throws on an empty or null id. Any unknown first letter counts as the world.
		switch (id.charAt(0)) {
		case 'V':
			return ContainerVertexType.VM;
		case 'G':
			return ContainerVertexType.GROUP;
		case 'P':
			return ContainerVertexType.PROBE;
		default:
			return ContainerVertexType.WORLD;
		}
	}

	/**
	 * The id of the VM or group, else -1.
	 */
	public long getVMId() {
		ContainerVertexType type = getVertexType();
		// Parses everything after the first letter: "V42" gives 42 and "G7" gives 7.
		return type.containsVms() ? Long.parseLong(id.substring(1)) : -1;
	}

	/**
	 * The probe of a payload vertex, else null.
	 */
	public TorrenexProbe getProbe() {
		if (getVertexType() != ContainerVertexType.PROBE)
			return null;
		int end = id.indexOf('_');
		// Both "P3_abc" and "P3" give probe type 3.
		return TorrenexProbe.getByType(Integer.parseInt(id.substring(1, end < 0 ? id.length() : end)));
	}

	@Override
	public boolean equals(Object o) {
		// Throws NullPointerException while this id is null.
		return o instanceof ContainerVertex && id.equals(((ContainerVertex) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id + " " + description;
	}
}
