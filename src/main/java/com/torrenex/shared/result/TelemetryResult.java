package com.torrenex.shared.result;

import com.torrenex.data.vmdata.TelemetryInterval;
import com.torrenex.shared.result.base.ApiResult;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The values of a telemetry recorded from start (inclusive) to end (exclusive), oldest first.
 */
@XmlRootElement(name = "telemetry")
public class TelemetryResult extends ApiResult {
	private String name;
	private TelemetryInterval interval;
	/**
	 * Start is inclusive and end exclusive: with start 0 and end 60000, a value at 60000 is not
	 * included.
	 */
	private long start;
	private long end;
	/**
	 * Values of several VMs and lines share one flat list. The singular name is the XML element of
	 * each entry.
	 */
	private List<Value> value;

	TelemetryResult() {
	}

	public TelemetryResult(String name, TelemetryInterval interval, long start, long end, List<Value> values) {
		this.name = name;
		this.interval = interval;
		this.start = start;
		this.end = end;
		this.value = values;
	}

	/**
	 * A value of one line of the telemetry, measured in a VM (its display hierarchy path).
	 */
	public static class Value {
		public long time;
		public String vm;
		public String line;
		public long value;

		Value() {
		}

		public Value(long time, String vm, String line, long value) {
			this.time = time;
			this.vm = vm;
			this.line = line;
			this.value = value;
		}
	}
}
