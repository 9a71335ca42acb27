package com.torrenex.data.vmdata;

import com.torrenex.agent.config.VmType;

/**
 * A monitored VM or a group of VMs, with the id under which its data is stored. Hierarchy paths
 * separate their levels with "/", and the root group has the empty path.
 */
public class VM {
	private final long id;
	private final VmIdentifier identifier;
	private final boolean groupNode;
	private final String formattedInstanceId;

	public VM(long id, VmIdentifier identifier, boolean groupNode, String formattedInstanceId) {
		this.id = id;
		this.identifier = identifier;
		this.groupNode = groupNode;
		this.formattedInstanceId = formattedInstanceId;
	}

	public long getId() {
		return id;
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
	 * The path that names this VM alone: a pooled VM's is its pool's path with its instance id.
	 */
	public String getDisplayHierarchyPath() {
		// The instance id is appended with no separator, so it must not be null; if it were,
		// "null" would end up in the path.
		return getHierarchyPath() + formattedInstanceId;
	}

	/**
	 * The group this VM belongs to: a pooled VM's pool, else the group one level up.
	 */
	public VmIdentifier getParentIdentifier() {
		// A pooled VM's parent is a POOL with the same path as the VM itself.
		if (getType() == VmType.POOLED)
			return new VmIdentifier(VmType.POOL, getHierarchyPath());
		int sep = getHierarchyPath().lastIndexOf('/');
		// "a/b/c" gives NAMED "a/b", and "c", which has no '/', gives the root group "".
		return new VmIdentifier(VmType.NAMED, sep < 0 ? "" : getHierarchyPath().substring(0, sep));
	}

	/**
	 * The last level of the display hierarchy path.
	 */
	public String getName() {
		String path = getDisplayHierarchyPath();
		// Without a '/', lastIndexOf gives -1 and the whole path is kept: "a/b" gives "b", "c"
		// gives "c".
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * The hierarchy path of the group this VM belongs to.
	 */
	public String getGroupName() {
		return getParentIdentifier().getPath();
	}

	public String getVerbose() {
		return (groupNode ? "group " : "VM ") + "\"" + getDisplayHierarchyPath() + "\" (" + getType() + ", id " + id + ")";
	}

	/**
	 * Whether this VM is the given one or lies inside it.
	 */
	public boolean isIncluded(VmIdentifier group) {
		String groupPath = group.getPath();
		String path = getHierarchyPath();
		// The empty path holds every VM. Matching on groupPath + "/" keeps "a/bc" out of group
		// "a/b". The group's type is not checked.
		return groupPath.isEmpty() || path.equals(groupPath) || path.startsWith(groupPath + "/");
	}
}
