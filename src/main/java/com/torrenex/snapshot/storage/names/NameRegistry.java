/*
 * Maps names to integer ids kept in one table, which the constructor creates. getId looks a name
 * up in the shared cache, then in the calling session's own new ids, then in the table, and
 * inserts a row only if all three miss. The id it finds or creates is stored in the session, which
 * copies its entries into the shared cache on flush, release or close. getName resolves ids the
 * other way through a lookup statement the caller prepares, and keeps every hit in a separate
 * shared map.
 */
package com.torrenex.snapshot.storage.names;

import com.torrenex.core.jdbc.JdbcDriverLoader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stores each name once in the table "&lt;prefix&gt;_names" and gives it an id. Names registered
 * in a session are known to the other sessions once it is flushed or released.
 */
public class NameRegistry {
	private final String table;
	/**
	 * Shared by all sessions and filled only by their flushes, never directly by getId.
	 */
	private final Map<String, Integer> ids = new ConcurrentHashMap<>();
	private final Map<Integer, String> names = new ConcurrentHashMap<>();

	public NameRegistry(Connection connection, String prefix) throws SQLException {
		table = prefix + "_names";
		try (Statement stmt = connection.createStatement()) {
			JdbcDriverLoader.getInstance().createTable(stmt, table + " (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(4000) NOT NULL)");
		}
	}

	public IdResolverSession openSession(Connection connection) {
		return new IdResolverSession(connection);
	}

	public int getId(String name, IdResolverSession session) throws SQLException {
		Integer id = ids.get(name);
		if (id == null)
			id = session.newIds.get(name);
		// Reached only when neither cache knows the name; the SELECT runs on the session's
		// connection and so also finds rows that other sessions inserted.
		if (id == null) {
			try (PreparedStatement stmt = session.connection.prepareStatement("SELECT id FROM " + table + " WHERE name=?")) {
				stmt.setString(1, name);
				try (ResultSet resultSet = stmt.executeQuery()) {
					if (resultSet.next())
						id = resultSet.getInt(1);
				}
			}
			if (id == null) {
				try (PreparedStatement stmt = session.connection.prepareStatement("INSERT INTO " + table + " (name) VALUES (?)", Statement.RETURN_GENERATED_KEYS)) {
					stmt.setString(1, name);
					stmt.executeUpdate();
					try (ResultSet keys = stmt.getGeneratedKeys()) {
						// Takes the single generated key of the one inserted row as the new id.
						keys.next();
						id = keys.getInt(1);
					}
				}
			}
			// Recorded even when the id came from the SELECT, so a repeat call in this session
			// skips the database until flush moves the entry to the shared map.
			session.newIds.put(name, id);
		}
		return id;
	}

	public PreparedStatement prepareLookup(Connection connection) throws SQLException {
		return connection.prepareStatement("SELECT name FROM " + table + " WHERE id=?");
	}

	public PreparedStatement prepareNameQuery(Connection connection) throws SQLException {
		return prepareLookup(connection);
	}

	/**
	 * The name of an id, or null if the id is unknown.
	 */
	public String getName(int id, PreparedStatement lookup) throws SQLException {
		String name = names.get(id);
		if (name == null) {
			// A miss leaves name null and caches nothing, so a later call for the same id queries
			// again.
			lookup.setInt(1, id);
			try (ResultSet resultSet = lookup.executeQuery()) {
				if (resultSet.next()) {
					name = resultSet.getString(1);
					names.put(id, name);
				}
			}
		}
		return name;
	}

	public String resolveName(int id, PreparedStatement lookup) throws SQLException {
		return getName(id, lookup);
	}

	/**
	 * The names one connection registers.
	 */
	public class IdResolverSession implements AutoCloseable {
		private final Connection connection;
		/**
		 * A plain HashMap, unlike the shared maps; it is emptied by each flush.
		 */
		private final Map<String, Integer> newIds = new HashMap<>();

		IdResolverSession(Connection connection) {
			this.connection = connection;
		}

		/**
		 * Makes the names registered so far known to all sessions.
		 */
		public void flush() {
			ids.putAll(newIds);
			newIds.clear();
		}

		public void release() {
			flush();
		}

		@Override
		public void close() {
			release();
		}
	}
}
