package com.torrenex.data.snapshot;

import java.sql.SQLException;

/**
 * Snapshot data that stores names as ids of the snapshot name registry.
 */
public interface DataWithNames {
	/**
	 * Called once after load, while the database connection that loaded the data is open: the
	 * provider answers only during this call.
	 */
	void addNames(NameProvider names) throws SQLException;

	/**
	 * Gives the name of an id, or null if the id is unknown.
	 */
	interface NameProvider {
		/**
		 * Answers only inside the addNames call it is passed to.
		 */
		String getName(int id) throws SQLException;
	}
}
