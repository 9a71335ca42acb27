/*
 * Base of records that report an id and a time and serialize themselves to a stream.
 */
package com.torrenex.agent.core.probe.event;

import com.torrenex.agent.core.probe.model.Statistics;
import com.torrenex.agent.probe.InternedName;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Set;

/**
 * A recorded item of a probe's buffers.
 */
public abstract class Record {
	public abstract int getId();

	public abstract long getTime();

	public abstract void write(DataOutputStream out, byte[] ignorePackages, Statistics schema, Set<InternedName> pool) throws IOException;

	/**
	 * Returns null unless a subclass overrides it, so by default a record has no attribute
	 * records.
	 */
	public Record[] getAttributes() {
		return null;
	}
}
