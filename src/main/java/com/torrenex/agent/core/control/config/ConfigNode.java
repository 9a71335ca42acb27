/*
 * Holds a named tree of string attributes built by chaining set and add, and reads them back as
 * text, int or boolean with a default for absent keys.
 */
package com.torrenex.agent.core.control.config;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A settings node: attributes and child nodes.
 */
public class ConfigNode {
	private final String name;
	private final Map<String, String> attributes = new HashMap<>();
	private final Vector<ConfigNode> children = new Vector<>();

	public ConfigNode(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public ConfigNode set(String key, String value) {
		attributes.put(key, value);
		return this;
	}

	public ConfigNode add(ConfigNode child) {
		children.add(child);
		return this;
	}

	public String getAttribute(String key) {
		return attributes.get(key);
	}

	/**
	 * A present value is trimmed before parsing, so " 12 " gives 12; text that is not an int
	 * throws NumberFormatException.
	 */
	public int getInt(String key, int def) {
		String v = attributes.get(key);
		return v == null ? def : Integer.parseInt(v.trim());
	}

	public boolean getBoolean(String key, boolean def) {
		String v = attributes.get(key);
		return v == null ? def : Boolean.parseBoolean(v.trim());
	}

	public Vector<ConfigNode> getChildren() {
		return children;
	}
}
