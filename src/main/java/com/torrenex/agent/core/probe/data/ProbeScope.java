package com.torrenex.agent.core.probe.data;

import com.torrenex.agent.core.probe.events.CallRecord;

/** A started scope of a probe on a thread, around its call record. */
public class ProbeScope {
	private final CallRecord record;

	public ProbeScope(CallRecord record) {
		this.record = record;
	}

	public CallRecord getRecord() {
		return record;
	}
}
