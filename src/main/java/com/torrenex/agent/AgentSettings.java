package com.torrenex.agent;

import com.torrenex.agent.config.recording.FilterEntry;
import com.torrenex.agent.config.recording.FilterType;
import com.torrenex.agent.config.recording.PackageEntry;
import com.torrenex.agent.config.recording.SamplingMode;
import com.torrenex.agent.config.recording.SamplingOptions;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The agent settings: the system property "torrenex.agent.&lt;key&gt;" wins over the key in the
 * agent options ("-javaagent:jar=key=value,key=value"), which wins over the default. List values
 * separate their items with ':'.
 */
public final class AgentSettings {
	private static final String PREFIX = "torrenex.agent.";
	private static final Map<String, String> options = new ConcurrentHashMap<String, String>();

	private AgentSettings() {
	}

	/**
	 * Reads the agent options string; null or empty sets nothing.
	 */
	public static void parse(String agentArgs) {
		if (agentArgs == null) {
			return;
		}
		// Items without '=' become flags set to "true"; blank items and items that start with '='
		// are skipped. Example: "host=a, pooled" gives host=a and pooled=true. Values cannot hold
		// commas.
		for (String option : agentArgs.split(",")) {
			int eq = option.indexOf('=');
			if (eq > 0) {
				options.put(option.substring(0, eq).trim(), option.substring(eq + 1).trim());
			} else if (!option.trim().isEmpty()) {
				options.put(option.trim(), "true");
			}
		}
	}

	public static String getString(String key, String defaultValue) {
		// An empty system property still wins over the option. getString then returns "", and the
		// typed getters treat that as unset.
		String value = System.getProperty(PREFIX + key);
		if (value == null) {
			value = options.get(key);
		}
		return value != null ? value.trim() : defaultValue;
	}

	public static int getInt(String key, int defaultValue) {
		// Values outside the int range keep only their low 32 bits, e.g. 4294967297 gives 1.
		return (int) getLong(key, defaultValue);
	}

	/**
	 * A value that is not a number gives the default.
	 */
	public static long getLong(String key, long defaultValue) {
		try {
			String value = getString(key, "");
			return value.isEmpty() ? defaultValue : Long.parseLong(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static boolean getBoolean(String key, boolean defaultValue) {
		String value = getString(key, "");
		// Any text other than "true" (in any case) gives false, not the default.
		return value.isEmpty() ? defaultValue : Boolean.parseBoolean(value);
	}

	public static String getHost() {
		return getString("host", "localhost");
	}

	public static int getPort() {
		return getInt("port", 8022);
	}

	/**
	 * The VM's name; by default the host name.
	 */
	public static String getVmName() {
		String name = getString("name", "");
		if (name.isEmpty()) {
			try {
				// Any failure to resolve the local host falls back to "vm".
				name = InetAddress.getLocalHost().getHostName();
			} catch (Exception e) {
				name = "vm";
			}
		}
		return name;
	}

	public static String getGroup() {
		return getString("group", "");
	}

	public static boolean isPooled() {
		return getBoolean("pooled", false);
	}

	/**
	 * The sampling settings: the mode, the included packages (inclusive mode), the ignored and
	 * compacted ones (exclusive mode, added to the JDK's compacted packages), the overdue sampling
	 * seconds and whether transaction threads are sampled.
	 */
	public static SamplingOptions getSamplingOptions() {
		// initDefault puts the JDK compact prefixes first; the configured ignore and compact
		// entries come after them.
		SamplingOptions samplingOptions = new SamplingOptions().initDefault();
		// Any value other than "inclusive" (in any case), including no value, gives EXCLUSIVE.
		samplingOptions.setSamplingMode("inclusive".equalsIgnoreCase(getString("samplingMode", "")) ? SamplingMode.INCLUSIVE : SamplingMode.EXCLUSIVE);
		for (String prefix : list("include")) {
			samplingOptions.getIncludeEntries().add(new PackageEntry(prefix));
		}
		for (String prefix : list("ignore")) {
			samplingOptions.getFilterEntries().add(new FilterEntry(prefix, FilterType.IGNORE));
		}
		for (String prefix : list("compact")) {
			samplingOptions.getFilterEntries().add(new FilterEntry(prefix, FilterType.COMPACT));
		}
		// A value that is not a number keeps the options' own default.
		samplingOptions.setOverdueMinimumSamplingSeconds(getInt("overdueMinimumSamplingSeconds", samplingOptions.getOverdueMinimumSamplingSeconds()));
		samplingOptions.setCrossVmSampling(getBoolean("crossVmSampling", true));
		return samplingOptions;
	}

	private static String[] list(String key) {
		String value = getString(key, "");
		// Example: "com.a:org.b" gives two prefixes and "" gives none. Inner empty items, as in
		// "a::b", are kept.
		return value.isEmpty() ? new String[0] : value.split(":");
	}
}
