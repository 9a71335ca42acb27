package com.torrenex.agent.core.probe.data;

import com.torrenex.agent.core.api.control.source.MeasurementSource;

/**
 * A probe's data and the source (interceptor) of its events, if any.
 */
public class ProbeDefinition {
	private final ProbeData data;
	private final MeasurementSource source;

	/**
	 * Stored as given; source may be null for a probe without an interceptor.
	 */
	public ProbeDefinition(ProbeData data, MeasurementSource source) {
		this.data = data;
		this.source = source;
	}

	public ProbeData getData() {
		return data;
	}

	public MeasurementSource getSource() {
		return source;
	}
}
