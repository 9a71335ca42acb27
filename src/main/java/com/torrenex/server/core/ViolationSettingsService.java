package com.torrenex.server.core;

import com.google.inject.Singleton;

import java.util.Collections;
import java.util.Map;

/**
 * The settings that decide what is a violation. None are stored yet.
 */
@Singleton
public class ViolationSettingsService {
	public Map<String, String> getSettings() {
		return Collections.emptyMap();
	}
}
