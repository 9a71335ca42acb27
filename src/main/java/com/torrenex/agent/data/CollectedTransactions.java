package com.torrenex.agent.data;

import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.tree.node.NodeStatus;
import com.torrenex.data.transactions.TransactionTree;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The transactions an agent collected in one recording interval (a minute), sent to the server,
 * which stores them with {@code TransactionLoader.store(VM, CollectedTransactions)}.
 * <p>
 * The agent fills the transaction tree and the overdue tree (transactions that ran past their
 * overdue limit): under each root, one node per transaction name and status, with its count, its
 * time in ns (nested transactions' time included), its nested transactions and the probes'
 * payloads. The end-user trees and the metadata are stored as well, but the agent leaves them
 * empty, and the policy is always "default". The roots need no count or time: the server sets
 * them to the sums of their top-level nodes. Start and end are in ms since 1970.
 */
public class CollectedTransactions implements Serializable {
	private static final long serialVersionUID = 1L;

	private final long startTime;
	private final long endTime;
	private final TransactionTree transactionTree = new TransactionTree();
	private final TransactionTree overdueTree = new TransactionTree();
	/**
	 * Linked, so end users are kept in the order of their first tree.
	 */
	private final Map<String, TransactionTree> endUserTrees = new LinkedHashMap<>();
	private final Map<String, String> metadata = new LinkedHashMap<>();
	/**
	 * A constant: every collection is sent with the policy "default".
	 */
	private final String policy = "default";

	/**
	 * The recording interval: its start and end in ms since 1970.
	 */
	public CollectedTransactions(long startTime, long endTime) {
		// For a one-minute interval endTime - startTime is 60000.
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	/**
	 * The root of the finished transactions.
	 */
	public TransactionTree getTransactionTree() {
		return transactionTree;
	}

	/**
	 * The root of the overdue transactions.
	 */
	public TransactionTree getOverdueTree() {
		return overdueTree;
	}

	/**
	 * The end-user trees by end user; each tree's top node is named by its end user.
	 */
	public Map<String, TransactionTree> getEndUserTrees() {
		return endUserTrees;
	}

	/**
	 * The tree of that end user, a new one if it has none yet.
	 */
	public TransactionTree addEndUserTree(String endUser) {
		TransactionTree tree = endUserTrees.get(endUser);
		if (tree == null) {
			// The first call for an end user makes an END_USER tree of normal status; later calls
			// return that same tree.
			tree = new TransactionTree(endUser, TransactionType.END_USER, NodeStatus.NORMAL.getValue());
			endUserTrees.put(endUser, tree);
		}
		return tree;
	}

	/**
	 * Facts about the agent, such as its version, kept with the agent's state on the server.
	 */
	public Map<String, String> getMetadata() {
		return metadata;
	}

	public void putMetadata(String key, String value) {
		// A key put again replaces its earlier value.
		metadata.put(key, value);
	}

	public String getPolicy() {
		return policy;
	}
}
