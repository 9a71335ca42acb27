/*
 * Groups registries that pass recorded values to matching control entries; the subclasses differ
 * only in the key they take from a record.
 */
package com.torrenex.agent.core.probe.model;

import com.torrenex.agent.core.probe.event.Event;
import com.torrenex.agent.core.probe.events.CallRecord;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The registered controls of a handler by what their selector names.
 */
public class ControlRegistries {
	abstract static class Registry {
		/**
		 * Copy-on-write, so record can iterate while other threads register or unregister entries.
		 */
		final List<ControlEntry> entries = new CopyOnWriteArrayList<>();

		public void register(String[] selector, ControlEntry entry) {
			entries.add(entry);
		}

		/**
		 * Removes one occurrence; an entry registered twice counts twice until it is removed
		 * twice.
		 */
		public void unregister(String[] selector, ControlEntry entry) {
			entries.remove(entry);
		}

		public void clear() {
			entries.clear();
		}

		/**
		 * Each entry whose selector contains the key exactly gets the value; with no match every
		 * entry is left untouched.
		 */
		void record(String key, int value) {
			for (ControlEntry e : entries) {
				if (Arrays.asList(e.getControl().getSelector()).contains(key)) {
					e.add(value);
				}
			}
		}
	}

	/**
	 * Selects payload hotspots by name.
	 */
	public static class HotspotRegistry extends Registry {
		public void record(CallRecord rec) {
			// A missing name gives the key "null"; the long time is cast to int and wraps beyond
			// the int range.
			record(String.valueOf(rec.getName()), (int) rec.getTime());
		}
	}

	/**
	 * Selects control objects by id.
	 */
	public static class IdRegistry extends Registry {
		public void record(Hotspot hotspot, int metricType, Event rec) {
			// An id of 42 matches a selector holding "42".
			record(String.valueOf(hotspot.getId()), rec.getValue());
		}
	}

	/**
	 * Selects control objects by description (name).
	 */
	public static class DescriptionRegistry extends Registry {
		public void record(Hotspot hotspot, int metricType, Event rec) {
			record(hotspot.getName(), rec.getValue());
		}
	}
}
