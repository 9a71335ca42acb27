package com.torrenex.shared.result;

import com.torrenex.shared.result.base.ApiResult;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "alerts")
public class AlertResult extends ApiResult {
	private List<String> alert;

	AlertResult() {
	}

	public AlertResult(List<String> alerts) {
		this.alert = alerts;
	}
}
