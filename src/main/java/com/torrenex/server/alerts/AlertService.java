package com.torrenex.server.alerts;

import com.google.inject.Singleton;
import com.torrenex.data.vmdata.VM;

import java.util.Collections;
import java.util.List;

/**
 * The recorded alerts. None are stored yet.
 */
@Singleton
public class AlertService {
	public List<String> getAlerts(VM vm, long belowTimestamp, long count) {
		return Collections.emptyList();
	}
}
