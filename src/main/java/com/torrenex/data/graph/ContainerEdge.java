package com.torrenex.data.graph;

import java.util.Objects;

/**
 * An edge of the transaction graph from a calling vertex to a called one, weighted by the count
 * and time of the calls. Edges are equal by their vertex ids.
 */
public class ContainerEdge {
	public String startNode;
	public String endNode;
	private long count;
	private long time;

	/**
	 * Returns this for chaining. Count and time are not reset.
	 */
	public ContainerEdge init(String startNode, String endNode) {
		this.startNode = startNode;
		this.endNode = endNode;
		return this;
	}

	/**
	 * Adds to the totals, so calls for the same vertex pair accumulate.
	 */
	public void addValues(long count, long time) {
		this.count += count;
		this.time += time;
	}

	public long getCount() {
		return count;
	}

	public long getTime() {
		return time;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ContainerEdge))
			return false;
		ContainerEdge other = (ContainerEdge) o;
		// Count and time are left out, so edges with different totals are equal. Changing
		// startNode or endNode while the edge is in a hash set breaks lookup.
		return Objects.equals(startNode, other.startNode) && Objects.equals(endNode, other.endNode);
	}

	@Override
	public int hashCode() {
		return Objects.hash(startNode, endNode);
	}

	@Override
	public String toString() {
		return startNode + "->" + endNode + ": " + count + " / " + time;
	}
}
