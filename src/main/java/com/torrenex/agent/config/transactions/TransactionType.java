package com.torrenex.agent.config.transactions;

/**
 * The kinds of transactions, stored by their ids.
 */
public enum TransactionType {
	/**
	 * A transaction detected in a VM.
	 */
	TRANSACTION(0),
	/**
	 * The part of a transaction that a call from another VM started; its sample is attached to the
	 * caller's sample, never stored on its own.
	 */
	SAMPLE_REMOTE(1);

	private final short id;

	TransactionType(int id) {
		this.id = (short) id;
	}

	public short getId() {
		return id;
	}

	/**
	 * The type with that id, or null.
	 */
	public static TransactionType fromId(int id) {
		for (TransactionType type : values()) {
			if (type.id == id)
				return type;
		}
		return null;
	}
}
