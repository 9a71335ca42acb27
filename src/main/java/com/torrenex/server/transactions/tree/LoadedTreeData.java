package com.torrenex.server.transactions.tree;

/**
 * The counts of a tree merged from stored trees: the number of VMs they came from and the number of
 * stored trees.
 */
public class LoadedTreeData {
	/**
	 * Immutable: both counts are set once, in the constructor.
	 */
	private final int vmCount;
	private final int treeCount;

	public LoadedTreeData(int vmCount, int treeCount) {
		this.vmCount = vmCount;
		this.treeCount = treeCount;
	}

	public int getVmCount() {
		return vmCount;
	}

	public int getTreeCount() {
		return treeCount;
	}
}
