package com.torrenex.agent.core.shared.config.probes;

import com.torrenex.agent.core.probe.data.ProbeData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The description of a probe, created by its interceptor; whether it records events. Control
 * objects, timeline and telemetries are named by the probes but not read.
 */
public class ProbeCatalog {
	/**
	 * Concurrent because interceptors may create catalogs from several threads.
	 */
	private static final Map<String, ProbeCatalog> catalogs = new ConcurrentHashMap<>();

	protected String name;
	private boolean events;

	protected ProbeCatalog(String name) {
		this.name = name;
	}

	public static ProbeCatalog create(String name) {
		// Always a ProbeData, and it replaces any catalog registered earlier under this name.
		ProbeCatalog catalog = new ProbeData(name);
		catalogs.put(name, catalog);
		return catalog;
	}

	/**
	 * The catalog created last under this name, or a new empty one.
	 */
	public static ProbeCatalog get(String name) {
		ProbeCatalog catalog = catalogs.get(name);
		// A missing name is created and registered, so later lookups return that catalog.
		return catalog != null ? catalog : create(name);
	}

	public ProbeData createData(boolean enabled) {
		// The cast holds because create only ever makes ProbeData.
		return (ProbeData) this;
	}

	public String getName() {
		return name;
	}

	public ProbeCatalog withEvents(boolean b) {
		events = b;
		return this;
	}

	public ProbeCatalog withControlObjects(boolean b) {
		return this;
	}

	public ProbeCatalog withTimeline(boolean b) {
		return this;
	}

	public ProbeCatalog withTelemetries(boolean b) {
		return this;
	}

	public boolean hasEvents() {
		return events;
	}
}
