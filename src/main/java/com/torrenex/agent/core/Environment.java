package com.torrenex.agent.core;

/**
 * Whether the agent's probe core has been installed.
 */
public class Environment {
	/**
	 * Volatile, so that probe threads see the switch without locking.
	 */
	private static volatile boolean ready;

	public static boolean isReady() {
		return ready;
	}

	public static void setReady(boolean ready) {
		Environment.ready = ready;
	}
}
