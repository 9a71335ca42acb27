/*
 * Wraps one transaction tree as cursor data; the package-private no-argument constructor leaves
 * the tree null.
 */
package com.torrenex.data.transactions;

/**
 * A transaction tree loaded for a cursor.
 */
public class TransactionTreeData extends TransactionData {
	private TransactionTree transactionTree;

	TransactionTreeData() {
	}

	public TransactionTreeData(TransactionTree transactionTree) {
		this.transactionTree = transactionTree;
	}

	public TransactionTree getTransactionTree() {
		return transactionTree;
	}
}
