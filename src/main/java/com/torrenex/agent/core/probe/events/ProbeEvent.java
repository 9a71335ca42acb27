package com.torrenex.agent.core.probe.events;

import com.torrenex.agent.core.probe.event.Event;
import com.torrenex.agent.core.probe.model.Hotspot;

/**
 * An event on a control object, filled in by the interceptor before it is recorded.
 */
public class ProbeEvent extends Event {
	public ProbeEvent(int type, Hotspot controlObject) {
		super(type, controlObject);
	}

	public Hotspot getControlObject() {
		return hotspot;
	}

	/**
	 * The amount is the value that Hotspot.record sums and THROUGHPUT controls add.
	 */
	public void setAmount(int amount) {
		value = amount;
	}

	public void setThreadId(int threadId) {
		this.threadId = threadId;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}
}
