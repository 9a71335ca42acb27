package com.torrenex.api.service;

import com.google.inject.Singleton;
import com.torrenex.api.model.TelemetryInfo;
import com.torrenex.data.vmdata.TelemetryInterval;
import com.torrenex.data.vmdata.VM;
import com.torrenex.rest.provider.RestException;
import com.torrenex.shared.result.TelemetryResult;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.Response;

/**
 * The recorded telemetries. None are stored yet, so every name is unknown.
 */
@Singleton
public class TelemetryService {
	public List<TelemetryInfo> getTelemetries() {
		return Collections.emptyList();
	}

	public TelemetryResult getTelemetry(VM vm, String name, TelemetryInterval interval, long belowTimestamp) {
		throw new RestException("telemetry not found: " + name, Response.Status.NOT_FOUND);
	}
}
