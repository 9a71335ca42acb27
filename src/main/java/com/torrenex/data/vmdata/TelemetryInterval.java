package com.torrenex.data.vmdata;

/**
 * The time spans in which telemetries can be read: the span that ends at the requested time.
 */
public enum TelemetryInterval {
	/**
	 * Lengths in ms: 600_000 is ten minutes, and WEEK is seven times DAY.
	 */
	TEN_MINUTES(600_000L), HOUR(3_600_000L), DAY(86_400_000L), WEEK(604_800_000L);

	private final long millis;

	TelemetryInterval(long millis) {
		this.millis = millis;
	}

	public long getMillis() {
		return millis;
	}
}
