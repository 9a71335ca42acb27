package com.torrenex.agent.core.probe.data;

import com.torrenex.agent.core.probe.events.CallRecord;

import java.util.Map;

/**
 * The payload records of one thread, at most the cap given at creation; a record past the cap is
 * dropped and removed from the thread's map so that later calls do not merge into it.
 */
public class ProbeBuffer {
	public final CallRecord[] events;
	public int count;

	public ProbeBuffer(CallRecord first, int cap, Map<CallRecord, CallRecord> map) {
		// At least one slot, so the first record is always kept.
		events = new CallRecord[Math.max(1, cap)];
		add(first, map);
	}

	/**
	 * With no map, a record past the cap is simply dropped.
	 */
	public void add(CallRecord rec) {
		add(rec, null);
	}

	public synchronized void add(CallRecord rec, Map<CallRecord, CallRecord> map) {
		if (count < events.length) {
			events[count++] = rec;
		} else if (map != null) {
			map.remove(rec);
		}
	}
}
