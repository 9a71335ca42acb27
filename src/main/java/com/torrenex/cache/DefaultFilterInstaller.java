/*
 * Stores a FilterSet named "Default", built from the default SamplingOptions filter entries, when
 * the data store holds no filter set yet.
 */
package com.torrenex.cache;

import com.google.inject.Inject;
import com.torrenex.agent.config.recording.SamplingOptions;
import com.torrenex.core.store.DataStore;
import com.torrenex.data.config.sets.FilterSet;

/**
 * Installs any default filters.
 */
public class DefaultFilterInstaller {

	@Inject
	private DataStore store;

	public void installDefaults() {
		// Checking for an empty store means repeated calls never add a second default set.
		if (store.getAll(FilterSet.class).size() == 0) {
			// no filter set installed yet
			SamplingOptions options = new SamplingOptions();
			options.initDefault();

			FilterSet filterSet = new FilterSet("Default", options.getFilterEntries());
			store.save(FilterSet.class, filterSet);
		}

	}

}
