package com.torrenex.server;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.DriverManager;
import java.util.Iterator;
import java.util.stream.Stream;

/**
 * Runs the server as its main class does, on a fresh copy of the shipped install directory, with
 * settings given as torrenex.* system properties.
 */
public class TestServer {
	/**
	 * createDatabaseIfNotExist lets the MySQL driver create the test database on first connect.
	 */
	public static final String MYSQL_URL = "jdbc:mysql://localhost:3306/torrenex_test?createDatabaseIfNotExist=true";

	/**
	 * Copies the install directory, without its settings file, and makes it the install dir.
	 */
	public static File newInstallDir() throws IOException {
		// Each call makes a new temporary dir, points installDir at it and picks a new free
		// httpPort.
		File installDir = Files.createTempDirectory("torrenex").toFile();
		Path source = Paths.get("install");
		try (Stream<Path> files = Files.walk(source)) {
			for (Iterator<Path> it = files.iterator(); it.hasNext();) {
				Path file = it.next();
				Path target = installDir.toPath().resolve(source.relativize(file).toString());
				// Files.walk gives a directory before its contents, so every target directory
				// exists before a file is copied into it.
				if (Files.isDirectory(file))
					Files.createDirectories(target);
				else if (!file.getFileName().toString().equals("torrenex.properties"))
					Files.copy(file, target);
			}
		}
		set("installDir", installDir.getPath());
		set("httpPort", freePort());
		return installDir;
	}

	public static void set(String key, Object value) {
		System.setProperty("torrenex." + key, String.valueOf(value));
	}

	/**
	 * Removes every torrenex.* system property.
	 */
	public static void clear() {
		for (String key : System.getProperties().stringPropertyNames())
			if (key.startsWith("torrenex."))
				System.clearProperty(key);
	}

	public static int freePort() throws IOException {
		// Port 0 lets the system pick an unused port; the socket is closed again so the server can
		// bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Sets the server to the MySQL/MariaDB test database, if one answers on this machine.
	 */
	public static boolean useMysql() {
		// Any failure to connect gives false and sets no database property.
		try {
			DriverManager.getConnection(MYSQL_URL, "torrenex", "torrenex").close();
		} catch (Exception e) {
			return false;
		}
		set("dbType", "mysql");
		set("externalDbUrl", MYSQL_URL);
		set("externalDbUser", "torrenex");
		set("externalDbPassword", "torrenex");
		return true;
	}
}
