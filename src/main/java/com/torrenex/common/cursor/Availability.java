package com.torrenex.common.cursor;

/**
 * Whether a cursor's interval has data to show: DEV_MODE marks data that exists but is not shown
 * in dev mode (day data, or data older than ServerSettings.DEV_MODE_MAX_AGE).
 */
public enum Availability {
	TRUE, FALSE, DEV_MODE;

	/**
	 * Only TRUE counts; DEV_MODE data exists but is not shown.
	 */
	public boolean isAvailable() {
		return this == TRUE;
	}
}
