package com.torrenex.agent.probe;

/**
 * A source that fills the sampled long values of its probe's type 1 metrics.
 */
public interface LongSampleTarget {
	/**
	 * Results go into the given array; nothing is returned.
	 */
	void sample(Object probe, long[] values);
}
