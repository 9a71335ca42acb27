/*
 * Parses a probe snapshot in one forward pass into per-probe contents, the thread payloads and the
 * name table. Most lists are flag-prefixed: true before each element, false to end it, so every
 * section must be read, even when discarded, to keep the stream in step.
 */
package com.torrenex.agent.probe;

import com.torrenex.agent.core.lib.collections.primitive.IntList;
import com.torrenex.agent.core.probe.data.ProbeData;
import com.torrenex.agent.core.probe.event.Event;
import com.torrenex.agent.core.probe.events.CallRecord;
import com.torrenex.agent.core.probe.model.Hotspot;
import com.torrenex.agent.sampling.cache.ProbeHandler;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a probe snapshot as ProbeControl writes it (startSnapshot, flushSnapshot).
 */
public class SnapshotReader {
	/**
	 * What one probe wrote.
	 */
	public static class ProbeContents {
		public ProbeData data;
		public final List<Hotspot> controlObjects = new ArrayList<Hotspot>();
		public final List<Event> events = new ArrayList<Event>();
		public IntList[] telemetries;
		public final List<CallRecord> payloads = new ArrayList<CallRecord>();
	}

	public int[] sampleTimes;
	public final Map<String, ProbeContents> probes = new LinkedHashMap<String, ProbeContents>();
	public final List<CallRecord> threadPayloads = new ArrayList<CallRecord>();
	public final IdTable names = new IdTable();

	public static SnapshotReader read(File file) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			SnapshotReader r = new SnapshotReader();
			// Sample times are a count followed by that many ints.
			r.sampleTimes = new int[in.readInt()];
			for (int i = 0; i < r.sampleTimes.length; i++) {
				r.sampleTimes[i] = in.readInt();
			}
			// Each probe starts with a true flag and its name; a false flag ends the probe list,
			// and a repeated name replaces the earlier contents.
			while (in.readBoolean()) {
				ProbeContents p = new ProbeContents();
				r.probes.put(in.readUTF(), p);
				// Probe data is present only when its flag is true.
				if (in.readBoolean()) {
					p.data = new ProbeData();
					p.data.read(in, null, 0);
				}
				// Two flagged lists of control objects follow, both appended to the same list.
				for (int list = 0; list < 2; list++) {
					while (in.readBoolean()) {
						p.controlObjects.add(Hotspot.read(in));
					}
				}
				while (in.readBoolean()) {
					p.events.add(Event.read(in));
				}
				// An optional flagged list of int and long pairs is read and discarded.
				if (in.readBoolean()) {
					while (in.readBoolean()) {
						in.readInt();
						in.readLong();
					}
				}
				in.readInt(); // pendingId
				p.telemetries = ProbeHandler.readCounters(in);
				// Each flagged entry holds a count-prefixed list of strings and a count-prefixed
				// list of ints, read and discarded.
				while (in.readBoolean()) {
					for (int n = in.readInt(), i = 0; i < n; i++) {
						in.readUTF();
					}
					for (int n = in.readInt(), i = 0; i < n; i++) {
						in.readInt();
					}
				}
				while (in.readBoolean()) {
					p.payloads.add(CallRecord.read(in, false));
				}
			}
			while (in.readBoolean()) {
				r.threadPayloads.add(CallRecord.read(in, false));
			}
			// The id table comes last; ids the table does not hold still resolve through
			// IdTable.get as nameless entries.
			ProbeControl.readIds(in, r.names);
			return r;
		}
	}
}
