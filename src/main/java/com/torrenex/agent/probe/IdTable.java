package com.torrenex.agent.probe;

import java.util.Map;
import java.util.TreeMap;

/** Names read back by id (ProbeControl.readIds). */
public class IdTable {
	private final Map<Integer, InternedName> names = new TreeMap<>();

	public InternedName get(int id) {
		return names.computeIfAbsent(id, i -> new InternedName(i, null));
	}
}
