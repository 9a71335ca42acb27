package com.torrenex.agent.core;

import com.torrenex.agent.core.probe.data.ControlDefinition;
import com.torrenex.agent.core.probe.runtime.Probe;
import com.torrenex.agent.probe.ProbeControl;

/**
 * The agent's state as the probe core sees it. There is no native part: its features are off.
 */
public class AgentRuntime {
	/**
	 * Fixed when this class loads.
	 */
	private static final long startupTime = System.currentTimeMillis();

	public static long getStartupTime() {
		return startupTime;
	}

	public static long currentTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Call records go to the per-thread payload buffers while the probe core runs.
	 */
	public static boolean isCallTracingActive() {
		return Environment.isReady();
	}

	public static boolean isSizeMeasurementAvailable() {
		// Always false, and sizeOf always gives 0: nothing measures object sizes.
		return false;
	}

	public static long sizeOf(Object o) {
		return 0;
	}

	/**
	 * Whether a thread polls the exit of started processes (torrenex.processExitChecker, default
	 * true).
	 */
	public static boolean isExitCheckerEnabled() {
		// Only the exact string "false" turns it off; "FALSE" or no property leaves it on. This is
		// a plain system property, without the agent prefix.
		return !"false".equals(System.getProperty("torrenex.processExitChecker"));
	}

	/**
	 * Enables or disables a probe by name; subStates and stopAll are not used by these probes.
	 */
	public static void setProbeSettings(String name, boolean enabled, boolean stopAll, boolean[] subStates, boolean store) {
		// Unknown probe names are ignored without notice.
		Probe p = ProbeControl.getState().getProbe(name);
		if (p != null) {
			p.getHandler().configure(enabled, true, true, store, null);
		}
	}

	/**
	 * Registers (or, for a dry run, only checks) a control on the named probe.
	 */
	public static void configureProbe(String name, ControlDefinition control, boolean dryRun, boolean remove) {
		Probe p = ProbeControl.getState().getProbe(name);
		// A dry run changes nothing here.
		if (p != null && !dryRun) {
			// The second argument is !remove, so remove unregisters the control.
			p.getHandler().registerControl(control, !remove, true);
		}
	}
}
