package com.torrenex.database.util;

/**
 * A time in milliseconds since the epoch, cut to the start of the histogram unit it lies in.
 */
public class HistogramInterval {
	public enum Unit {
		HOUR(3_600_000L);

		private final long millis;

		Unit(long millis) {
			this.millis = millis;
		}

		public long getMillis() {
			return millis;
		}
	}

	private final long time;

	public HistogramInterval(long time) {
		this.time = time;
	}

	/**
	 * The start of the unit that holds the time, in UTC.
	 */
	public long truncate(Unit unit) {
		// floorDiv rounds negative times down: -1 with HOUR gives -3_600_000, not 0.
		return Math.floorDiv(time, unit.getMillis()) * unit.getMillis();
	}
}
