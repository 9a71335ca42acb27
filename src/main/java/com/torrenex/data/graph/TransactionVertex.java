/*
 * The object is filled in through init, which returns this so calls can be chained. Equality and
 * hash cover all three fields, and the container vertex is compared by its id, so these objects
 * can serve as map keys.
 */
package com.torrenex.data.graph;

import java.util.Objects;

/**
 * A transaction inside a container vertex, or a call site of it. Equal by all three values.
 */
public class TransactionVertex {
	private ContainerVertex containerVertex;
	private String transactionName;
	private boolean callSite;

	public TransactionVertex init(ContainerVertex containerVertex, String transactionName, boolean callSite) {
		this.containerVertex = containerVertex;
		this.transactionName = transactionName;
		this.callSite = callSite;
		return this;
	}

	public ContainerVertex getContainerVertex() {
		return containerVertex;
	}

	public String getTransactionName() {
		return transactionName;
	}

	public boolean isCallSite() {
		return callSite;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TransactionVertex))
			return false;
		TransactionVertex other = (TransactionVertex) o;
		// Objects.equals accepts a null container or name, so two vertices that were never
		// initialized are equal.
		return Objects.equals(containerVertex, other.containerVertex) && Objects.equals(transactionName, other.transactionName) && callSite == other.callSite;
	}

	@Override
	public int hashCode() {
		// The hash uses the same fields as equals. Calling init again on a vertex that is already
		// in a hash set or map changes its hash.
		return Objects.hash(containerVertex, transactionName, callSite);
	}
}
