/*
 * Returns recorded threshold violations as a REST result under "violations", together with a map
 * of threshold values by name.
 */
package com.torrenex.shared.result;

import com.torrenex.shared.result.base.ApiResult;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "violations")
public class ViolationResult extends ApiResult {
	/**
	 * Named in the singular because, with field access, field names become XML element names and
	 * JSON keys.
	 */
	private List<Violation> violation;
	private Map<String, String> settings;

	ViolationResult() {
	}

	public ViolationResult(List<Violation> violations, Map<String, String> settings) {
		this.violation = violations;
		this.settings = settings;
	}

	/**
	 * A value of a VM (its display hierarchy path) that crossed the threshold of that name.
	 */
	public static class Violation {
		public long time;
		public String vm;
		public String name;
		/**
		 * The measured value that crossed the threshold, taken from the measured column by
		 * ViolationService.
		 */
		public long value;

		Violation() {
		}

		public Violation(long time, String vm, String name, long value) {
			this.time = time;
			this.vm = vm;
			this.name = name;
			this.value = value;
		}
	}
}
