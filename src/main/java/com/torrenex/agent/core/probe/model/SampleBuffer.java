/*
 * Passes its capacity to HotspotStore and adds no behavior of its own.
 */
package com.torrenex.agent.core.probe.model;

public class SampleBuffer extends HotspotStore {
	public SampleBuffer(int capacity) {
		super(capacity);
	}
}
