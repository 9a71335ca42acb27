package com.torrenex.agent.runtime.logging.category;

/**
 * The parts of the agent that log.
 */
public enum LogCategory {
	/**
	 * Passed to Log.logThrowable to tell which part of the agent logged.
	 */
	COMMON, SAMPLING, TRANSACTIONS, TRANSPORT, TELEMETRY
}
