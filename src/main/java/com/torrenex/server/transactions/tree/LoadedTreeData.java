package com.torrenex.server.transactions.tree;

import com.torrenex.data.transactions.TransactionTree;

/**
 * A tree merged from stored trees: the summary is the number of VMs they came from, the details
 * the number of stored trees.
 */
public class LoadedTreeData {
	private final TransactionTree tree;
	private final int summary;
	private final int details;

	public LoadedTreeData(TransactionTree tree, int summary, int details) {
		this.tree = tree;
		this.summary = summary;
		this.details = details;
	}

	public TransactionTree getTree() {
		return tree;
	}

	public int getSummary() {
		return summary;
	}

	public int getDetails() {
		return details;
	}
}
