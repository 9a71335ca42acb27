/*
 * Accumulates one control object's state under its own lock: start and stop set the open and close
 * times, record adds per-column counts and amounts, and the setters fill column values. Each
 * change sets a flag that write clears after serializing everything, and read rebuilds an instance
 * from that layout in the same field order.
 */
package com.torrenex.agent.core.probe.model;

import com.torrenex.agent.core.probe.data.ProbeData;
import com.torrenex.agent.core.probe.event.Event;
import com.torrenex.agent.probe.InternedName;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Set;

/**
 * A control object of a probe (e.g. a process): name, column values, open and close time, and per
 * operation column the number of operations and the sum of their amounts.
 */
public class Hotspot implements ObjectEntry {
	private final int id;
	private String name = "";
	private String[] values = new String[0];
	private long startTime, endTime;
	private boolean closed, changed;
	/**
	 * Parallel arrays of equal length, indexed by operation column; record grows both together.
	 */
	private int[] counts = new int[0];
	private long[] amounts = new long[0];

	public Hotspot(int id, ProbeData data) {
		this.id = id;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public Hotspot getHotspot() {
		return this;
	}

	public synchronized void start(Event open) {
		// Without an open event the current time is used.
		startTime = open == null ? System.currentTimeMillis() : open.getTime();
		changed = true;
	}

	/**
	 * Needs a non-null close event for its time.
	 */
	public synchronized void stop(Event close) {
		endTime = close.getTime();
		closed = true;
		changed = true;
	}

	public boolean isClosed() {
		return closed;
	}

	/**
	 * Called when a running hotspot is put back into its handler's map.
	 */
	public void attach(Object handler) {
	}

	public synchronized void record(Event e, int column, int threadId, boolean detailed) {
		// Both arrays grow to column plus one, zero-filled: recording column 3 on empty arrays
		// gives length 4, counts[3] = 1 and amounts[3] the event's value.
		if (column >= counts.length) {
			counts = Arrays.copyOf(counts, column + 1);
			amounts = Arrays.copyOf(amounts, column + 1);
		}
		counts[column]++;
		amounts[column] += e.getValue();
		changed = true;
	}

	public void update(long interval, boolean detailed) {
	}

	public boolean hasChanges() {
		return changed;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name == null ? "" : name;
	}

	public synchronized void setValues(Object[] values) {
		this.values = new String[values == null ? 0 : values.length];
		for (int i = 0; i < this.values.length; i++) {
			this.values[i] = values[i] == null ? null : String.valueOf(values[i]);
		}
	}

	/**
	 * Grows the values array with null slots up to the column, so setting column 2 on an empty
	 * array leaves columns 0 and 1 null.
	 */
	public synchronized void setValue(int column, String value, int valueId) {
		if (column >= values.length) {
			values = Arrays.copyOf(values, column + 1);
		}
		values[column] = value;
		changed = true;
	}

	/**
	 * Returns a copy so callers cannot alter the stored values.
	 */
	public synchronized String[] getValues() {
		return values.clone();
	}

	/**
	 * Columns never recorded read as zero.
	 */
	public synchronized long getAmount(int column) {
		return column < amounts.length ? amounts[column] : 0;
	}

	public synchronized void write(DataOutputStream out, ProbeData data, Set<InternedName> pool, boolean onlyChanges) throws IOException {
		out.writeInt(id);
		out.writeUTF(name);
		out.writeBoolean(closed);
		out.writeLong(startTime);
		out.writeLong(endTime);
		out.writeInt(values.length);
		for (String v : values) {
			out.writeBoolean(v != null);
			if (v != null) {
				out.writeUTF(v);
			}
		}
		out.writeInt(counts.length);
		for (int i = 0; i < counts.length; i++) {
			out.writeInt(counts[i]);
			out.writeLong(amounts[i]);
		}
		// Clears the change flag that start, stop, record and setValue set.
		changed = false;
	}

	public static Hotspot read(DataInput in) throws IOException {
		// Rebuilds without probe data, which the constructor does not keep.
		Hotspot h = new Hotspot(in.readInt(), null);
		h.name = in.readUTF();
		h.closed = in.readBoolean();
		h.startTime = in.readLong();
		h.endTime = in.readLong();
		h.values = new String[in.readInt()];
		for (int i = 0; i < h.values.length; i++) {
			h.values[i] = in.readBoolean() ? in.readUTF() : null;
		}
		int n = in.readInt();
		h.counts = new int[n];
		h.amounts = new long[n];
		for (int i = 0; i < n; i++) {
			h.counts[i] = in.readInt();
			h.amounts[i] = in.readLong();
		}
		return h;
	}
}
