package com.torrenex.agent.probe;

import com.torrenex.agent.core.probe.data.ProbeData;
import com.torrenex.agent.sampling.cache.ProbeHandler;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Set;

/**
 * A source told of its handler's state, that may add its own data to the snapshot.
 */
public interface SamplerExtension {
	void configure(boolean on, boolean sampling, boolean payloads);

	void writeExtra(byte[] ignorePackages, ProbeHandler.Aggregator payload, ProbeData data, DataOutputStream out,
			Set<InternedName> pool, long time) throws IOException;

	void refresh();
}
