package com.torrenex.agent.threads;

import com.torrenex.agent.AgentSettings;
import com.torrenex.agent.SampleRegistry;
import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.sampling.CallTreeNode;
import com.torrenex.agent.sampling.Sampler;
import com.torrenex.agent.sampling.ThreadSample;
import com.torrenex.agent.transaction.TransactionContext;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * A thread of the monitored program with its running transactions, innermost last. The thread
 * adds and ends its transactions; the sampler thread reads them, under this object's lock.
 */
public class ThreadInfo {
	/**
	 * A transaction is sampled once it has run this long; the time before shows as
	 * ".policy_detection" in its sample.
	 */
	public static final long slowNanos = TimeUnit.MILLISECONDS.toNanos(AgentSettings.getLong("slowMillis", 500));
	/**
	 * At least this long ends as VERY_SLOW; 3 s unless verySlowMillis is set.
	 */
	public static final long verySlowNanos = TimeUnit.MILLISECONDS.toNanos(AgentSettings.getLong("verySlowMillis", 3000));
	/**
	 * TransactionCollector also uses this to decide which transactions go to the overdue tree.
	 */
	public static final long overdueNanos = TimeUnit.SECONDS.toNanos(AgentSettings.getLong("overdueSeconds", 30));

	private final Thread thread;
	private final ArrayList<SampleHandle> handles = new ArrayList<SampleHandle>();

	public ThreadInfo(Thread thread) {
		this.thread = thread;
	}

	public Thread getThread() {
		return thread;
	}

	/**
	 * Starts a transaction of this thread, which must be the current thread.
	 */
	public synchronized SampleHandle begin(TransactionContext context) {
		SampleHandle handle = new SampleHandle(context);
		handles.add(handle);
		// The first open transaction registers the thread, and the last one to end unregisters it.
		// Only threads with open transactions are registered.
		if (handles.size() == 1) {
			SampleRegistry.getInstance().register(this);
		}
		return handle;
	}

	/**
	 * Ends a transaction of this thread: its sample, if it has one, is finished with the policy
	 * type of its duration (ERROR if it threw).
	 */
	public synchronized PolicyEventType end(SampleHandle handle, long now, boolean thrown) {
		handles.remove(handle);
		if (handles.isEmpty()) {
			SampleRegistry.getInstance().unregister(this);
		}
		// In ns. For example, a start at 1,000,000,000 and an end at 1,700,000,000 give 700 ms,
		// which is SLOW with the 500 and 3000 ms defaults.
		long duration = now - handle.getContext().getStartNanos();
		// ERROR takes precedence over any duration.
		PolicyEventType type = thrown ? PolicyEventType.ERROR : duration >= verySlowNanos ? PolicyEventType.VERY_SLOW : duration >= slowNanos ? PolicyEventType.SLOW : PolicyEventType.NORMAL;
		if (handle.getSample() != null) {
			Sampler.getInstance().finishSample(this, type, handle, now, false);
			// Cleared so the handle no longer counts as sampled.
			handle.setSample(null);
		}
		return type;
	}

	/**
	 * Starts the samples of the transactions that ran past the slow threshold and, when asked,
	 * marks those past the overdue time; true if any transaction of the thread has a sample.
	 */
	public synchronized boolean isSampleDue(long now, boolean checkOverdue, CallTreeNode protoTree) {
		boolean due = false;
		for (SampleHandle handle : handles) {
			long start = handle.getContext().getStartNanos();
			// A sample is made once, on the first check past slowNanos. It starts at the
			// transaction's start, so the time before it is part of the sample.
			if (handle.getSample() == null && now - start >= slowNanos) {
				handle.setSample(new ThreadSample(start, now, detail(), protoTree));
			}
			if (checkOverdue && now - start >= overdueNanos) {
				handle.setChecksOverdue();
			}
			// Also true for samples made by earlier calls.
			due |= handle.getSample() != null;
		}
		return due;
	}

	public synchronized void collectHandles(ArrayList<SampleHandle> result) {
		// Copied under the lock, so the caller can walk the handles without holding it.
		result.addAll(handles);
	}

	/**
	 * Sends the sample of the overdue transaction as OVERDUE and samples it on in a new one.
	 */
	public synchronized void sampleOverdue(long now, SampleHandle handle) {
		// The transaction may have ended since its handles were collected; then nothing is sent.
		if (handles.contains(handle) && handle.getSample() != null) {
			Sampler.getInstance().finishSample(this, PolicyEventType.OVERDUE, handle, now, true);
			// The new sample starts now, so successive overdue samples do not overlap.
			handle.setSample(new ThreadSample(now, null, detail()));
		}
	}

	private String detail() {
		return "thread " + thread.getName();
	}

	@Override
	public String toString() {
		return "ThreadInfo[" + thread.getName() + "]";
	}
}
