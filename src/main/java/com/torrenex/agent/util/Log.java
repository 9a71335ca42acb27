package com.torrenex.agent.util;

import com.torrenex.agent.AgentSettings;
import com.torrenex.agent.runtime.logging.category.LogCategory;

/**
 * The agent's log: messages go to the standard error stream of the monitored VM when their level
 * is at most the agent setting "logLevel" (default 0: errors only; higher levels are more verbose).
 */
public final class Log {
	/**
	 * Read once when the class loads; later changes to the setting are not seen.
	 */
	private static final int level = AgentSettings.getInt("logLevel", 0);

	private Log() {
	}

	public static boolean isEnabled(LogCategory category, int messageLevel) {
		// Only the level decides; the category has no effect.
		return messageLevel <= level;
	}

	/**
	 * Logs the format with its arguments; with prefix the line starts with the agent's name and
	 * the category.
	 */
	public static void log(LogCategory category, int messageLevel, boolean prefix, String format, Object... args) {
		if (isEnabled(category, messageLevel)) {
			// Formatting happens only when enabled, so disabled messages cost no formatting.
			print(category, prefix, String.format(format, args));
		}
	}

	public static void logObject(LogCategory category, int messageLevel, boolean prefix, Object object) {
		if (isEnabled(category, messageLevel)) {
			print(category, prefix, object + "\n");
		}
	}

	/**
	 * Logs the throwable, with its stack trace from level 1 on.
	 */
	public static void logThrowable(LogCategory category, int messageLevel, boolean prefix, Throwable throwable) {
		if (isEnabled(category, messageLevel)) {
			print(category, prefix, throwable + "\n");
			// The stack trace goes to the standard error stream without the prefix.
			if (level >= 1) {
				throwable.printStackTrace();
			}
		}
	}

	private static void print(LogCategory category, boolean prefix, String text) {
		// Example: category TRANSACTIONS gives "[torrenex agent transactions] ".
		System.err.print(prefix ? "[torrenex agent " + category.name().toLowerCase() + "] " + text : text);
	}
}
