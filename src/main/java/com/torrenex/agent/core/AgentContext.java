package com.torrenex.agent.core;

import com.torrenex.agent.core.probe.event.Event;
import com.torrenex.agent.core.probe.events.CallRecord;
import com.torrenex.agent.sampling.cache.ProbeHandler;

/**
 * The request context of the running program: queues events and times call records.
 */
public class AgentContext extends ProbeRequest {
	/**
	 * capacity only sizes the handler's buffer when it is first created; later calls ignore it.
	 */
	public void queueEvent(ProbeHandler handler, Event event, int capacity) {
		add(handler, event, capacity);
	}

	public void enter(CallRecord rec) {
		rec.begin();
	}

	public void exit(CallRecord rec) {
		rec.end();
	}
}
