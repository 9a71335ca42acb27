/*
 * A serializable holder of a name and a list of filter entries.
 */
package com.torrenex.data.config.sets;

import com.torrenex.agent.config.recording.FilterEntry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named set of sampling filters.
 */
public class FilterSet implements Serializable {
	/**
	 * A fixed version id keeps serialized rows readable after compatible changes.
	 */
	private static final long serialVersionUID = 1L;

	private final String name;
	private final List<FilterEntry> filterEntries;

	public FilterSet(String name, List<FilterEntry> filterEntries) {
		this.name = name;
		// The list is copied, so later changes to the caller's list do not reach the set.
		this.filterEntries = new ArrayList<>(filterEntries);
	}
}
