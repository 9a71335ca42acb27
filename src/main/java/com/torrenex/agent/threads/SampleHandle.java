package com.torrenex.agent.threads;

import com.torrenex.agent.sampling.ThreadSample;
import com.torrenex.agent.transaction.TransactionContext;

/**
 * A running transaction of a thread and its sample, which the sampler fills once the transaction
 * has run past the slow threshold. Once it has run past the overdue time, it checks overdue: its
 * sample is then sent every overdue minimum sampling seconds while it runs on.
 */
public class SampleHandle {
	private final TransactionContext context;
	/**
	 * Volatile, as it is read without ThreadInfo's lock.
	 */
	private volatile ThreadSample sample;
	private volatile boolean checksOverdue;

	public SampleHandle(TransactionContext context) {
		this.context = context;
	}

	public TransactionContext getContext() {
		return context;
	}

	public ThreadSample getSample() {
		return sample;
	}

	void setSample(ThreadSample sample) {
		this.sample = sample;
	}

	public boolean checksOverdue() {
		return checksOverdue;
	}

	/**
	 * Never cleared; the handle stays overdue until its transaction ends.
	 */
	void setChecksOverdue() {
		checksOverdue = true;
	}
}
