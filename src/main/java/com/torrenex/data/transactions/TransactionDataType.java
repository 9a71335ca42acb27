package com.torrenex.data.transactions;

/**
 * The kinds of transaction trees that are stored, each in its own tables.
 */
public enum TransactionDataType {
	TRANSACTION, OVERDUE, END_USER
}
