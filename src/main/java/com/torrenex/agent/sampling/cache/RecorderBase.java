package com.torrenex.agent.sampling.cache;

import com.torrenex.agent.core.AgentContext;
import com.torrenex.agent.core.api.control.source.MeasurementSource;
import com.torrenex.agent.core.probe.data.ProbeData;
import com.torrenex.agent.core.probe.event.Event;
import com.torrenex.agent.core.probe.events.CallRecord;
import com.torrenex.agent.core.probe.model.Hotspot;
import com.torrenex.agent.core.probe.model.MetricRule;
import com.torrenex.agent.core.probe.runtime.Probe;
import com.torrenex.agent.probe.RuntimeMode;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * What the interceptors and the probe call on a probe's recorder.
 */
public abstract class RecorderBase {
	/**
	 * May be null; see the constructor.
	 */
	protected final ProbeData data;
	/**
	 * The source of the events, usually the interceptor.
	 */
	protected final MeasurementSource target;
	/**
	 * The probe, for its mode and the creation info of hotspots.
	 */
	protected final Probe probe;
	/**
	 * Operation index to the telemetry rules that count its events (event type 10 + index).
	 */
	protected final Map<Integer, List<MetricRule>> metrics;

	/**
	 * data may be null. source and probe are kept as given.
	 */
	protected RecorderBase(MeasurementSource source, ProbeData data, Probe probe) {
		this.target = source;
		this.data = data;
		this.probe = probe;
		// Without probe data no operation has rules. The empty map lets lookups go on without a
		// null check.
		this.metrics = data == null ? Collections.<Integer, List<MetricRule>>emptyMap() : data.getOperationRules();
	}

	public abstract void markObject(Object object);

	public abstract boolean isRunning();

	public abstract Hotspot getOrCreateHotspot(AgentContext ctx, Object object, boolean markOnly, boolean lookupOnly,
			boolean createMissing);

	public abstract Hotspot linkHotspot(Object owner, Object master, boolean createMissing, boolean reference);

	public abstract void recordEvent(Event rec, int threadId);

	public abstract void addSample(CallRecord rec);

	public abstract void recordSample(AgentContext ctx, CallRecord rec);

	public abstract boolean isSampling();

	public abstract boolean isPayloadFlag();

	public abstract RuntimeMode getMode();

	public abstract Object resolve(Object proxy);

	public abstract void beginSample(CallRecord rec);

	public abstract void endSample(CallRecord rec);

	public abstract void linkToParent(CallRecord rec);
}
