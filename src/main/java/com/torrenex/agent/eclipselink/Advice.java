package com.torrenex.agent.eclipselink;

import com.torrenex.agent.core.probe.runtime.Probe;
import com.torrenex.agent.core.shared.config.probes.PatternRule;
import com.torrenex.agent.core.shared.config.probes.ProbeCatalog;
import com.torrenex.agent.eclipselink.ProbeSession.ThreadContext;
import com.torrenex.agent.probe.Interceptor;

import java.util.Arrays;

/**
 * The interceptor of a JPA probe: the rules of its queries and mappings, its session and helper.
 * readSupported: JPQL update queries are recorded as queries (reads), not as their statements.
 */
public abstract class Advice extends Interceptor {
	protected static final Class<?>[] NO_ARGS = new Class<?>[0];
	protected final ProbeSession control;
	protected final boolean readSupported;
	protected final AdviceHelper helper;

	protected Advice(ProbeSession session, boolean readSupported) {
		this.control = session;
		this.readSupported = readSupported;
		this.helper = new AdviceHelper(session);
	}

	public abstract PatternRule[] queryProbes();

	public abstract PatternRule[] mappingProbes();

	@Override
	public PatternRule[] getInstrumentedMethods() {
		PatternRule[] q = queryProbes(), m = mappingProbes();
		// Query rules come first, then mapping rules, in the order each array gives.
		PatternRule[] all = Arrays.copyOf(q, q.length + m.length);
		System.arraycopy(m, 0, all, q.length, m.length);
		return all;
	}

	@Override
	public ProbeCatalog createProcessConfig() {
		// Each call creates a new catalog and replaces the one registered under "JPA".
		return ProbeCatalog.create("JPA").withEvents(true);
	}

	@Override
	public void setProbe(Probe probe) {
		super.setProbe(probe);
		// Until this runs the session has no probe, so getState is false and nothing is
		// registered.
		control.probe = probe;
	}

	protected ThreadContext currentContext() {
		return control.context();
	}
}
