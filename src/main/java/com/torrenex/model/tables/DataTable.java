package com.torrenex.model.tables;

import java.util.Arrays;

/**
 * The tables of the server's own data that are not tied to monitoring data.
 */
public enum DataTable {
	DATA_STORE("data_store");

	private final String tableName;

	DataTable(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	public static Iterable<DataTable> all() {
		// A new list over values() on each call.
		return Arrays.asList(values());
	}
}
