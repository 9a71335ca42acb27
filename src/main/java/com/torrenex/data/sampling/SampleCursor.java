package com.torrenex.data.sampling;

import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.data.vmdata.VM;

/**
 * A position among the stored samples of a transaction, a policy event type (null: all) and a VM
 * or group.
 */
public interface SampleCursor {
	/**
	 * Whether the cursor stands on a sample.
	 */
	boolean isDataAvailable();

	String getTransactionName();

	TransactionType getTransactionType();

	PolicyEventType getPolicyEventType();

	/**
	 * Can stand for a pool group rather than a single VM.
	 */
	VM getVm();
}
