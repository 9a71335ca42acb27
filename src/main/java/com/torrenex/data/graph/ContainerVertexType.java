package com.torrenex.data.graph;

/**
 * What a vertex of the transaction graph stands for.
 */
public enum ContainerVertexType {
	/**
	 * Only VM and GROUP ids carry a VM id after their letter.
	 */
	VM(true), GROUP(true), WORLD(false), PROBE(false);

	private final boolean containsVms;

	ContainerVertexType(boolean containsVms) {
		this.containsVms = containsVms;
	}

	public boolean containsVms() {
		return containsVms;
	}
}
