package com.torrenex.agent.payload;

/**
 * A payload read back from storage, with the prefix under which it was stored: null for the
 * sample's own payloads, else the name of the VM whose remote sample it came from.
 */
public class PayloadEntry extends CallerEntry {
	private static final long serialVersionUID = 1L;

	/**
	 * The prefix is null until set and plays no part in the inherited equals or hashCode. Entries
	 * from different VMs with the same type and description therefore compare equal.
	 */
	private String prefix;

	public PayloadEntry(int type, String description, int count, long time) {
		super(type, description, count, time);
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
}
