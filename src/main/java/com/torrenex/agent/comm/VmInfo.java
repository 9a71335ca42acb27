package com.torrenex.agent.comm;

import java.io.Serializable;

/**
 * Who an agent is: its VM's name, group, whether it is an instance of a pool, and on a reconnect
 * the VM's id that the server gave it before (else -1).
 */
public class VmInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String group;
	private final boolean pooled;
	/**
	 * -1 on the first connection; otherwise the id that an earlier HELLO reply gave.
	 */
	private final long id;

	public VmInfo(String name, String group, boolean pooled, long id) {
		this.name = name;
		this.group = group;
		this.pooled = pooled;
		this.id = id;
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

	public long getId() {
		return id;
	}

	/**
	 * The VM's hierarchy path: group/name, or the name alone in the root group.
	 */
	public String getPath() {
		// Example: group "web" and name "a" give "web/a"; an empty group gives "a".
		return group.isEmpty() ? name : group + "/" + name;
	}
}
