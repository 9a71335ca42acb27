/*
 * Settings are looked up again on every call rather than cached. A static initializer loads the
 * properties file once, when the class is first used, and every getter then checks the JVM system
 * property before that file. The typed getters go through getString, so their values are trimmed
 * first, and a blank value falls back to the default. The install directory comes only from a
 * system property or the working directory, and the other directories are derived from it.
 */
package com.torrenex.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The server settings: a system property "torrenex.&lt;key&gt;" wins over the key in
 * torrenex.properties in the install directory, which wins over the default.
 */
public class Config {
	private static final String PREFIX = "torrenex.";

	private static final Properties properties = new Properties();

	static {
		File file = new File(getInstallDir(), "torrenex.properties");
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				// A file that exists but cannot be read makes class initialization fail. A missing
				// file just leaves the properties empty.
				throw new IllegalStateException("Could not read " + file, e);
			}
		}
	}

	public static String getString(String key, String defaultValue) {
		String value = System.getProperty(PREFIX + key);
		if (value == null)
			value = properties.getProperty(key);
		// Values from both sources are trimmed, so " 5 " becomes "5". The default is returned as
		// given.
		return value != null ? value.trim() : defaultValue;
	}

	public static String getSetting(String key, String defaultValue) {
		return getString(key, defaultValue);
	}

	public static int getInt(String key, int defaultValue) {
		String value = getString(key, null);
		// Only a missing or blank value gives the default. A value such as "abc" throws
		// NumberFormatException.
		return value != null && !value.isEmpty() ? Integer.parseInt(value) : defaultValue;
	}

	public static boolean getBoolean(String key, boolean defaultValue) {
		String value = getString(key, null);
		// Boolean.parseBoolean gives true only for "true" in any case. Any other non-blank value,
		// such as "yes", gives false rather than the default.
		return value != null && !value.isEmpty() ? Boolean.parseBoolean(value) : defaultValue;
	}

	public static File getInstallDir() {
		return new File(System.getProperty(PREFIX + "installDir", System.getProperty("user.dir"))).getAbsoluteFile();
	}

	public static File getDataDirectory() {
		return new File(getInstallDir(), "data");
	}

	public static File getWarFile() {
		return new File(getInstallDir(), "web");
	}

	public static File getC3p0ConfigFile() {
		return new File(getInstallDir(), "config/c3p0-config.xml");
	}
}
