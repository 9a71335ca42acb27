package com.torrenex.agent.util;

/**
 * Fixed names of the agent.
 */
public final class Defaults {
	private Defaults() {
	}

	/**
	 * The package prefix of the agent's own classes, in the internal form ("a/b/") or with dots.
	 * The agent never instruments them, and the sampler leaves their frames out.
	 */
	public static String getPrefix(boolean internal) {
		// The trailing separator keeps names like "com.torrenex.agentx" from matching.
		return internal ? "com/torrenex/agent/" : "com.torrenex.agent.";
	}
}
