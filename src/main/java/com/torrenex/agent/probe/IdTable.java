/*
 * Hands out one InternedName per id, creating it without text on first lookup so later lookups of
 * that id share the instance.
 */
package com.torrenex.agent.probe;

import java.util.Map;
import java.util.TreeMap;

/**
 * Names read back by id (ProbeControl.readIds).
 */
public class IdTable {
	private final Map<Integer, InternedName> names = new TreeMap<>();

	public InternedName get(int id) {
		InternedName name = names.get(id);
		if (name == null) {
			name = new InternedName(id, null);
			names.put(id, name);
		}
		return name;
	}
}
