package com.torrenex.cache.migration;

import java.sql.Statement;

/**
 * One step of the database schema: a subclass in this package raises the schema to its version.
 */
public abstract class SchemaMigration {
	/**
	 * The schema version this step raises the database to.
	 */
	public abstract int getVersion();

	public abstract void migrate(Statement stmt) throws Exception;
}
