/*
 * Keeps one SampleBuffer per ProbeHandler in a concurrent map. add creates a handler's buffer on
 * first use and appends to it under the buffer's lock, and writeBuffer lets the handler write that
 * buffer under the same lock. takeBuffer and reset detach buffers, so later events start fresh
 * ones.
 */
package com.torrenex.agent.core;

import com.torrenex.agent.core.probe.event.Record;
import com.torrenex.agent.core.probe.model.SampleBuffer;
import com.torrenex.agent.core.probe.model.Statistics;
import com.torrenex.agent.probe.InternedName;
import com.torrenex.agent.sampling.cache.ProbeHandler;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Events queued per handler until a snapshot takes them.
 */
public class ProbeRequest {
	private static final AgentContext context = new AgentContext();
	private final Map<ProbeHandler, SampleBuffer> buffers = new ConcurrentHashMap<>();

	/**
	 * The request that the running program's events are queued on.
	 */
	public static AgentContext getContext() {
		return context;
	}

	void add(ProbeHandler handler, Record rec, int capacity) {
		SampleBuffer buf = buffers.get(handler);
		if (buf == null) {
			SampleBuffer created = new SampleBuffer(capacity);
			// If another thread created the buffer first, putIfAbsent returns it and this one is
			// dropped, so a handler keeps a single buffer.
			buf = buffers.putIfAbsent(handler, created);
			if (buf == null) {
				buf = created;
			}
		}
		synchronized (buf) {
			buf.add(rec);
		}
	}

	public SampleBuffer getBuffer(ProbeHandler handler) {
		return buffers.get(handler);
	}

	public SampleBuffer takeBuffer(ProbeHandler handler) {
		return buffers.remove(handler);
	}

	public void writeBuffer(ProbeHandler handler, Statistics schema, byte[] ignorePackages, ProbeHandler.Aggregator payload,
			DataOutputStream out, Set<InternedName> pool) throws IOException {
		SampleBuffer buf = getBuffer(handler);
		// A handler with no queued events writes nothing.
		if (buf != null) {
			synchronized (buf) {
				handler.writeStore(buf, schema, ignorePackages, payload, out, pool);
			}
		}
	}

	public void reset() {
		buffers.clear();
	}
}
