package com.torrenex.data.transactions;

/**
 * The intervals in which transaction trees can be browsed.
 */
public enum TransactionTreeInterval {
	MINUTE(60_000L), HOUR(3_600_000L), DAY(86_400_000L);

	private final long millis;

	TransactionTreeInterval(long millis) {
		this.millis = millis;
	}

	public long getMillis() {
		return millis;
	}

	/**
	 * The length of the interval in ms.
	 */
	public long getTimeExtent() {
		return millis;
	}
}
