package com.torrenex.agent.transaction;

import com.torrenex.data.transactions.TransactionTree;

/**
 * A running transaction: what it is, when it started, in System.nanoTime, the transaction of its
 * thread it runs in (or null) and, under a root node, what it collected so far: its finished
 * nested transactions and the payloads of the probes.
 */
public class TransactionContext {
	private final TransactionInfo info;
	private final long startNanos;
	/**
	 * Null for a transaction that runs outside any other on its thread; such a transaction goes
	 * into the interval's tree directly.
	 */
	private final TransactionContext parent;
	/**
	 * Filled by TransactionCollector with the nested transactions that end while this one runs,
	 * and merged into the interval when this one ends.
	 */
	private final TransactionTree collected = new TransactionTree();

	public TransactionContext(TransactionInfo info, long startNanos, TransactionContext parent) {
		this.info = info;
		this.startNanos = startNanos;
		this.parent = parent;
	}

	public TransactionInfo getInfo() {
		return info;
	}

	public long getStartNanos() {
		return startNanos;
	}

	public TransactionContext getParent() {
		return parent;
	}

	public TransactionTree getCollected() {
		return collected;
	}
}
