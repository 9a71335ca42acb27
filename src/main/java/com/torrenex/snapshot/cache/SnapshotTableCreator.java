/*
 * Creates the snapshot table and its indexes, sets up the store's name registry on the same
 * connection, and registers the table with DbSchedule. Run once from SnapshotStore.postConstruct,
 * and the store's name-based loading and lookups depend on it having run first.
 */
package com.torrenex.snapshot.cache;

import com.torrenex.core.AbstractDbTask;
import com.torrenex.core.jdbc.JdbcDriverLoader;
import com.torrenex.snapshot.util.DbSchedule;
import com.torrenex.snapshot.storage.names.NameRegistry;

import java.sql.Connection;
import java.sql.Statement;

class SnapshotTableCreator extends AbstractDbTask.ConnectionCallback {

	final SnapshotStore store;
	
	SnapshotTableCreator(SnapshotStore store, String message) {
		super(message);
		this.store = store;
	}

	@Override
	public void execute(Connection connection) throws Exception {
		Statement stmt = connection.createStatement();
		// Set before any table work so the registry exists as soon as this task has run.
		store.nameRegistry = new NameRegistry(connection, SnapshotStore.TABLE_NAME);
		JdbcDriverLoader driver = JdbcDriverLoader.getInstance();
		driver.createTable(stmt, SnapshotStore.TABLE_NAME + " (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, vmId BIGINT NOT NULL, parentId BIGINT NOT NULL, type TINYINT NOT NULL, snapshotTime BIGINT NOT NULL, periodic BOOL NOT NULL, data LONGBLOB, version INT NOT NULL)");
		// Covers the time-range, availability and nearest queries that filter on vmId and type.
		// The parent index serves the same queries for group nodes.
		driver.createIndex(stmt, "snapshot_query", SnapshotStore.TABLE_NAME, "snapshotTime",  "vmId", "type");
		driver.createIndex(stmt, "snapshot_vm", SnapshotStore.TABLE_NAME, "vmId", "type");
		driver.createIndex(stmt, "snapshot_parent_query", SnapshotStore.TABLE_NAME, "snapshotTime",  "parentId", "type");
		stmt.close();
		// The schedule's size estimate is read from configuration through SnapshotSizeEstimator,
		// which reaches the store through this creator.
		DbSchedule.schedule(SnapshotStore.TABLE_NAME, "snapshotTime", new SnapshotSizeEstimator(this));
	}
}
