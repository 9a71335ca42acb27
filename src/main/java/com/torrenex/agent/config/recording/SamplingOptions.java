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

	/**
	 * Kept in the order added: after initDefault the defaults come first.
	 */
	private final List<FilterEntry> filterEntries = new ArrayList<>();
	private final List<PackageEntry> includeEntries = new ArrayList<>();
	private SamplingMode samplingMode = SamplingMode.EXCLUSIVE;
	private boolean crossVmSampling = true;
	private int overdueMinimumSamplingSeconds = 10;

	public SamplingOptions initDefault() {
		// Also clears entries added earlier, so call it before adding any.
		filterEntries.clear();
		for (String prefix : DEFAULT_COMPACT_PREFIXES) {
			filterEntries.add(new FilterEntry(prefix, FilterType.COMPACT));
		}
		return this;
	}

	/**
	 * The live list; callers add to it directly.
	 */
	public List<FilterEntry> getFilterEntries() {
		return filterEntries;
	}

	/**
	 * The package prefixes whose frames the inclusive mode keeps.
	 */
	public List<PackageEntry> getIncludeEntries() {
		// The live list; callers add to it directly.
		return includeEntries;
	}

	public SamplingMode getSamplingMode() {
		return samplingMode;
	}

	public void setSamplingMode(SamplingMode samplingMode) {
		this.samplingMode = samplingMode;
	}

	/**
	 * Whether the sampler takes the threads of the registered transactions; on by default.
	 */
	public boolean isCrossVmSampling() {
		return crossVmSampling;
	}

	public void setCrossVmSampling(boolean crossVmSampling) {
		this.crossVmSampling = crossVmSampling;
	}

	/**
	 * The seconds an overdue transaction is sampled before its sample is sent and a new one begins.
	 */
	public int getOverdueMinimumSamplingSeconds() {
		return overdueMinimumSamplingSeconds;
	}

	public void setOverdueMinimumSamplingSeconds(int overdueMinimumSamplingSeconds) {
		this.overdueMinimumSamplingSeconds = overdueMinimumSamplingSeconds;
	}
}
