/*
 * Returns the hot spots of one probe as a REST result under "probeHotSpots".
 */
package com.torrenex.shared.result;

import com.torrenex.agent.config.recording.TorrenexProbe;
import com.torrenex.data.transactions.ProbeHotspots;
import com.torrenex.shared.result.base.ApiResult;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "probeHotSpots")
public class ProbeHotSpotResult extends ApiResult {
	private ProbeHotspots hotSpots;
	/**
	 * Sent with the hot spots so the client can tell which probe they belong to.
	 */
	private TorrenexProbe probe;

	ProbeHotSpotResult() {
	}

	public ProbeHotSpotResult(ProbeHotspots hotSpots, TorrenexProbe probe) {
		this.hotSpots = hotSpots;
		this.probe = probe;
	}
}
