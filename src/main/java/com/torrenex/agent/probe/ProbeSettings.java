package com.torrenex.agent.probe;

import com.torrenex.agent.core.control.config.ConfigNode;

/**
 * The settings of one probe, as given in its node of the probes configuration.
 */
public class ProbeSettings {
	/**
	 * An empty "probe" node stands in until load is called.
	 */
	private ConfigNode node = new ConfigNode("probe");

	public void load(ConfigNode node) {
		this.node = node;
	}

	public ConfigNode getNode() {
		return node;
	}
}
