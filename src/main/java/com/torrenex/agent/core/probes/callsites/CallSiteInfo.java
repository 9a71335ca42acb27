package com.torrenex.agent.core.probes.callsites;

import com.torrenex.agent.config.VmType;
import com.torrenex.data.vmdata.VmIdentifier;

import java.io.Serializable;
import java.util.Objects;

/**
 * A place in a VM that calls another VM: the calling VM (type and hierarchy path) and the name of
 * the call site. The caller's tree node records it with TransactionTree.addCallSite, and the
 * callee's entry node (type EXECUTION_SITE) is named by its toString(), "&lt;type&gt;:&lt;vm
 * path&gt; -&gt; &lt;name&gt;", which {@link #parse(String)} reads back.
 */
public class CallSiteInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String SEPARATOR = " -> ";

	private final VmType vmType;
	private final String vmPath;
	private final String name;

	public CallSiteInfo(VmType vmType, String vmPath, String name) {
		this.vmType = vmType;
		this.vmPath = vmPath;
		this.name = name;
	}

	/**
	 * The key of a VM identifier, as {@link #getVmKey()} gives it.
	 */
	public static String getVmKey(VmIdentifier identifier) {
		// Built like getVmKey(), so an identifier's key matches the key of a call site of the same
		// VM.
		return identifier.getType() + ":" + identifier.getPath();
	}

	/**
	 * The call site of a string written by toString(), or null if the string is none.
	 */
	public static CallSiteInfo parse(String info) {
		if (info == null)
			return null;
		// The type ends at the first colon, so the path may hold colons but the type may not.
		int colon = info.indexOf(':');
		// The separator is searched after the colon, so "T:a:b -> c -> d" gives path "a:b" and
		// name "c -> d".
		int separator = info.indexOf(SEPARATOR, colon + 1);
		if (colon < 0 || separator < 0)
			return null;
		for (VmType type : VmType.values()) {
			// Matched by enum name; a type that names no VmType gives null.
			if (type.name().equals(info.substring(0, colon)))
				return new CallSiteInfo(type, info.substring(colon + 1, separator), info.substring(separator + SEPARATOR.length()));
		}
		return null;
	}

	public VmIdentifier getVmIdentifier() {
		return new VmIdentifier(vmType, vmPath);
	}

	/**
	 * The calling VM as "&lt;type&gt;:&lt;path&gt;".
	 */
	public String getVmKey() {
		return vmType + ":" + vmPath;
	}

	public String getOwner() {
		return getVmKey();
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CallSiteInfo))
			return false;
		CallSiteInfo other = (CallSiteInfo) o;
		return vmType == other.vmType && vmPath.equals(other.vmPath) && name.equals(other.name);
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, so equal call sites hash alike.
		return Objects.hash(vmType, vmPath, name);
	}

	@Override
	public String toString() {
		return getVmKey() + SEPARATOR + name;
	}
}
