package com.torrenex.data.vmdata;

import com.torrenex.agent.config.VmType;

/**
 * A monitored VM or a group of VMs. Hierarchy paths separate their levels with "/", and the root
 * group has the empty path.
 */
public class VM {
	private final VmIdentifier identifier;
	private final boolean groupNode;
	private final String formattedInstanceId;

	public VM(VmIdentifier identifier, boolean groupNode, String formattedInstanceId) {
		this.identifier = identifier;
		this.groupNode = groupNode;
		this.formattedInstanceId = formattedInstanceId;
	}

	public VmIdentifier getQualifiedIdentifier() {
		return identifier;
	}

	public VmType getType() {
		return identifier.getType();
	}

	public String getHierarchyPath() {
		return identifier.getPath();
	}

	public boolean isGroupNode() {
		return groupNode;
	}

	/**
	 * The instance id of a pooled VM, appended to the pool's hierarchy path to address it.
	 */
	public String getFormattedInstanceId() {
		return formattedInstanceId;
	}

	/**
	 * Whether this VM is the given one or lies inside it.
	 */
	public boolean isIncluded(VmIdentifier group) {
		String groupPath = group.getPath();
		String path = getHierarchyPath();
		return groupPath.isEmpty() || path.equals(groupPath) || path.startsWith(groupPath + "/");
	}
}
