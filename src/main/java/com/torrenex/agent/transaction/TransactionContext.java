package com.torrenex.agent.transaction;

/**
 * A running transaction: what it is and when it started, in System.nanoTime.
 */
public class TransactionContext {
	private final TransactionInfo info;
	private final long startNanos;

	public TransactionContext(TransactionInfo info, long startNanos) {
		this.info = info;
		this.startNanos = startNanos;
	}

	public TransactionInfo getInfo() {
		return info;
	}

	public long getStartNanos() {
		return startNanos;
	}
}
