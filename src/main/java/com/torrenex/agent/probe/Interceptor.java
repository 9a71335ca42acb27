package com.torrenex.agent.probe;

import com.torrenex.agent.core.api.control.source.CreationInfo;
import com.torrenex.agent.core.api.control.source.MeasurementSource;
import com.torrenex.agent.core.probe.event.Event;
import com.torrenex.agent.core.probe.mode.ProbeMode;
import com.torrenex.agent.core.probe.model.Hotspot;
import com.torrenex.agent.core.probe.runtime.Probe;
import com.torrenex.agent.core.shared.config.probes.PatternRule;
import com.torrenex.agent.core.shared.config.probes.ProbeCatalog;
import com.torrenex.agent.sampling.cache.ProbeHandler;

/**
 * A probe's hooks: its catalog, the rules of the methods to instrument, and the hook methods
 * (marked with {@link Handler}) that record into its probe.
 */
public abstract class Interceptor implements MeasurementSource {
	/**
	 * Event indexes of the read and write operations.
	 */
	protected static final int READ_INDEX = 1, WRITE_INDEX = 0;

	protected Probe probe;
	protected int valueId;

	public void setProbe(Probe probe) {
		this.probe = probe;
	}

	public abstract ProbeCatalog createProcessConfig();

	/**
	 * Applies the probe's settings when the probe is configured.
	 */
	public void configure(ProbeSettings settings, ProbeMode mode, boolean updateOnly) {
	}

	public PatternRule[] getInstrumentedMethods() {
		// By default nothing is instrumented, so enabling the probe adds no hook sites.
		return new PatternRule[0];
	}

	/**
	 * Hotspots that a handler creates for an unknown object start with a plain open event.
	 */
	public ProbeHandler.Creator getCreator() {
		// Each call returns a new creator.
		return new ProbeHandler.Creator() {
			@Override
			public CreationInfo createInfo(Object result, Hotspot hotspot) {
				return new Event(Event.OPEN, hotspot);
			}
		};
	}

	/**
	 * Per-thread state of an interceptor.
	 */
	public static class InterceptorState {
		protected final Interceptor interceptor;

		public InterceptorState(Interceptor interceptor) {
			this.interceptor = interceptor;
		}
	}
}
