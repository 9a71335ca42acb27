package com.torrenex.agent.core.data.times.collect;

/**
 * Collects long values.
 */
public interface LongSink {
	/**
	 * Values are taken in call order, and getValues must keep that order.
	 */
	void add(long value);

	/**
	 * The values added so far, in the order they were added.
	 */
	long[] getValues();
}
