package com.torrenex.agent.transaction;

import com.torrenex.agent.Agent;
import com.torrenex.agent.comm.ServerLink;
import com.torrenex.agent.comm.MessageType;
import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.data.CollectedTransactions;
import com.torrenex.agent.payload.CallerEntry;
import com.torrenex.agent.probe.ProbeControl;
import com.torrenex.agent.runtime.logging.category.LogCategory;
import com.torrenex.agent.sampling.Sampler;
import com.torrenex.agent.threads.ThreadInfo;
import com.torrenex.agent.tree.node.NodeStatus;
import com.torrenex.agent.util.Log;
import com.torrenex.data.transactions.TransactionDataInterval;
import com.torrenex.data.transactions.TransactionTree;

/**
 * Collects the finished transactions of each recording interval (a minute) into a
 * {@link CollectedTransactions} and sends it to the server when the interval ends, from a timer
 * thread or from the first transaction that ends after it; the last, partial interval when the
 * program ends. A nested transaction becomes a child of the transaction it ran in; one that ran
 * past the overdue time is also added to the overdue tree.
 */
public final class TransactionCollector {
	private static final long intervalMillis = TransactionDataInterval.getRecordingInterval().getMillis();
	/**
	 * Guarded by the class lock: current runs inside synchronized(TransactionCollector.class), and
	 * send is static synchronized.
	 */
	private static CollectedTransactions collected;

	private TransactionCollector() {
	}

	/**
	 * Starts the timer that sends each ended interval, and sends the last one at program end, after
	 * the finished samples that the sampler has not yet handed on.
	 */
	public static void start() {
		Thread timer = new Thread(Agent.threadGroup, new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						// Wakes 10 ms past the next interval end. For example, with 60000 ms
						// intervals at 125000 ms it sleeps 60000 - 5000 + 10 = 55010 ms, until
						// 180010.
						Thread.sleep(intervalMillis - System.currentTimeMillis() % intervalMillis + 10);
						// Sends nothing if the interval has not ended or no transaction came in.
						send(false);
					}
				} catch (InterruptedException e) {
					// ends
				}
			}
		}, "_torrenex_transactions");
		timer.setDaemon(true);
		timer.start();
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			@Override
			public void run() {
				// Finished samples go out before the last interval.
				Sampler.getInstance().transmit();
				send(true);
				ServerLink.getInstance().flush(5000);
			}
		}, "_torrenex_transactions_end"));
	}

	/**
	 * Adds a finished transaction with the policy type that its end gave, its time in ns and what
	 * it collected (nested transactions, payloads).
	 */
	static void add(TransactionContext context, PolicyEventType type, long nanos) {
		// Transactions with the same name and status merge into one node; the status comes from
		// the policy type.
		TransactionTree key = new TransactionTree(context.getInfo().getName(), TransactionType.TRANSACTION, NodeStatus.fromValue(type.getSamplingIdentifier()).getValue());
		TransactionContext parent = context.getParent();
		// A nested transaction goes into its parent's collected tree, which is merged in when the
		// parent ends.
		if (parent != null)
			fill(parent.getCollected().getOrCreateChild(key), context, nanos);
		// An overdue nested transaction also goes straight into the interval's overdue tree.
		boolean overdue = nanos >= ThreadInfo.overdueNanos;
		if (parent == null || overdue) {
			synchronized (TransactionCollector.class) {
				CollectedTransactions current = current(System.currentTimeMillis());
				if (parent == null)
					fill(current.getTransactionTree().getOrCreateChild(key), context, nanos);
				if (overdue)
					fill(current.getOverdueTree().getOrCreateChild(key), context, nanos);
			}
		}
	}

	/**
	 * Adds the probes' payloads that the current thread recorded since the last call to the node;
	 * null drops them (recorded outside any transaction).
	 */
	static void addPayloads(TransactionTree node) {
		try {
			for (CallerEntry payload : ProbeControl.takePayloads()) {
				// Payloads are taken even when node is null, so they do not carry over to the next
				// transaction.
				if (node != null)
					node.addPayload(payload);
			}
		} catch (Throwable t) {
			Log.logThrowable(LogCategory.TRANSACTIONS, 1, true, t);
		}
	}

	private static void fill(TransactionTree node, TransactionContext context, long nanos) {
		node.addCount(1);
		node.addTime(nanos);
		node.mergeFrom(context.getCollected());
	}

	/**
	 * The interval of that time; the one before is sent if it ended.
	 */
	private static CollectedTransactions current(long now) {
		// An ended interval is sent before a new one starts, so a transaction that ends late lands
		// in the interval of now.
		if (collected != null && now >= collected.getEndTime())
			send(false);
		if (collected == null) {
			// Aligned to the interval. For example, now = 125000 with 60000 ms intervals gives
			// 120000 to 180000.
			long start = now - now % intervalMillis;
			collected = new CollectedTransactions(start, start + intervalMillis);
		}
		return collected;
	}

	/**
	 * Sends the interval if it ended or, with last, up to now.
	 */
	private static synchronized void send(boolean last) {
		long now = System.currentTimeMillis();
		CollectedTransactions ended = collected;
		// Nothing is sent while the interval runs, unless last.
		if (ended == null || (!last && now < ended.getEndTime()))
			return;
		collected = null;
		// At program end the interval is cut at now, so its end time is not in the future.
		if (last && now < ended.getEndTime()) {
			CollectedTransactions partial = new CollectedTransactions(ended.getStartTime(), now);
			partial.getTransactionTree().mergeFrom(ended.getTransactionTree());
			partial.getOverdueTree().mergeFrom(ended.getOverdueTree());
			ended = partial;
		}
		// Empty intervals are not sent.
		if (ended.getTransactionTree().getChildCount() > 0 || ended.getOverdueTree().getChildCount() > 0)
			ServerLink.getInstance().send(MessageType.TRANSACTION_DATA, null, ended, null, 0L);
	}
}
