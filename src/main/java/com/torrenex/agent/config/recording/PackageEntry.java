package com.torrenex.agent.config.recording;

import java.io.Serializable;

/**
 * A class name prefix whose frames the inclusive sampling mode keeps.
 */
public class PackageEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Also a plain prefix, so "com.a" also covers "com.ab".
	 */
	private final String content;

	public PackageEntry(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}
