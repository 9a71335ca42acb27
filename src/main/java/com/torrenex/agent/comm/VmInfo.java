package com.torrenex.agent.comm;

import java.io.Serializable;

/**
 * Who an agent is: its VM's name, group and whether it is an instance of a pool.
 */
public class VmInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String group;
	private final boolean pooled;

	public VmInfo(String name, String group, boolean pooled) {
		this.name = name;
		this.group = group;
		this.pooled = pooled;
	}

	public String getName() {
		return name;
	}

	public String getGroup() {
		return group;
	}

	public boolean isPooled() {
		return pooled;
	}

	/**
	 * The VM's hierarchy path: group/name, or the name alone in the root group.
	 */
	public String getPath() {
		return group.isEmpty() ? name : group + "/" + name;
	}
}
