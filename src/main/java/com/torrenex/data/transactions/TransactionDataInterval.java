package com.torrenex.data.transactions;

import java.util.Locale;

/**
 * The intervals in which transaction trees are stored; each interval and data type has its own
 * table. Agents record per MINUTE; every recorded tree is also stored in the HOUR and DAY tables,
 * under the start of the hour and day that hold it, so that each view interval reads whole rows.
 */
public enum TransactionDataInterval {
	/**
	 * The first value is the length in ms, the second how many days rows of that table are kept: 3
	 * for MINUTE, 62 for HOUR and 732 for DAY.
	 */
	MINUTE(60_000L, 3), HOUR(3_600_000L, 62), DAY(86_400_000L, 732);

	private final long millis;
	private final int days;

	TransactionDataInterval(long millis, int days) {
		this.millis = millis;
		this.days = days;
	}

	/**
	 * The interval that holds the data of a view interval: its own length, or for the latest data,
	 * which is shown in a window that ends with the last stored interval, the next shorter one.
	 */
	public static TransactionDataInterval getInterval(TransactionTreeInterval interval, boolean latest) {
		switch (interval) {
		case MINUTE:
			return MINUTE;
		case HOUR:
			return latest ? MINUTE : HOUR;
		default:
			return latest ? HOUR : DAY;
		}
	}

	/**
	 * The interval in which agents send their transactions.
	 */
	public static TransactionDataInterval getRecordingInterval() {
		return MINUTE;
	}

	public long getMillis() {
		return millis;
	}

	/**
	 * The days the rows are kept.
	 */
	public int getDays() {
		return days;
	}

	public long getFloorStartTime(long time) {
		// floorMod floors negative times downward too: for MINUTE, 90_000 gives 60_000 and -30_000
		// gives -60_000.
		return time - Math.floorMod(time, millis);
	}

	public boolean isSameLength(TransactionTreeInterval interval) {
		// Compares against the view interval's length in ms, not its name.
		return millis == interval.getTimeExtent();
	}

	public String getTableName(TransactionDataType dataType) {
		// Lower-cased with the root locale so that the name does not depend on the default locale;
		// MINUTE and END_USER give "transaction_end_user_minute".
		return ("transaction_" + dataType.name() + "_" + name()).toLowerCase(Locale.ROOT);
	}
}
