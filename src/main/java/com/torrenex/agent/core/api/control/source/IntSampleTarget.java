package com.torrenex.agent.core.api.control.source;

/**
 * A source that fills the sampled int values of its probe's type 1 metrics.
 */
public interface IntSampleTarget {
	/**
	 * The caller supplies values; this interface sets no length for it.
	 */
	void sample(Object probe, int[] values);
}
