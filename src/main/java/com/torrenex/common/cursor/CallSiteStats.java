package com.torrenex.common.cursor;

import com.torrenex.agent.core.probes.callsites.CallSiteInfo;

/**
 * The calls that went through one call site: their count and time.
 */
public class CallSiteStats {
	private final CallSiteInfo callSite;
	private long count;
	private long time;

	public CallSiteStats(CallSiteInfo callSite) {
		this.callSite = callSite;
	}

	/**
	 * Adds to the totals, which start at 0. Example: addValues(2, 30) twice gives count 4 and time
	 * 60.
	 */
	public void addValues(long count, long time) {
		this.count += count;
		this.time += time;
	}

	public CallSiteInfo getCallSite() {
		return callSite;
	}

	public long getCount() {
		return count;
	}

	public long getTime() {
		return time;
	}
}
