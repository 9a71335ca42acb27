package com.torrenex.snapshot.sampling.store;

import com.torrenex.data.transactions.TransactionDataInterval;
import com.torrenex.data.transactions.TransactionDataType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The statements on the transaction tables.
 */
public final class StatementFactory {
	/**
	 * The columns of a transaction table, after its id.
	 */
	public static final String COLUMNS = "storeId, vmId, startTime, duration, content";

	private StatementFactory() {
	}

	/**
	 * Inserts one row: storeId, vmId, startTime, duration, content.
	 */
	public static PreparedStatement prepareInsert(Connection connection, TransactionDataInterval interval, TransactionDataType type) throws SQLException {
		// The five placeholders follow COLUMNS, so storeId binds as 1 and content as 5; the table
		// is picked by the interval and the type.
		return connection.prepareStatement("INSERT INTO " + interval.getTableName(type) + " (" + COLUMNS + ") VALUES (?,?,?,?,?)");
	}
}
