package com.torrenex.data.transactions;

import java.util.Locale;

/**
 * The intervals in which transaction trees are stored; each interval and data type has its own table.
 */
public enum TransactionDataInterval {
	MINUTE(60_000L), HOUR(3_600_000L), DAY(86_400_000L);

	private final long millis;

	TransactionDataInterval(long millis) {
		this.millis = millis;
	}

	public long getMillis() {
		return millis;
	}

	public String getTableName(TransactionDataType dataType) {
		return ("transaction_" + dataType.name() + "_" + name()).toLowerCase(Locale.ROOT);
	}
}
