/*
 * Decides per class name how a sampled stack frame appears in a call tree, as UNFILTERED, COMPACT
 * or IGNORE, with the strategy chosen by the sampling mode. The inclusive strategy ignores the
 * skip prefixes, shows included prefixes in full and compacts everything else. The exclusive
 * strategy looks names up in a FilterMap of configured entries plus the skip prefixes. Both share
 * a per-name cache and carry the overdue threshold and cross-VM flag the Sampler reads.
 */
package com.torrenex.agent.sampling;

import com.torrenex.agent.config.recording.FilterEntry;
import com.torrenex.agent.config.recording.FilterType;
import com.torrenex.agent.config.recording.PackageEntry;
import com.torrenex.agent.config.recording.SamplingMode;
import com.torrenex.agent.config.recording.SamplingOptions;
import com.torrenex.agent.sampling.Sampler.FrameFilter;
import com.torrenex.agent.util.FilterMap;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

abstract class SamplingFilter
{
	/**
	 * Identity map: a lookup hits only for the very same String object, and an equal name held in
	 * a different instance is classified again and stored separately.
	 */
	private final Map<String, FrameFilter> cache = new IdentityHashMap<String, FrameFilter>();
	public final int overdueMinSeconds;
	public final boolean crossVm;
	
	public static SamplingFilter create(SamplingOptions samplingOptions, boolean simple)
	{
		return samplingOptions.getSamplingMode() == SamplingMode.INCLUSIVE ? new IncludeFilter(samplingOptions, simple) : new ExcludeFilter(samplingOptions, simple);
	}
	
	protected SamplingFilter(int overdueMinSeconds, boolean crossVm)
	{
		this.overdueMinSeconds = overdueMinSeconds;
		this.crossVm = crossVm;
	}
	
	protected abstract FrameFilter classifyUncached(String className);
	
	/**
	 * The first lookup of a name computes its decision, and later lookups with that same instance
	 * return the stored one.
	 */
	public final FrameFilter classify(String className)
	{
		FrameFilter ff = cache.get(className);
		if (ff == null)
		{
			ff = classifyUncached(className);
			cache.put(className, ff);
		}
		return ff;
	}

	private static void applyIgnorePrefixes(FilterMap<FilterType> filter)
	{
		for (String prefix : Sampler.skipPrefixes)
		{
			filter.put(prefix, FilterType.IGNORE);
		}
	}
	
	/**
	 * The skip prefixes are tested before the include prefixes, so "com.torrenex.agent.X" is
	 * IGNORE even when "com.torrenex." is included; a name matching no prefix is COMPACT.
	 */
	private static class IncludeFilter extends SamplingFilter
	{
		private final String[] includePrefixes;

		private IncludeFilter(SamplingOptions samplingOptions, boolean simple)
		{
			super(samplingOptions.getOverdueMinimumSamplingSeconds(), samplingOptions.isCrossVmSampling());
			List<PackageEntry> filterEntries = samplingOptions.getIncludeEntries();
			includePrefixes = new String[filterEntries.size()];
			for (int i = 0; i < includePrefixes.length; i++)
			{
				// Only each entry's content is kept, as a plain startsWith prefix.
				includePrefixes[i] = filterEntries.get(i).getContent();
			}
		}

		@Override
		protected FrameFilter classifyUncached(String className)
		{
			for (String ignorePrefix : Sampler.skipPrefixes)
			{
				if (className.startsWith(ignorePrefix))
				{
					return FrameFilter.IGNORE;
				}
			}
			for (String prefix : includePrefixes)
			{
				if (className.startsWith(prefix))
				{
					return FrameFilter.UNFILTERED;
				}
			}
			return FrameFilter.COMPACT;
		}
	}

	private static class ExcludeFilter extends SamplingFilter
	{
		private final FilterMap<FilterType> filters;

		private ExcludeFilter(SamplingOptions samplingOptions, boolean simple)
		{
			super(samplingOptions.getOverdueMinimumSamplingSeconds(), samplingOptions.isCrossVmSampling());
			FilterMap<FilterType> map = new FilterMap<FilterType>();
			for (FilterEntry entry : samplingOptions.getFilterEntries())
			{
				map.put(entry.getContent(), entry.getFilterType());
			}
			// The skip prefixes are put after the configured entries, with IGNORE as their type.
			applyIgnorePrefixes(map);
			filters = map;
		}

		@Override
		protected FrameFilter classifyUncached(String className)
		{
			// No match gives UNFILTERED and IGNORE gives IGNORE; every other filter type gives
			// COMPACT.
			FilterType f = filters.find(className);
			if (f == null)
			{
				return FrameFilter.UNFILTERED;
			}
			if (f == FilterType.IGNORE)
			{
				return FrameFilter.IGNORE;
			}
			return FrameFilter.COMPACT;
		}
	}

}
