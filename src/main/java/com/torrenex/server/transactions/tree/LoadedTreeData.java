package com.torrenex.server.transactions.tree;

/**
 * The counts of a tree merged from stored trees: the summary is the number of VMs they came from,
 * the details the number of stored trees.
 */
public class LoadedTreeData {
	private final int summary;
	private final int details;

	public LoadedTreeData(int summary, int details) {
		this.summary = summary;
		this.details = details;
	}

	public int getSummary() {
		return summary;
	}

	public int getDetails() {
		return details;
	}
}
