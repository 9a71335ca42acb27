/*
 * Objects are stored with Java serialization as blobs, keyed by their class name. getAll
 * deserializes every row of a type, and save appends one row. Both make sure the table exists
 * before they touch it. Failures go to AbstractDbTask, which logs them: getAll then returns an
 * empty list, and save stores nothing.
 */
package com.torrenex.core.store;

import com.google.inject.Singleton;
import com.torrenex.core.AbstractDbTask;
import com.torrenex.model.tables.DataTable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Keeps serializable objects of the server's configuration in the database, by their type.
 */
@Singleton
public class DataStore extends AbstractDbTask {
	private static final String TABLE = DataTable.DATA_STORE.getTableName();

	public <T> Collection<T> getAll(Class<T> type) {
		// Any failure, including one row that will not deserialize or cast, gives the empty
		// default. The rows read so far are dropped too.
		return executeWithResult(new ResultCallback<Collection<T>>("could not load " + type.getName(), Collections.<T>emptyList()) {
			@Override
			public Collection<T> execute(Connection connection) throws Exception {
				// Creating the table first means a new database gives an empty collection instead
				// of an SQL error.
				createTable(connection);
				Collection<T> result = new ArrayList<>();
				try (PreparedStatement stmt = connection.prepareStatement("SELECT data FROM " + TABLE + " WHERE type=?")) {
					stmt.setString(1, type.getName());
					try (ResultSet resultSet = stmt.executeQuery()) {
						while (resultSet.next()) {
							try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(resultSet.getBytes(1)))) {
								result.add(type.cast(in.readObject()));
							}
						}
					}
				}
				return result;
			}
		});
	}

	public <T> void save(Class<T> type, T object) {
		execute(new ConnectionCallback("could not save " + type.getName()) {
			@Override
			public void execute(Connection connection) throws Exception {
				createTable(connection);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// Closing the stream flushes its buffered bytes into the array before toByteArray
				// reads it.
				try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
					out.writeObject(object);
				}
				// Every save inserts a new row and nothing replaces an earlier one. So after two
				// saves of a type, getAll returns both objects.
				try (PreparedStatement stmt = connection.prepareStatement("INSERT INTO " + TABLE + " (type, data) VALUES (?, ?)")) {
					stmt.setString(1, type.getName());
					stmt.setBytes(2, bytes.toByteArray());
					stmt.executeUpdate();
				}
			}
		});
	}

	private static void createTable(Connection connection) throws Exception {
		try (Statement stmt = connection.createStatement()) {
			// The table has no key. The type column holds the full class name, such as
			// com.torrenex.data.config.sets.FilterSet.
			stmt.execute("CREATE TABLE IF NOT EXISTS " + TABLE + " (type VARCHAR(255) NOT NULL, data BLOB NOT NULL)");
		}
	}
}
