package com.torrenex.agent.mongodb;

import com.torrenex.agent.AgentSettings;
import com.torrenex.agent.probe.ProbeSettings;

/**
 * The MongoDB probe's settings.
 */
public class MongoSettings extends ProbeSettings {
	/**
	 * Whether event descriptions show the values of queries and documents (payload names always hide
	 * them): the probe node's "verbose", else the agent setting mongodbVerbose (default false).
	 */
	public boolean isVerbose() {
		// The probe node's "verbose" overrides the agent-wide mongodbVerbose; with neither set the
		// result is false.
		return getNode().getBoolean("verbose", AgentSettings.getBoolean("mongodbVerbose", false));
	}
}
