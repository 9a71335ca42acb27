package com.torrenex.data.user;

import com.common.core.lifecycle.Initializable;
import com.google.inject.Singleton;
import com.torrenex.core.AbstractDbTask;
import com.torrenex.core.jdbc.JdbcDriverLoader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * The users of the server, kept in the table "users": one row per user with the login name and
 * the password hash "salt$hex(SHA-256(salt + password))".
 */
@Singleton
public class UserManager extends AbstractDbTask implements Initializable {
	@Override
	public void postConstruct() {
		execute(new ConnectionCallback("could not create the user table") {
			@Override
			public void execute(Connection connection) throws Exception {
				try (Statement stmt = connection.createStatement()) {
					// loginName is the primary key, so there is at most one row per name.
					JdbcDriverLoader.getInstance().createTable(stmt, "users (loginName VARCHAR(255) NOT NULL PRIMARY KEY, passwordHash VARCHAR(255) NOT NULL)");
				}
			}
		});
	}

	/**
	 * The user of that login name, or null.
	 */
	public User getByLoginName(String loginName) {
		// The error message names the login name.
		return executeWithResult(new ResultCallback<User>("could not read user " + loginName) {
			@Override
			public User execute(Connection connection) throws Exception {
				// The login name is bound as a parameter, not put into the SQL text.
				try (PreparedStatement stmt = connection.prepareStatement("SELECT passwordHash FROM users WHERE loginName=?")) {
					stmt.setString(1, loginName);
					try (ResultSet resultSet = stmt.executeQuery()) {
						// null when there is no row; otherwise the first row's hash.
						return resultSet.next() ? new User(resultSet.getString(1)) : null;
					}
				}
			}
		});
	}
}
