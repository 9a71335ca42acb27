package com.torrenex.common.cursor;

import com.torrenex.agent.core.probes.callsites.CallSiteInfo;
import com.torrenex.data.transactions.TransactionTree;

/**
 * A cursor that also receives each stored tree of the VMs in its VM or group, one by one, with
 * a resolver of the names of their call sites.
 */
public class TreeCollectingCursor extends TransactionCursorImpl {
	public interface CallSiteNameResolver {
		String resolveName(CallSiteInfo callSite);
	}

	private final boolean detailed;

	/**
	 * detailed: whether the trees keep their call sites.
	 */
	public TreeCollectingCursor(TransactionCursorImpl base, boolean detailed) {
		super(base);
		this.detailed = detailed;
	}

	public boolean isDetailed() {
		return detailed;
	}

	/**
	 * Receives a tree; nothing reads the trees back, so none is kept.
	 */
	public void addTree(CallSiteNameResolver resolver, TransactionTree tree) {
	}
}
