package com.torrenex.agent.core.util;

import com.torrenex.agent.core.control.config.ConfigNode;
import com.torrenex.agent.mongodb.MongoSettings;
import com.torrenex.agent.probe.ProbeSettings;

import java.io.File;

public class ConfigUtil {
	/**
	 * Creates the parent folders of a file about to be written.
	 */
	public static void prepareFile(File file) {
		// Made absolute first, since a bare "out.txt" has no parent of its own; its parent becomes
		// the working folder.
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			// Folders that already exist are fine; the result of mkdirs is not needed.
			parent.mkdirs();
		}
	}

	/**
	 * The first child of the given name, or an empty node.
	 */
	public static ConfigNode getChild(ConfigNode node, String name) {
		for (ConfigNode child : node.getChildren()) {
			if (name.equals(child.getName())) {
				return child;
			}
		}
		// The empty node is not added to node, so reading a child never changes the tree.
		return new ConfigNode(name);
	}

	public static ProbeSettings getProbeSettings(String probeName) {
		// Only the exact name "MongoDB" gets Mongo settings; every other probe gets plain
		// settings.
		return "MongoDB".equals(probeName) ? new MongoSettings() : new ProbeSettings();
	}
}
