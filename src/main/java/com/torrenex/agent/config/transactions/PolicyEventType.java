package com.torrenex.agent.config.transactions;

/**
 * Why a transaction was sampled, judged against its policy; stored by its sampling identifier.
 */
public enum PolicyEventType {
	/**
	 * The identifiers are stored, so existing ones must keep their numbers.
	 */
	NORMAL(0), SLOW(1), VERY_SLOW(2), ERROR(3), OVERDUE(4);

	private final byte samplingIdentifier;

	PolicyEventType(int samplingIdentifier) {
		this.samplingIdentifier = (byte) samplingIdentifier;
	}

	public byte getSamplingIdentifier() {
		return samplingIdentifier;
	}
}
