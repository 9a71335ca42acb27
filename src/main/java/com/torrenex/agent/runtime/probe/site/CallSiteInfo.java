package com.torrenex.agent.runtime.probe.site;

import java.io.Serializable;

/**
 * The agent side of a call from another VM that started a sample here: the owner id of the
 * calling agent (the id the server gave it, in base 36) and the id of the call.
 */
public class CallSiteInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String owner;
	private final String name;

	public CallSiteInfo(String owner, String name) {
		this.owner = owner;
		this.name = name;
	}

	public String getOwner() {
		return owner;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		// Same "owner:name" form as CallTreeNode.formatName, so both sides build the same sample
		// name.
		return owner + ":" + name;
	}
}
