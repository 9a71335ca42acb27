package com.torrenex.agent.core.probe.modes;

/**
 * Wraps an exception of the instrumented code that a hook must let through.
 */
public class ProbeFailure extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so a hook can rethrow a checked cause without declaring it.
	 */
	public ProbeFailure(Throwable cause) {
		super(cause);
	}
}
