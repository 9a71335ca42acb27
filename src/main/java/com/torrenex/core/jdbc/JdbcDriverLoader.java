package com.torrenex.core.jdbc;

/**
 * Loads the JDBC driver of the configured database.
 */
public class JdbcDriverLoader {
	/**
	 * Loads the driver class so that DriverManager finds it.
	 */
	public static void loadDriver(String driverClassName) {
		try {
			Class.forName(driverClassName);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("JDBC driver " + driverClassName + " not found", e);
		}
	}
}
