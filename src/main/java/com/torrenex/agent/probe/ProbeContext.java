/*
 * Holds the probe list and the state the probes share: the id registry, the sample clock, a data
 * stream writing into an in-memory byte buffer, and the per-key probe buffers passed in at
 * construction. EventIndex scans those buffers and hands out each call record once until it is
 * reset.
 */
package com.torrenex.agent.probe;

import com.torrenex.agent.core.lib.collections.primitive.IntList;
import com.torrenex.agent.core.probe.data.ProbeBuffer;
import com.torrenex.agent.core.probe.events.CallRecord;
import com.torrenex.agent.core.probe.runtime.Probe;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The probes and their shared state: per-thread payload buffers, sample clock, output buffer.
 */
public class ProbeContext {
	/**
	 * Replaced as a whole by setProbes rather than changed in place, so a loop over it works on
	 * one array even if the list is swapped meanwhile.
	 */
	public volatile Probe[] probes = new Probe[0];
	/**
	 * Ids of the names a snapshot's payload summary counts.
	 */
	public final Set<Integer> registry = ConcurrentHashMap.newKeySet();
	public final IntList sampleClock = new IntList();
	public final boolean active;
	public final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	public final DataOutputStream out = new DataOutputStream(buffer);
	public final EventIndex eventIndex = new EventIndex();
	public final Map<Integer, ProbeBuffer> buffers;
	public String snapshotFile;

	public ProbeContext(Map<Integer, ProbeBuffer> buffers, boolean active) {
		this.buffers = buffers;
		this.active = active;
	}

	/**
	 * Linear scan by exact name: null when no probe has that name, the first match if names
	 * repeat.
	 */
	public Probe getProbe(String name) {
		for (Probe p : probes) {
			if (p.getName().equals(name)) {
				return p;
			}
		}
		return null;
	}

	public void setProbes(List<Probe> probes) {
		this.probes = probes.toArray(new Probe[0]);
	}

	/**
	 * Collects the buffered records with at least low[0] calls that were not collected since
	 * reset.
	 */
	public static class EventIndex {
		private final Set<CallRecord> collected = ConcurrentHashMap.newKeySet();

		public Collection<CallRecord> collect(Map<Integer, ProbeBuffer> buffers, int[] low) {
			List<CallRecord> list = new ArrayList<>();
			// An empty threshold array means no lower bound, so every record qualifies.
			int min = low.length > 0 ? low[0] : Integer.MIN_VALUE;
			for (ProbeBuffer buf : buffers.values()) {
				// Only the first count slots of a buffer are read; later slots are ignored.
				for (int i = 0; i < buf.count; i++) {
					CallRecord e = buf.events[i];
					// Empty slots are skipped; collected.add is false for a record already in the
					// set, so a record is returned at most once between resets.
					if (e != null && e.getCount() >= min && collected.add(e)) {
						list.add(e);
					}
				}
			}
			return list;
		}

		public void reset() {
			collected.clear();
		}
	}
}
