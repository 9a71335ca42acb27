package com.torrenex.agent.core.probe.data;

import com.torrenex.agent.core.probe.events.CallRecord;

/**
 * A started scope of a probe on a thread, around the thread's call record; the probes tell scopes
 * apart by identity only.
 */
public class ProbeScope {
	/**
	 * The record is not kept, so two scopes of one record are still distinct.
	 */
	public ProbeScope(CallRecord record) {
	}
}
