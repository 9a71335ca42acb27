package com.torrenex.data.vmdata;

/**
 * The resolutions in which telemetries can be read.
 */
public enum TelemetryInterval {
	TEN_MINUTES, HOUR, DAY, WEEK
}
