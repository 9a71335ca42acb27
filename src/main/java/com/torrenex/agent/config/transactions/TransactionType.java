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
	SAMPLE_REMOTE(1),
	/**
	 * A node of a transaction tree that stands for a VM, holding that VM's trees.
	 */
	VM(2),
	/**
	 * A node of a transaction tree that holds the calls made outside any transaction.
	 */
	CALL_WITHOUT_TRANSACTION(3),
	/**
	 * An entry node of a transaction tree that a call from another VM started; its name is the
	 * caller's call site (CallSiteInfo.toString()) and the transactions it ran are its children.
	 */
	EXECUTION_SITE(4),
	/**
	 * The top node of an end-user tree, named by the end user.
	 */
	END_USER(5);

	/**
	 * Stored as a short; ids must stay stable and unique.
	 */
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
		// Unknown ids give null, which callers must handle.
		for (TransactionType type : values()) {
			if (type.id == id)
				return type;
		}
		return null;
	}
}
