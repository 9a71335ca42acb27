package com.torrenex.agent.comm;

import java.io.Serializable;

/**
 * A value of a line of a telemetry, read at a time in ms since 1970.
 */
public class TelemetryValue implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String line;
	private final long time;
	private final long value;

	/**
	 * name is the telemetry and line one of its lines; time is in ms since 1970.
	 */
	public TelemetryValue(String name, String line, long time, long value) {
		this.name = name;
		this.line = line;
		this.time = time;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getLine() {
		return line;
	}

	public long getTime() {
		return time;
	}

	public long getValue() {
		return value;
	}
}
