package com.torrenex.agent.core.probe.model;

import com.torrenex.agent.core.api.control.ControlMode;
import com.torrenex.agent.core.lib.collections.primitive.IntList;
import com.torrenex.agent.core.probe.data.ProbeData;
import com.torrenex.agent.core.probe.data.ControlDefinition;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A registered control: counts (or, in THROUGHPUT mode, sums the values of) the events its
 * selector matches; sample stores the figure since the last sample.
 */
public class ControlEntry {
	private final ControlDefinition control;
	private final IntList samples = new IntList();
	private int current;

	public ControlEntry(ControlDefinition control, ProbeData data) {
		this.control = control;
	}

	public ControlDefinition getControl() {
		return control;
	}

	public synchronized void add(int value) {
		// COUNT adds one per event, whatever the event's value.
		current += control.getMode() == ControlMode.THROUGHPUT ? value : 1;
	}

	/**
	 * The id is not used. Each call appends the figure since the last sample and restarts it at
	 * zero.
	 */
	public synchronized void sample(int id) {
		samples.add(current);
		current = 0;
	}

	/**
	 * Layout: selector count and selectors, then sample count and samples.
	 */
	public synchronized void write(DataOutputStream out, boolean clear) throws IOException {
		out.writeInt(control.getSelector().length);
		for (String s : control.getSelector()) {
			out.writeUTF(s);
		}
		out.writeInt(samples.size());
		for (int i = 0; i < samples.size(); i++) {
			out.writeInt(samples.get(i));
		}
		// Samples are cleared only after all of them are written.
		if (clear) {
			samples.clear();
		}
	}
}
