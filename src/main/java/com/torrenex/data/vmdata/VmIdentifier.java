/*
 * Names a VM or group by type and hierarchy path, with value equality so identifiers can be
 * compared and used as map keys.
 */
package com.torrenex.data.vmdata;

import com.torrenex.agent.config.VmType;

/**
 * Names a VM or group by its type and hierarchy path.
 */
public class VmIdentifier {
	/**
	 * The root group: a NAMED identifier with the empty path.
	 */
	public static final VmIdentifier ROOT_GROUP_IDENTIFIER = new VmIdentifier(VmType.NAMED, "");

	private final VmType type;
	private final String path;

	public VmIdentifier(VmType type, String path) {
		this.type = type;
		this.path = path;
	}

	public VmType getType() {
		return type;
	}

	public String getPath() {
		return path;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof VmIdentifier)) {
			return false;
		}
		VmIdentifier other = (VmIdentifier)o;
		// Type and path must both match: a POOL and a NAMED identifier of one path differ.
		return type == other.type && path.equals(other.path);
	}

	@Override
	public int hashCode() {
		return 31 * type.hashCode() + path.hashCode();
	}

	@Override
	public String toString() {
		// Gives only the path, so identifiers differing only in type print alike.
		return path;
	}
}
