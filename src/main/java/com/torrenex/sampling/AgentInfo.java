package com.torrenex.sampling;

import com.torrenex.snapshot.extension.Extension;
import com.torrenex.snapshot.sampling.store.NodeWriter;

import java.util.Collections;
import java.util.Map;

/**
 * What the server keeps about the agent of a VM for storing its transactions: its state (the
 * installed extension, the last stored recording) and its configuration (how trees are written).
 */
public class AgentInfo {
	private final AgentState agentState = new AgentState();
	private final StoreConfig config = new StoreConfig();

	public AgentState getAgentState() {
		return agentState;
	}

	public StoreConfig getConfig() {
		return config;
	}

	public static class AgentState {
		private volatile Extension extension;
		private volatile long lastStoredStart;
		private volatile Map<String, String> metadata = Collections.emptyMap();

		/**
		 * The installed extension, or null.
		 */
		public Extension getExtension() {
			return extension;
		}

		public void setExtension(Extension extension) {
			this.extension = extension;
		}

		/**
		 * The start of the last recording interval stored, in ms since 1970.
		 */
		public long getLastStoredStart() {
			return lastStoredStart;
		}

		/**
		 * The metadata the agent sent with its last transactions.
		 */
		public Map<String, String> getMetadata() {
			return metadata;
		}

		void stored(long start, Map<String, String> metadata) {
			this.lastStoredStart = start;
			this.metadata = metadata;
		}
	}

	public static class StoreConfig {
		private final StoreSettings settings = new StoreSettings();

		public StoreSettings getSettings() {
			return settings;
		}
	}

	public static class StoreSettings {
		private volatile NodeWriter.Options options = NodeWriter.Options.DEFAULT;

		public NodeWriter.Options getOptions() {
			return options;
		}

		public void setOptions(NodeWriter.Options options) {
			this.options = options;
		}
	}
}
