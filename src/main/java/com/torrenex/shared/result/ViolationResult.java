package com.torrenex.shared.result;

import com.torrenex.shared.result.base.ApiResult;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "violations")
public class ViolationResult extends ApiResult {
	private List<String> violation;
	private Map<String, String> settings;

	ViolationResult() {
	}

	public ViolationResult(List<String> violations, Map<String, String> settings) {
		this.violation = violations;
		this.settings = settings;
	}
}
