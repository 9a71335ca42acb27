package com.torrenex.core.config;

import com.google.inject.Singleton;
import com.torrenex.core.Config;

/**
 * Gives the storage settings of the server.
 */
@Singleton
public class ConfigProvider {
	/**
	 * The settings as they are now; they are read from the configuration on each call, so reload
	 * changes nothing.
	 */
	public StorageConfig getConfig(boolean reload) {
		// Defaults: snapshots are kept 3 months and samples 14 days.
		return new StorageConfig(Config.getInt("heapMonths", 3), Config.getInt("sampleDays", 14));
	}

	/**
	 * How long stored data is kept.
	 */
	public static class StorageConfig {
		private final int heapMonths;
		private final int sampleDays;

		/**
		 * Package-private, so only getConfig builds it. The values are not checked.
		 */
		StorageConfig(int heapMonths, int sampleDays) {
			this.heapMonths = heapMonths;
			this.sampleDays = sampleDays;
		}

		/**
		 * Months that snapshots are kept.
		 */
		public int getHeapMonths() {
			return heapMonths;
		}

		/**
		 * Days that samples are kept.
		 */
		public int getSampleDays() {
			return sampleDays;
		}
	}
}
