package com.torrenex.core;

import com.torrenex.cache.DatabaseManager;

import java.sql.Connection;

import org.slf4j.Logger;

/**
 * Base of the classes that work on the database: each task runs on a connection taken from the
 * database manager's pool and given back afterwards.
 */
public abstract class AbstractDbTask {
	/**
	 * Uses the database manager's logger, so errors from every task go to one log.
	 */
	protected static final Logger LOG = DatabaseManager.LOG;

	/**
	 * Work that needs a connection and gives no result.
	 */
	public abstract static class ConnectionCallback {
		/**
		 * Logged as the error text when the callback throws.
		 */
		private final String message;

		public ConnectionCallback() {
			this("database error");
		}

		public ConnectionCallback(String message) {
			this.message = message;
		}

		public abstract void execute(Connection connection) throws Exception;
	}

	/**
	 * Work that needs a connection and gives a result, or the default value on an error.
	 */
	public abstract static class ResultCallback<T> {
		private final String message;
		/**
		 * Returned by executeWithResult when the callback throws. It is null unless a constructor
		 * sets it.
		 */
		private final T defaultValue;

		public ResultCallback() {
			this("database error");
		}

		public ResultCallback(String message) {
			this(message, null);
		}

		public ResultCallback(String message, T defaultValue) {
			this.message = message;
			this.defaultValue = defaultValue;
		}

		public abstract T execute(Connection connection) throws Exception;
	}

	/**
	 * Runs the callback; an error is logged with the callback's message.
	 */
	protected void execute(ConnectionCallback callback) {
		try {
			// Any exception, including a failed getConnection, is logged and not rethrown, so the
			// caller cannot tell failure from success.
			withConnection(callback);
		} catch (Exception e) {
			LOG.error(callback.message, e);
		}
	}

	/**
	 * Runs the callback and gives its result; an error is logged and gives the callback's default.
	 */
	protected <T> T executeWithResult(ResultCallback<T> callback) {
		// The connection is closed on both return and error, which gives it back to the pool.
		try (Connection connection = DatabaseManager.getConnection()) {
			return callback.execute(connection);
		} catch (Exception e) {
			LOG.error(callback.message, e);
			// An error while closing the connection after a successful execute also lands here,
			// and the result is then dropped for the default.
			return callback.defaultValue;
		}
	}

	/**
	 * Runs the callback and passes any error on to the caller.
	 */
	protected void withConnection(ConnectionCallback callback) throws Exception {
		// Unlike execute, every error reaches the caller, including one raised on close.
		try (Connection connection = DatabaseManager.getConnection()) {
			callback.execute(connection);
		}
	}
}
