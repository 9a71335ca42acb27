package com.torrenex.data.transactions;

/**
 * The kinds of transaction trees that are stored, each in its own tables.
 */
public enum TransactionDataType {
	TRANSACTION, OVERDUE, END_USER;

	/**
	 * The type whose stored times tell where the latest data is: the transaction trees, which are
	 * stored for every recording interval, while overdue and end-user rows only exist when there
	 * were such trees.
	 */
	public TransactionDataType getCurrentCheckType() {
		// Every type answers TRANSACTION, so overdue and end-user views find their latest data
		// from the transaction rows.
		return TRANSACTION;
	}

	/**
	 * Whether empty nodes are removed after loading: overdue trees keep nodes of transactions that
	 * had not yet ended, which may be empty.
	 */
	public boolean isRemoveEmpty() {
		// Only OVERDUE; the other types keep their empty nodes.
		return this == OVERDUE;
	}
}
