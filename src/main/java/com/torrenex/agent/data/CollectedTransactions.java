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
 * The agent builds it so:
 * <pre>
 * CollectedTransactions collected = new CollectedTransactions(startMillis, endMillis);
 * TransactionTree node = collected.getTransactionTree().getOrCreateChild(
 *     new TransactionTree("GET /orders", TransactionType.TRANSACTION, NodeStatus.NORMAL.getValue()));
 * node.addCount(3);                       // finished calls
 * node.addTime(4_500_000L);               // their total time in ns, children's time included
 * node.addPayload(new CallerEntry(TorrenexProbe.JPA.getProbeType(), "SELECT o FROM Order o", 3, 1_200_000L));
 * node.addCallSite(new CallSiteInfo(VmType.NAMED, "shop/web1", "orders-service")); // this node called another VM
 * // in the called VM, the entry node of such a call is an execution site named by the caller's call site:
 * //   tree.getOrCreateChild(new TransactionTree(callSite.toString(), TransactionType.EXECUTION_SITE, NodeStatus.NORMAL.getValue()))
 * collected.getOverdueTree()...           // transactions still running past their overdue limit, built the same way
 * collected.addEndUserTree("Chrome").addCount(5); // an end user's tree: the returned top node is named by the end user
 * collected.putMetadata("agentVersion", "1.0");
 * collected.setPolicy("default");         // the recording policy the agent ran with
 * </pre>
 * The roots need no count or time: the server sets them to the sums of their top-level nodes.
 * Times of transactions and payloads are in ns, start and end in ms since 1970.
 */
public class CollectedTransactions implements Serializable {
	private static final long serialVersionUID = 1L;

	private final long startTime;
	private final long endTime;
	private final TransactionTree transactionTree = new TransactionTree();
	private final TransactionTree overdueTree = new TransactionTree();
	private final Map<String, TransactionTree> endUserTrees = new LinkedHashMap<>();
	private final Map<String, String> metadata = new LinkedHashMap<>();
	private String policy = "default";

	/**
	 * The recording interval: its start and end in ms since 1970.
	 */
	public CollectedTransactions(long startTime, long endTime) {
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
		return endUserTrees.computeIfAbsent(endUser, name -> new TransactionTree(name, TransactionType.END_USER, NodeStatus.NORMAL.getValue()));
	}

	/**
	 * Facts about the agent, such as its version, kept with the agent's state on the server.
	 */
	public Map<String, String> getMetadata() {
		return metadata;
	}

	public void putMetadata(String key, String value) {
		metadata.put(key, value);
	}

	public String getPolicy() {
		return policy;
	}

	public void setPolicy(String policy) {
		this.policy = policy;
	}
}
