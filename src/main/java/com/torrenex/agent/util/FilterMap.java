package com.torrenex.agent.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Values kept by class name prefix; a class name finds the value of its longest matching prefix.
 */
public class FilterMap<T> {
	private final Map<String, T> entries = new LinkedHashMap<String, T>();

	public void put(String prefix, T value) {
		// Putting an existing prefix replaces its value and keeps its place.
		entries.put(prefix, value);
	}

	/**
	 * The value of the longest prefix of the class name, or null if none matches.
	 */
	public T find(String className) {
		String best = null;
		for (String prefix : entries.keySet()) {
			// The longest prefix wins whatever the order of insertion. Example: "com." and
			// "com.a." with "com.a.B" give the value of "com.a.".
			if (className.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
				best = prefix;
			}
		}
		// A stored null value looks the same as no match.
		return best == null ? null : entries.get(best);
	}
}
