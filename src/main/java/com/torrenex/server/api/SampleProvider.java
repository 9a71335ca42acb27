package com.torrenex.server.api;

import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.sampling.CallTreeNode;
import com.torrenex.core.sql.CursorDirection;
import com.torrenex.data.sampling.SampleCursor;
import com.torrenex.data.sampling.SampleData;
import com.torrenex.data.sampling.SampleHistogramData;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.vmdata.VM;

import java.util.Set;

/**
 * Reads the stored samples of transactions. A null VM stands for the default VM, the root group.
 */
public interface SampleProvider {
	/**
	 * A cursor on the sample of that transaction and policy event type (null: all) closest to start;
	 * with an interval, the last one before start wins if it lies within the interval's extent.
	 */
	SampleCursor getSampleCursor(TransactionInfo info, PolicyEventType policyEventType, VM vm, long start, TransactionTreeInterval interval);

	/**
	 * The cursor on the next or previous sample in the order (start time, id), or on the same one
	 * for CURRENT; NEXT from a cursor without data gives the oldest sample.
	 */
	SampleCursor nextCursor(SampleCursor cursor, CursorDirection direction);

	/**
	 * The data of the sample at the cursor's position.
	 */
	SampleData getSampleData(SampleCursor cursor);

	/**
	 * The call tree of the cursor's samples that started between start and end, with the times
	 * averaged over those samples.
	 */
	CallTreeNode getAverageSamples(SampleCursor cursor, long start, long end);

	/**
	 * The transactions that have samples since start.
	 */
	Set<TransactionInfo> getSampleNames(VM vm, long start, PolicyEventType eventType);

	/**
	 * The number of samples of the cursor per hour over the days that samples are kept.
	 */
	SampleHistogramData getSampleHistogram(SampleCursor cursor);
}
