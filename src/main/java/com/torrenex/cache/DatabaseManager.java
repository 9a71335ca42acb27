/*
 * Prepares database connection settings and runs the database for the server, using either a
 * built-in H2 file database or an external MySQL server chosen by the "dbType" setting.
 * initProperties must run first: it fills the static properties that getProperties, shutdown and
 * start read, and getProperties throws until it has. start then creates the snapshot directory,
 * brings the schema up to SCHEMA_VERSION over a plain DriverManager connection, builds the c3p0
 * pool and, for an external database only, starts the optimizer thread. Only at the end of a
 * successful start is the instance published, and getConnection and the metric getters reach the
 * pool through it.
 */
package com.torrenex.cache;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.common.util.reflect.ClassFinder;
import com.torrenex.annotation.MetricInfo;
import com.torrenex.core.jdbc.JdbcDriverLoader;
import com.torrenex.core.Config;
import com.torrenex.cache.migration.SchemaMigration;
import com.torrenex.data.file.SnapshotFile;
import com.torrenex.server.ServerMain;

import java.beans.PropertyVetoException;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;

/**
 * Starts and stops the database.
 */
@Singleton
public class DatabaseManager {
	/**
	 * Shares the server's logger, so database messages go to the same log.
	 */
	public static final Logger LOG = ServerMain.LOGGER;

	/**
	 * Property keys under which the connection settings are kept in the shared properties.
	 */
	public static final String JDBC_URL_KEY  = "jdbc.url";
	public static final String JDBC_USER_KEY = "jdbc.user";
	public static final String JDBC_PASSWORD_KEY = "jdbc.password";
	public static final String JDBC_DRIVER_KEY = "jdbc.driver";

	private static final String DB_TYPE_KEY = "dbType";
	private static final String BUILTIN_DB_TYPE = "builtin";
	private static final String MYSQL_DB_TYPE = "mysql";
	private static final List<String> DB_TYPES = Arrays.asList(BUILTIN_DB_TYPE, MYSQL_DB_TYPE);

	private static final String EXTERNAL_DB_URL_KEY = "externalDbUrl";

	/**
	 * The current schema version
	 */
	private static final int SCHEMA_VERSION = 5;

	/**
	 * Database connection properties.
	 */
	private static Properties properties;

	/**
	 * Set by initProperties; decides whether shutdown sends SHUTDOWN and whether start launches
	 * the optimizer.
	 */
	private static boolean builtinDb;

	/**
	 * Assigned only at the end of a successful start; the metric getters report 0 while it is
	 * still null.
	 */
	private static volatile DatabaseManager instance;

	/**
	 * Initializes the properties.
	 */
	public static synchronized boolean initProperties() {
		// Each call builds a fresh Properties object and replaces any earlier one.
		properties = new Properties();
		// Defaults to the built-in database when unset; trimming lets a value such as " mysql "
		// still match.
		String dbType = Config.getSetting(DB_TYPE_KEY, BUILTIN_DB_TYPE).trim();
		builtinDb = dbType.equals(BUILTIN_DB_TYPE);
		if (builtinDb) {
			// For example, a data directory of C:\data gives C:/data/db/torrenex as the database
			// file path.
			String url = getDatabaseDirectory() + "/torrenex";

			// LOCK_TIMEOUT is in milliseconds, and DB_CLOSE_ON_EXIT=FALSE keeps H2 open until
			// shutdown sends SHUTDOWN; the compact time comes from "dbMaxCompactTime", 5000 by
			// default.
			properties.put(JDBC_URL_KEY, "jdbc:h2:file:" + url + ";LOCK_TIMEOUT=30000;DB_CLOSE_ON_EXIT=FALSE;MAX_COMPACT_TIME=" + Config.getInt("dbMaxCompactTime", 5_000));
			properties.put(JDBC_USER_KEY, "sa");
			properties.put(JDBC_PASSWORD_KEY, "");
			properties.put(JDBC_DRIVER_KEY, "org.h2.Driver");
		} else if (dbType.equals(MYSQL_DB_TYPE)) {
			String url = Config.getSetting(EXTERNAL_DB_URL_KEY, "").trim();
			// An empty URL is only logged and setup goes on; the later connection attempt in
			// migrateSchema then fails and start returns false.
			if (url.isEmpty())
				LOG.error("Property " + EXTERNAL_DB_URL_KEY + " must not be empty, typical value is \"jdbc:mysql://localhost/torrenex\"");

			properties.put(JDBC_URL_KEY, url);
			properties.put(JDBC_USER_KEY, Config.getString("externalDbUser", ""));
			properties.put(JDBC_PASSWORD_KEY, Config.getString("externalDbPassword", ""));
			properties.put(JDBC_DRIVER_KEY, Config.getSetting("externalDbDriver", "com.mysql.jdbc.Driver"));
		} else {
			// Any other value, such as "postgres", logs "must be one of builtin|mysql" and returns
			// before a driver is loaded.
			LOG.error("Property " + DB_TYPE_KEY + " must be one of " + Joiner.on('|').join(DB_TYPES));
			return false;
		}
		// make sure the driver is loaded
		JdbcDriverLoader.loadDriver(properties.getProperty(JDBC_DRIVER_KEY));

		return true;
	}

	/**
	 * Gets the current properties.
	 */
	public static synchronized Properties getProperties() {
		if (properties == null)
			throw new RuntimeException("Properties were not yet initialized");
		return properties;
	}

	/**
	 * Gets the database directory.
	 */
	public static String getDatabaseDirectory() {
		// Backslashes become forward slashes so the path can sit inside the JDBC URL.
		return Config.getDataDirectory().getAbsolutePath().replace('\\', '/') + "/db";
	}

	/**
	 * Gets a connection from the pool of the started database.
	 */
	public static Connection getConnection() throws SQLException {
		// Relies on start having set instance; the pool is shared by all callers.
		return instance.pool.getConnection();
	}

	private File snapshotDirectory;
	private ComboPooledDataSource pool;
	private DatabaseOptimizer optimizer;
	private boolean started;

	@Inject
	private DatabaseManager(@Named("snapshotDirectory") File snapshotDirectory) {
		this.snapshotDirectory = snapshotDirectory;
	}

	/**
	 * Gets a property.
	 */
	public String getProperty(String key, String defaultValue) {
		return getProperties().getProperty(key, defaultValue);
	}

	public void shutdown() {
		// An external database server is left running; only the embedded H2 database is shut down
		// here.
		if (builtinDb) {
			LOG.info("Shutting down database");
			Properties properties = getProperties();
			try {
				// Uses a direct connection rather than the pool, so SHUTDOWN goes straight to H2
				// with the same URL and credentials.
				Connection con = DriverManager.getConnection(properties.getProperty(JDBC_URL_KEY), properties.getProperty(JDBC_USER_KEY), properties.getProperty(JDBC_PASSWORD_KEY));
				Statement stmt = con.createStatement();
				stmt.execute("SHUTDOWN");
				stmt.close();
				con.close();
			} catch (SQLException e) {
				LOG.error("Error closing database", e);
			}
		}
	}

	public boolean start(Injector injector) {
		// A manager can be started only once; a second call throws.
		if (started)
			throw new IllegalStateException();
		// The order is snapshot directory, then schema migration, then pool, so the pool only
		// hands out connections to an up-to-date schema.
		createSnapshotDirectory();
		Properties properties = getProperties();
		LOG.info("Starting database in directory " + Config.getDataDirectory());

		// On migration failure nothing else is built and instance stays null.
		if (!migrateSchema(properties))
			return false;

		// The c3p0 config file must be set as a system property before the pool is constructed,
		// because the named configuration "torrenex" is looked up in it.
		System.setProperty("com.mchange.v2.c3p0.cfg.xml", Config.getC3p0ConfigFile().getAbsolutePath());
		pool = new ComboPooledDataSource("torrenex");
		try {
			pool.setDriverClass(properties.getProperty(JDBC_DRIVER_KEY));
			pool.setJdbcUrl(properties.getProperty(JDBC_URL_KEY));
			pool.setUser(properties.getProperty(JDBC_USER_KEY));
			pool.setPassword(properties.getProperty(JDBC_PASSWORD_KEY));
		} catch (PropertyVetoException e) {
			LOG.error("Could not create connection pool", e);
			// A rejected pool setting ends the whole process instead of returning false.
			System.exit(1);
		}
		// The optimizer issues "optimize table" statements, so it is started only for the external
		// database.
		if (!builtinDb) {
			optimizer = injector.getInstance(DatabaseOptimizer.class);
			optimizer.start();
		}
		started = true;
		instance = this;
		LOG.info("Database started");
		return true;
	}

	private void createSnapshotDirectory() {
		// File.mkdir creates only the last path element, so the parent directory must already
		// exist.
		if (!snapshotDirectory.exists()) {
			if (!snapshotDirectory.mkdir()) {
				LOG.error("Could not create snapshot directory \"" + snapshotDirectory.getPath() + "\"");
				System.exit(1);
			}
		}
		// Makes the directory known to SnapshotFile through a static setter.
		SnapshotFile.setSnapshotDirectory(snapshotDirectory);
	}

	/**
	 * Reads the stored schema version, creating the table on first use, refuses a newer schema,
	 * runs the pending migrations and then stamps SCHEMA_VERSION; returns false on any failure.
	 */
	private boolean migrateSchema(Properties properties) {
		try {
			Connection con = DriverManager.getConnection(properties.getProperty(JDBC_URL_KEY), properties.getProperty(JDBC_USER_KEY), properties.getProperty(JDBC_PASSWORD_KEY));
			Statement stmt = con.createStatement();
			int schemaVersion;
			try {
				// A failing query is taken as a missing table; a new database is stamped with the
				// current version, so the migration loop afterwards runs nothing.
				schemaVersion = querySchemaVersion("SELECT version from schema_version", stmt);
			} catch (SQLException e) {
				try {
					stmt.execute("CREATE TABLE schema_version (version int)");
					stmt.execute("INSERT INTO schema_version VALUES(" + SCHEMA_VERSION + " )");
				} catch (SQLException ignore) {
					// ignored, the query below reports any remaining failure
				}
				// Retried after creation so that any remaining failure reaches the outer catch.
				schemaVersion = querySchemaVersion("SELECT version from schema_version", stmt);
			}
			// For example a stored version of 6 against 5 aborts, since older code cannot handle a
			// newer schema.
			if (schemaVersion > SCHEMA_VERSION) {
				LOG.error("Database schema version is newer than expected: " + schemaVersion + ". Aborting.");
				return false;
			}
			LOG.info("Database schema version is " + schemaVersion);
			if (!runMigrations(schemaVersion, stmt))
				return false;
			// The version is written only after every pending migration has run without error.
			stmt.executeUpdate("UPDATE schema_version SET version=" + SCHEMA_VERSION);
			stmt.close();
			con.close();
			return true;
		} catch (SQLException e) {
			LOG.error("Cannot connect to database or access schema version", e);
			return false;
		}
	}

	/**
	 * Runs the migrations for all existing migration classes.
	 */
	private boolean runMigrations(int fromVersion, Statement stmt) {
		try {
			// Keyed by getVersion; when two classes report the same version, the one found later
			// replaces the earlier.
			Map<Integer, SchemaMigration> migrations = Maps.newHashMap();
			// Each SchemaMigration subclass in that class's own package is instantiated through
			// its no-argument constructor.
			for (Class<? extends SchemaMigration> migrationClass : ClassFinder.findClasses(SchemaMigration.class, SchemaMigration.class.getPackage().getName(), SchemaMigration.class)) {
				SchemaMigration migration = migrationClass.newInstance();
				migrations.put(migration.getVersion(), migration);
			}
			// From stored version 3 this runs migrations 4 and then 5 in order; versions without a
			// migration class are skipped.
			for (int v = fromVersion + 1; v <= SCHEMA_VERSION; ++v) {
				SchemaMigration migration = migrations.get(v);
				if (migration != null) {
					LOG.info("Updating to version " + v);
					migration.migrate(stmt);
				}
			}
			return true;
		} catch (Throwable e) {
			LOG.error("error updating database", e);
			return false;
		}
	}

	private int querySchemaVersion(String query, Statement stmt) throws SQLException {
		try (ResultSet resultSet = stmt.executeQuery(query)) {
			// Reads the version from the first column of the first row.
			resultSet.next();
			return resultSet.getInt(1);
		}
	}

	/**
	 * Metric getters report 0 before start and after a statistics error, so a graph never fails on
	 * a missing pool.
	 */
	@MetricInfo(value = "DB Connections", line = "Busy")
	private static long getBusyConnections() {
		if (instance != null) {
			try {
				return instance.pool.getNumBusyConnections();
			} catch (SQLException e) {
				LOG.error("Error getting connection stats", e);
				return 0;
			}
		}
		return 0;
	}

	@MetricInfo(value = "DB Connections", line = "Idle")
	private static long getIdleConnections() {
		if (instance != null) {
			try {
				return instance.pool.getNumIdleConnections();
			} catch (SQLException e) {
				LOG.error("Error getting connection stats", e);
				return 0;
			}
		}
		return 0;
	}

	@MetricInfo(value = "DB Connections", line = "Total")
	private static long getTotalConnections() {
		if (instance != null) {
			try {
				return instance.pool.getNumConnections();
			} catch (SQLException e) {
				LOG.error("Error getting connection stats", e);
				return 0;
			}
		}
		return 0;
	}

	/**
	 * Stays 0 with the built-in database, where no optimizer is created.
	 */
	@MetricInfo(value = "DB Optimizations", line = "Count")
	private static long getOptimizationCount() {
		if (instance != null) {
			DatabaseOptimizer optimizer = instance.optimizer;
			return optimizer != null ? optimizer.getOptimizationCount() : 0;
		}
		return 0;
	}

	@MetricInfo(value = "DB Optimizations", line = "Errors")
	private static long getOptimizationErrors() {
		if (instance != null) {
			DatabaseOptimizer optimizer = instance.optimizer;
			return optimizer != null ? optimizer.getErrorCount() : 0;
		}
		return 0;
	}
}
