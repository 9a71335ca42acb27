package com.torrenex.agent.core.probe.events;

import com.torrenex.agent.core.probe.event.Event;
import com.torrenex.agent.core.probe.model.Hotspot;
import com.torrenex.agent.core.probe.runtime.Probe;
import com.torrenex.agent.probe.InternedName;
import com.torrenex.agent.probe.ProbeControl;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;

/**
 * A timed call of a probe on a thread. As a payload it is keyed by thread, probe type and name,
 * and counts the calls merged into it with their total time in nanoseconds.
 */
public class CallRecord implements Cloneable {
	/**
	 * The creating thread; it is part of equals, so records are keyed per thread.
	 */
	private int threadId = (int) Thread.currentThread().getId();
	private int type;
	private InternedName name;
	private int count;
	private long time;
	private final long timestamp = System.currentTimeMillis();
	private long start;
	private Object context;

	public CallRecord() {
	}

	/**
	 * A call on a control object (the hotspot its event belongs to).
	 */
	public CallRecord(Object context) {
		this.context = context;
	}

	/**
	 * A payload of the given probe type.
	 */
	public CallRecord(int type, InternedName name, long time) {
		this.type = type;
		this.name = name;
		this.count = 1;
		this.time = time;
	}

	/**
	 * A call of the probe named name, timed by ProbeControl.pushEvent and finish: a payload of the
	 * probe.
	 */
	public CallRecord(Probe probe, String name) {
		init(probe, name);
	}

	public void init(Probe probe, String name) {
		type = probe.getId();
		this.name = ProbeControl.idOf(name);
		// Resets the timing so that a reused record starts from zero.
		count = 0;
		time = 0;
		start = 0;
	}

	public void finish(Probe probe) {
		ProbeControl.popEvent(probe, this);
	}

	protected int getOperationType() {
		return 0;
	}

	public void begin() {
		start = System.nanoTime();
	}

	public void end() {
		// start 0 means no call is running, so an end without a begin adds nothing. Two begin/end
		// pairs of 3 ms and 5 ms give count 2 and time 8,000,000 ns.
		if (start != 0) {
			time += System.nanoTime() - start;
			count++;
			start = 0;
		}
	}

	/**
	 * Ends the call and returns its timed event on the control object.
	 */
	public Event toEvent(Probe probe) {
		end();
		// Only a Hotspot context gives the event a control object; any other context leaves it
		// null.
		ProbeEvent e = new ProbeEvent(Event.CALL, context instanceof Hotspot ? (Hotspot) context : null);
		// The duration is the whole accumulated time, not just the last call.
		e.setDuration(time);
		return e;
	}

	public int getType() {
		return type;
	}

	public InternedName getName() {
		return name;
	}

	public int getNameId() {
		return name == null ? 0 : name.getId();
	}

	public void setNameId(int id) {
		// The current text is kept under the new id.
		name = new InternedName(id, name == null ? null : name.toString());
	}

	public int getTag() {
		// Derived from thread, type and name id, so equal records share a tag.
		return hashCode();
	}

	public void flush() {
		count = 0;
		time = 0;
	}

	public int getThreadId() {
		return threadId;
	}

	public void setThreadId(int threadId) {
		this.threadId = threadId;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int getCount() {
		return count;
	}

	public long getTime() {
		return time;
	}

	/**
	 * 0: the count, else the total time.
	 */
	public long getValue(int index) {
		// Any index other than 0 gives the time.
		return index == 0 ? count : time;
	}

	public Object getLabels() {
		return null;
	}

	public void resolveName(Map<String, InternedName> names) {
		applyTagMap(names);
	}

	/**
	 * Replaces the name by the one of the same text in the map.
	 */
	public void applyTagMap(Map<String, InternedName> names) {
		if (name != null) {
			InternedName n = names.get(name.toString());
			if (n != null) {
				name = n;
			}
		}
	}

	/**
	 * Locks only this record; other is read without its lock.
	 */
	public synchronized void merge(CallRecord other) {
		count += other.count;
		time += other.time;
	}

	@Override
	public Object clone() {
		try {
			// A shallow copy: name and context are shared with the original.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The records are not linked: nothing reads a record's parent or children.
	 */
	public void setParent(CallRecord parent) {
	}

	public void addChild(CallRecord child) {
	}

	public void write(DataOutput out) throws IOException {
		write(out, true);
	}

	/**
	 * Thread, type, name id (and the name itself when withName), count and time.
	 */
	public void write(DataOutput out, boolean withName) throws IOException {
		out.writeInt(threadId);
		out.writeInt(type);
		out.writeInt(getNameId());
		if (withName) {
			// A null name is written as the text null.
			out.writeUTF(String.valueOf(name));
		}
		out.writeInt(count);
		out.writeLong(time);
	}

	/**
	 * withName must match what write used, or the following fields shift.
	 */
	public static CallRecord read(DataInput in, boolean withName) throws IOException {
		CallRecord r = new CallRecord();
		r.threadId = in.readInt();
		r.type = in.readInt();
		int id = in.readInt();
		r.name = new InternedName(id, withName ? in.readUTF() : null);
		r.count = in.readInt();
		r.time = in.readLong();
		return r;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CallRecord)) {
			return false;
		}
		CallRecord r = (CallRecord) o;
		// count and time are left out, so a map can find the record to merge into.
		return threadId == r.threadId && type == r.type && getNameId() == r.getNameId();
	}

	@Override
	public int hashCode() {
		// Thread 1, type 2 and name id 3 hash to (1*31+2)*31+3 = 1026.
		return (threadId * 31 + type) * 31 + getNameId();
	}
}
