package com.torrenex.agent.probe;

/**
 * How the probes run: always inside the monitored JVM's agent here.
 */
public enum RuntimeMode {
	AGENT;

	public static RuntimeMode current() {
		// There is only one mode; this always returns AGENT.
		return AGENT;
	}
}
