/*
 * Starts the server in a fixed order: it ensures the data directory exists, loads the database
 * properties, builds a Guice injector from configured values with defaults, starts the database,
 * and then prepares each store and service by calling its postConstruct. After that it starts the
 * database schedule, installs the default filters, and opens the agent and web servers. The
 * Runnable it returns stops the agent server, the web server, the sampler and the database, in
 * that order. main registers that Runnable as a shutdown hook, or exits with status 1 when start
 * fails.
 */
package com.torrenex.server;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.name.Names;
import com.torrenex.api.service.TelemetryService;
import com.torrenex.cache.DatabaseManager;
import com.torrenex.cache.DefaultFilterInstaller;
import com.torrenex.core.Config;
import com.torrenex.data.user.UserManager;
import com.torrenex.graph.service.TransactionCursorFactory;
import com.torrenex.rest.ApiModule;
import com.torrenex.sampling.SampleStore;
import com.torrenex.sampling.TransactionLoader;
import com.torrenex.sampling.TransactionSampler;
import com.torrenex.server.alerts.AlertService;
import com.torrenex.server.api.TransactionCursorService;
import com.torrenex.server.core.ViolationSettingsService;
import com.torrenex.server.violations.ViolationService;
import com.torrenex.snapshot.cache.SnapshotStore;
import com.torrenex.snapshot.cache.VmRegistry;
import com.torrenex.snapshot.util.DbSchedule;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the server: the database, the stores and the web server, and stops them on shutdown.
 */
public class ServerMain {
	/**
	 * Shared with the other server classes, AgentServer among them, for their logging.
	 */
	public static final Logger LOGGER = LoggerFactory.getLogger("server");

	/**
	 * Volatile, so threads other than the starting one see the injector once it is set; it stays
	 * null until start builds it.
	 */
	private static volatile Injector injector;

	public static void main(String[] args) {
		Runnable stop = start();
		// A null result means startup was abandoned, so the process ends with status 1 before a
		// shutdown hook is registered.
		if (stop == null)
			System.exit(1);
		Runtime.getRuntime().addShutdownHook(new Thread(stop, "shutdown"));
	}

	/**
	 * The injector of the started server, which holds its services.
	 */
	public static Injector getInjector() {
		return injector;
	}

	/**
	 * Starts the server and gives what stops it, or null if it could not start.
	 */
	public static Runnable start() {
		File dataDirectory = Config.getDataDirectory();
		// isDirectory is checked first because mkdirs returns false for a folder that already
		// exists.
		if (!dataDirectory.isDirectory() && !dataDirectory.mkdirs()) {
			LOGGER.error("Could not create data directory " + dataDirectory);
			return null;
		}
		if (!DatabaseManager.initProperties())
			return null;
		injector = Guice.createInjector(new AbstractModule() {
			@Override
			protected void configure() {
				bindConstant().annotatedWith(Names.named("httpPort")).to(Config.getInt("httpPort", 8020));
				bindConstant().annotatedWith(Names.named("useHttps")).to(Config.getBoolean("useHttps", false));
				bindConstant().annotatedWith(Names.named("healthCheckPort")).to(Config.getInt("healthCheckPort", 0));
				bindConstant().annotatedWith(Names.named("keystoreName")).to(Config.getString("keystoreName", ""));
				bindConstant().annotatedWith(Names.named("keystorePassword")).to(Config.getString("keystorePassword", ""));
				bindConstant().annotatedWith(Names.named("integrationTest")).to(Config.getBoolean("integrationTest", false));
				// Snapshots are kept in a subfolder of the data directory.
				bind(File.class).annotatedWith(Names.named("snapshotDirectory")).toInstance(new File(dataDirectory, "snapshots"));
				bind(TransactionCursorService.class).to(TransactionCursorFactory.class);
			}
		}, new ApiModule());
		DatabaseManager databaseManager = injector.getInstance(DatabaseManager.class);
		// A failed database start returns null before any service is prepared or any server is
		// opened.
		if (!databaseManager.start(injector))
			return null;
		injector.getInstance(VmRegistry.class).postConstruct();
		injector.getInstance(SampleStore.class).postConstruct();
		// Kept in a local because the stop Runnable also stops the sampler.
		TransactionSampler transactionSampler = injector.getInstance(TransactionSampler.class);
		transactionSampler.postConstruct();
		injector.getInstance(UserManager.class).postConstruct();
		injector.getInstance(AlertService.class).postConstruct();
		injector.getInstance(ViolationService.class).postConstruct();
		injector.getInstance(ViolationSettingsService.class).postConstruct();
		injector.getInstance(TelemetryService.class).postConstruct();
		injector.getInstance(SnapshotStore.class).postConstruct();
		injector.getInstance(TransactionLoader.class).postConstruct();
		DbSchedule.start();
		injector.getInstance(DefaultFilterInstaller.class).installDefaults();
		AgentServer agentServer = injector.getInstance(AgentServer.class);
		// Defaults to 8022; AgentServer skips agents for a port of 0 or less and keeps running
		// when the port is in use.
		agentServer.start(Config.getInt("agentPort", 8022));
		WebServer webServer = injector.getInstance(WebServer.class);
		webServer.start();
		return new Runnable() {
			@Override
			public void run() {
				// Agents and web clients are cut off first, then the sampler is stopped, and the
				// database shuts down last.
				agentServer.stop();
				webServer.stop();
				transactionSampler.stop();
				databaseManager.shutdown();
			}
		};
	}
}
