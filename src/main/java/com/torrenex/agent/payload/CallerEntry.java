package com.torrenex.agent.payload;

import java.io.Serializable;
import java.util.Objects;

/**
 * A payload of a transaction, such as a database statement, keyed by its probe type and its
 * description, with the number of calls and their total time in nanoseconds.
 */
public class CallerEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int type;
	private final String description;
	/**
	 * Count and time are mutable and excluded from equals and hashCode, so entries stay findable
	 * in hashed collections while they accumulate.
	 */
	private int count;
	private long time;

	public CallerEntry(int type, String description, int count, long time) {
		this.type = type;
		this.description = description;
		this.count = count;
		this.time = time;
	}

	/**
	 * The copy has its own counters, so merging into it leaves this entry unchanged.
	 */
	public CallerEntry copy() {
		return new CallerEntry(type, description, count, time);
	}

	/**
	 * Adds the calls of an entry with the same key.
	 */
	public void merge(CallerEntry other) {
		// The key is not checked here; callers must pass an entry equal to this one. The int count
		// wraps past Integer.MAX_VALUE.
		count += other.count;
		time += other.time;
	}

	public int getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}

	public int getCount() {
		return count;
	}

	public long getTime() {
		return time;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CallerEntry))
			return false;
		CallerEntry other = (CallerEntry) o;
		// Only type and description make up the key.
		return type == other.type && description.equals(other.description);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, description);
	}
}
