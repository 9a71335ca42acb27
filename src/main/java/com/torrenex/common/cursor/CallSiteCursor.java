package com.torrenex.common.cursor;

import com.torrenex.agent.core.probes.callsites.CallSiteInfo;

import java.util.Map;

/**
 * A cursor on the calls through some call sites: its tree data is the callers' trees, with only
 * the counts and times of those calls.
 */
public class CallSiteCursor extends TransactionCursorImpl {
	/**
	 * Kept as given; the constructor does not copy it.
	 */
	private final Map<CallSiteInfo, CallSiteStats> callSiteStats;

	/**
	 * Takes the base's position, but this grouping replaces the base's grouping.
	 */
	public CallSiteCursor(TransactionCursorImpl base, Map<CallSiteInfo, CallSiteStats> callSiteStats, Grouping grouping) {
		super(base);
		this.callSiteStats = callSiteStats;
		setGrouping(grouping);
	}

	public Map<CallSiteInfo, CallSiteStats> getCallSiteStats() {
		return callSiteStats;
	}

	@Override
	public FilterType getFilterType() {
		return FilterType.CALL_SITES;
	}
}
