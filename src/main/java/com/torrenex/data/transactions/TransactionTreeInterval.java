package com.torrenex.data.transactions;

/**
 * The intervals in which transaction trees can be browsed. Interval boundaries are multiples of
 * the length since 1970 (UTC).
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
		// The same value as getMillis.
		return millis;
	}

	/**
	 * The start of the interval that holds the time.
	 */
	public long getFloorStartTime(long time) {
		// For HOUR, 5_400_000 gives 3_600_000, and -1 gives -3_600_000.
		return time - Math.floorMod(time, millis);
	}

	/**
	 * The start of the interval after the one that holds the time.
	 */
	public long getNextStartTime(long time) {
		// A time on a boundary still moves a whole interval: for HOUR, 3_600_000 gives 7_200_000.
		return getFloorStartTime(time) + millis;
	}

	/**
	 * The start of the interval before the one that holds the time.
	 */
	public long getPreviousStartTime(long time) {
		// For HOUR, 5_400_000 gives 0.
		return getFloorStartTime(time) - millis;
	}
}
