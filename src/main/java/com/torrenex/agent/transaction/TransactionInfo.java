package com.torrenex.agent.transaction;

import com.torrenex.agent.config.transactions.TransactionType;

/**
 * A transaction of the monitored program: its name, as its naming rules give it, and its type.
 */
public class TransactionInfo {
	private final String name;
	private final TransactionType type;

	public TransactionInfo(String name, TransactionType type) {
		// The name is kept as given, and TransactionCollector keys its tree nodes by it.
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public int getTypeId() {
		return type.getId();
	}

	@Override
	public String toString() {
		return name;
	}
}
