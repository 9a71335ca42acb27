package com.torrenex.agent.config.recording;

import java.io.Serializable;

/**
 * A sampling filter for the classes whose names start with its content.
 */
public class FilterEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Matched as a plain prefix, so "com.a" also matches "com.ab".
	 */
	private final String content;
	private final FilterType filterType;

	public FilterEntry(String content, FilterType filterType) {
		this.content = content;
		this.filterType = filterType;
	}

	public String getContent() {
		return content;
	}

	public FilterType getFilterType() {
		return filterType;
	}
}
