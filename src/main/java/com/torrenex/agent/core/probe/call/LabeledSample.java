package com.torrenex.agent.core.probe.call;

/**
 * A payload record that keeps the labels of the records merged into it.
 */
public interface LabeledSample {
	/**
	 * Called with the labels of one merged record; their type is left open.
	 */
	void addLabels(Object labels);
}
