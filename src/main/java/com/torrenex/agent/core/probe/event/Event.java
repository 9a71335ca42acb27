package com.torrenex.agent.core.probe.event;

import com.torrenex.agent.core.api.control.source.CreationInfo;
import com.torrenex.agent.core.probe.model.Hotspot;
import com.torrenex.agent.core.probe.model.Statistics;
import com.torrenex.agent.probe.InternedName;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Set;

/**
 * A probe event. Type 1 opens the hotspot (control object), type 2 closes it, 0 is a timed call
 * and 10 + n an operation n whose value is its amount.
 */
public class Event extends Record implements CreationInfo {
	public static final int CALL = 0, OPEN = 1, CLOSE = 2, OPERATION = 10;

	protected int type;
	protected Hotspot hotspot;
	/**
	 * Set at construction, in milliseconds; read overwrites it.
	 */
	protected long time = System.currentTimeMillis();
	protected long duration;
	protected int value;
	/**
	 * The thread that built the event, narrowed to int.
	 */
	protected int threadId = (int) Thread.currentThread().getId();
	private int readId;

	public Event(int type, Hotspot hotspot) {
		this.type = type;
		this.hotspot = hotspot;
	}

	public Hotspot getHotspot() {
		return hotspot;
	}

	public int getType() {
		return type;
	}

	public int getValue() {
		return value;
	}

	public long getDuration() {
		return duration;
	}

	public int getThreadId() {
		return threadId;
	}

	@Override
	public int getId() {
		// Without a hotspot, this is the id taken by read, or 0 for a built event.
		return hotspot == null ? readId : hotspot.getId();
	}

	@Override
	public long getTime() {
		return time;
	}

	@Override
	public void write(DataOutputStream out, byte[] ignorePackages, Statistics schema, Set<InternedName> pool) throws IOException {
		// The order must match read: type, id, time, duration, value, thread id. The other
		// arguments are not used.
		out.writeInt(type);
		out.writeInt(getId());
		out.writeLong(time);
		out.writeLong(duration);
		out.writeInt(value);
		out.writeInt(threadId);
	}

	/**
	 * Reads what write wrote; the hotspot is only known by its id (getId).
	 */
	public static Event read(DataInput in) throws IOException {
		Event e = new Event(in.readInt(), null);
		e.readId = in.readInt();
		e.time = in.readLong();
		e.duration = in.readLong();
		e.value = in.readInt();
		e.threadId = in.readInt();
		return e;
	}
}
