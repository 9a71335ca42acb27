package com.torrenex.sampling;

import com.torrenex.data.vmdata.VM;

/**
 * Loads and stores transaction data.
 */
public class TransactionLoader {
	/**
	 * The path that names a pooled VM's pool, shared by all its instances.
	 */
	public static String getPoolPath(VM vm) {
		return vm.getHierarchyPath();
	}
}
