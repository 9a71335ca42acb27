package com.torrenex.server.violations;

import com.google.inject.Singleton;
import com.torrenex.data.vmdata.VM;

import java.util.Collections;
import java.util.List;

/**
 * The recorded violations. None are stored yet.
 */
@Singleton
public class ViolationService {
	public List<String> getViolations(VM vm, long belowTimestamp, long count) {
		return Collections.emptyList();
	}
}
