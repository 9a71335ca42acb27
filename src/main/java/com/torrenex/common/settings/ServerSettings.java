package com.torrenex.common.settings;

import com.google.inject.Singleton;
import com.torrenex.core.Config;

/**
 * Server settings read on each use. In dev mode (setting devMode) transaction data is shown only
 * up to DEV_MODE_MAX_AGE old, and day data is not browsed.
 */
@Singleton
public class ServerSettings {
	/**
	 * 24 hours in milliseconds: 24 * 3,600,000 = 86,400,000.
	 */
	public static final long DEV_MODE_MAX_AGE = 24 * 3_600_000L;

	/**
	 * Read again on each call. An unset or empty devMode gives false.
	 */
	public boolean isDevMode() {
		return Config.getBoolean("devMode", false);
	}
}
