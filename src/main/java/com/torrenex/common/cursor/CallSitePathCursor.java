package com.torrenex.common.cursor;

import com.torrenex.agent.core.probes.callsites.CallSiteInfo;

import java.util.Collection;

/**
 * A cursor on what ran for some call sites: its tree data is the subtrees of the execution sites
 * of those call sites, under their VMs.
 */
public class CallSitePathCursor extends TransactionCursorImpl {
	private final Collection<CallSiteInfo> callSites;

	/**
	 * Takes the base's position. The call sites are kept as given.
	 */
	public CallSitePathCursor(TransactionCursorImpl base, Collection<CallSiteInfo> callSites) {
		super(base);
		this.callSites = callSites;
	}

	public Collection<CallSiteInfo> getCallSites() {
		return callSites;
	}

	@Override
	public FilterType getFilterType() {
		return FilterType.CALL_SITE_PATH;
	}
}
