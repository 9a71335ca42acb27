/*
 * Keeps the most recent records in a RingBuffer up to its capacity, iterating from oldest to
 * newest; lowering the capacity discards the oldest at once.
 */
package com.torrenex.agent.core.probe.model;

import com.torrenex.agent.core.lib.collections.RingBuffer;
import com.torrenex.agent.core.probe.event.Record;

import java.util.Iterator;

/**
 * A capped buffer of records; a full buffer drops its oldest record.
 */
public class HotspotStore implements Iterable<Record> {
	private final RingBuffer<Record> records;

	public HotspotStore(int capacity) {
		records = new RingBuffer<>(capacity);
	}

	public void add(Record rec) {
		records.add(rec);
	}

	public void setCapacity(int capacity) {
		records.setCapacity(capacity);
	}

	/**
	 * Returns a new, empty SampleBuffer with the current capacity.
	 */
	public HotspotStore createEmpty() {
		return new SampleBuffer(records.getCapacity());
	}

	public int size() {
		return records.size();
	}

	@Override
	public Iterator<Record> iterator() {
		return records.iterator();
	}
}
