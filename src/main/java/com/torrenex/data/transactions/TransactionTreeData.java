package com.torrenex.data.transactions;

public class TransactionTreeData {
	private final TransactionTree transactionTree;

	public TransactionTreeData(TransactionTree transactionTree) {
		this.transactionTree = transactionTree;
	}

	public TransactionTree getTransactionTree() {
		return transactionTree;
	}
}
