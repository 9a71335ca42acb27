package com.torrenex.sampling;

import com.torrenex.snapshot.extension.Extension;
import com.torrenex.snapshot.sampling.store.NodeWriter;

/**
 * What the server keeps about the agent of a VM for storing its transactions: its state (the
 * installed extension) and its configuration (how trees are written).
 */
public class AgentInfo {
	/**
	 * One per AgentInfo, and TransactionLoader keeps one AgentInfo per VM id.
	 */
	private final AgentState agentState = new AgentState();
	private final StoreConfig config = new StoreConfig();

	public AgentState getAgentState() {
		return agentState;
	}

	public StoreConfig getConfig() {
		return config;
	}

	public static class AgentState {
		/**
		 * The installed extension; none is installed.
		 */
		public Extension getExtension() {
			// Always null.
			return null;
		}
	}

	public static class StoreConfig {
		private final StoreSettings settings = new StoreSettings();

		public StoreSettings getSettings() {
			return settings;
		}
	}

	public static class StoreSettings {
		public NodeWriter.Options getOptions() {
			// Always the default options.
			return NodeWriter.Options.DEFAULT;
		}
	}
}
