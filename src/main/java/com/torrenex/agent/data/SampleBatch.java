package com.torrenex.agent.data;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The samples an agent sends at once, with the agent's System.nanoTime at sending, from which the
 * server takes back the wall clock start of each sample.
 */
public class SampleBatch implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<SampleRecord> samples = new ArrayList<>();
	/**
	 * The time of construction, until the batch is serialized.
	 */
	private long nanoTime = System.nanoTime();

	public List<SampleRecord> getSamples() {
		return samples;
	}

	public void setSamples(List<SampleRecord> samples) {
		this.samples = samples;
	}

	/**
	 * The agent's System.nanoTime when the batch was last serialized, else when it was made.
	 */
	public long getNanoTime() {
		return nanoTime;
	}

	/**
	 * Private with this signature, so that Java serialization calls it in place of the default.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Refreshed just before the fields are written. For example, batch 5000000000 and sample
		// 2000000000 put the sample's start 3 s before sending.
		nanoTime = System.nanoTime();
		out.defaultWriteObject();
	}
}
