package com.torrenex.agent.config.recording;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The settings of thread sampling.
 */
public class SamplingOptions implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Frames of the JDK's classes are compacted by default.
	 */
	private static final String[] DEFAULT_COMPACT_PREFIXES = {"java.", "javax.", "jdk.", "sun.", "com.sun."};

	private final List<FilterEntry> filterEntries = new ArrayList<>();

	public SamplingOptions initDefault() {
		filterEntries.clear();
		for (String prefix : DEFAULT_COMPACT_PREFIXES) {
			filterEntries.add(new FilterEntry(prefix, FilterType.COMPACT));
		}
		return this;
	}

	public List<FilterEntry> getFilterEntries() {
		return filterEntries;
	}
}
