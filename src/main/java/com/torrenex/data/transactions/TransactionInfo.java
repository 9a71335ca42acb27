/*
 * Identifies a transaction by name and type, with equality and hashing on both so that collections
 * of these infos hold each transaction once.
 */
package com.torrenex.data.transactions;

import com.torrenex.agent.config.transactions.TransactionType;

import java.util.Objects;

/**
 * A transaction by its name and type.
 */
public class TransactionInfo {
	private final String name;
	private final TransactionType type;

	public TransactionInfo(String name, TransactionType type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public TransactionType getType() {
		return type;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TransactionInfo))
			return false;
		TransactionInfo other = (TransactionInfo) o;
		// Equal only when names and types both match; a node of the same name but another type
		// counts as a different transaction.
		return name.equals(other.name) && type == other.type;
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, type);
	}
}
