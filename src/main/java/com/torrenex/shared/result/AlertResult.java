package com.torrenex.shared.result;

import com.torrenex.shared.result.base.ApiResult;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "alerts")
public class AlertResult extends ApiResult {
	/**
	 * With field access this name is the XML element of each alert and the JSON key, so renaming
	 * it changes the output.
	 */
	private List<Alert> alert;

	/**
	 * No-argument constructor for JAXB. It need not be public.
	 */
	AlertResult() {
	}

	public AlertResult(List<Alert> alerts) {
		this.alert = alerts;
	}

	/**
	 * An alert raised for a VM (its display hierarchy path) at a time in ms.
	 */
	public static class Alert {
		public long time;
		public String vm;
		public String message;

		Alert() {
		}

		public Alert(long time, String vm, String message) {
			this.time = time;
			this.vm = vm;
			this.message = message;
		}
	}
}
