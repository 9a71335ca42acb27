/*
 * Stores named threshold settings as string pairs in a table whose primary key is the name, so
 * each name holds one value. postConstruct creates the table through JdbcDriverLoader, and
 * getSettings reads every row. Both run their SQL through the connection callbacks of the
 * inherited database task.
 */
package com.torrenex.server.core;

import com.common.core.lifecycle.Initializable;
import com.google.inject.Singleton;
import com.torrenex.core.AbstractDbTask;
import com.torrenex.core.jdbc.JdbcDriverLoader;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * The settings that decide what is a violation, kept in the table "threshold_setting": the name
 * of a threshold and its value.
 */
@Singleton
public class ViolationSettingsService extends AbstractDbTask implements Initializable {
	@Override
	public void postConstruct() {
		execute(new ConnectionCallback("could not create the threshold_setting table") {
			@Override
			public void execute(Connection connection) throws Exception {
				try (Statement stmt = connection.createStatement()) {
					JdbcDriverLoader.getInstance().createTable(stmt, "threshold_setting (name VARCHAR(255) NOT NULL PRIMARY KEY, threshold VARCHAR(255) NOT NULL)");
				}
			}
		});
	}

	/**
	 * The thresholds by name, sorted by name.
	 */
	public Map<String, String> getSettings() {
		return executeWithResult(new ResultCallback<Map<String, String>>("could not read the threshold settings", Collections.<String, String>emptyMap()) {
			@Override
			public Map<String, String> execute(Connection connection) throws Exception {
				// A TreeMap gives the order sorted by name. Because name is the primary key, no
				// key can arrive twice.
				Map<String, String> result = new TreeMap<String, String>();
				try (Statement stmt = connection.createStatement(); ResultSet resultSet = stmt.executeQuery("SELECT name, threshold FROM threshold_setting")) {
					while (resultSet.next())
						result.put(resultSet.getString(1), resultSet.getString(2));
				}
				return result;
			}
		});
	}
}
