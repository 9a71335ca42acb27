package com.torrenex.core.jdbc;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;

/**
 * Loads the JDBC driver of the configured database and writes the DDL that differs between H2
 * and MySQL.
 */
public class JdbcDriverLoader {
	private static final JdbcDriverLoader instance = new JdbcDriverLoader();

	/**
	 * MySQL's error code for an index name that exists already.
	 */
	private static final int MYSQL_DUPLICATE_KEY_NAME = 1061;

	/**
	 * Set by loadDriver; until then the DDL takes the H2 form. It is volatile so DDL run on other
	 * threads sees the value.
	 */
	private static volatile boolean mysql;

	public static JdbcDriverLoader getInstance() {
		return instance;
	}

	/**
	 * Loads the driver class so that DriverManager finds it.
	 */
	public static void loadDriver(String driverClassName) {
		// Any driver outside the org.h2 package is treated as MySQL.
		mysql = !driverClassName.startsWith("org.h2.");
		try {
			Class.forName(driverClassName);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("JDBC driver " + driverClassName + " not found", e);
		}
	}

	/**
	 * n comma-separated parameter markers.
	 */
	public static String placeholders(int n) {
		// n = 3 gives "?,?,?"; n = 0 gives an empty string.
		return String.join(",", Collections.nCopies(n, "?"));
	}

	/**
	 * Creates a table, given as its name and column list, unless it exists.
	 */
	public void createTable(Statement stmt, String tableDefinition) throws SQLException {
		// H2 and MySQL both accept IF NOT EXISTS here, so no split by database is needed.
		stmt.execute("CREATE TABLE IF NOT EXISTS " + tableDefinition);
	}

	/**
	 * Creates an index unless it exists.
	 */
	public void createIndex(Statement stmt, String indexName, String table, String... columns) throws SQLException {
		if (!mysql) {
			stmt.execute("CREATE INDEX IF NOT EXISTS " + indexName + " ON " + table + "(" + String.join(",", columns) + ")");
			return;
		}
		// MySQL lacks CREATE INDEX IF NOT EXISTS, so an existing index is recognized by error code
		// 1061 and ignored.
		try {
			stmt.execute("CREATE INDEX " + indexName + " ON " + table + "(" + String.join(",", columns) + ")");
		} catch (SQLException e) {
			// Any other error goes to the caller.
			if (e.getErrorCode() != MYSQL_DUPLICATE_KEY_NAME)
				throw e;
		}
	}
}
