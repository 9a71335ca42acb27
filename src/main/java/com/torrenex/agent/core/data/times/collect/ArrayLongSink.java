/*
 * Appends every added long to a list under the object's lock; getValues copies them, under the
 * same lock, into a new array in insertion order.
 */
package com.torrenex.agent.core.data.times.collect;

import com.torrenex.agent.util.collections.primitive.LongList;

/**
 * A sink that keeps all values.
 */
public class ArrayLongSink implements LongSink {
	private final LongList values = new LongList();

	@Override
	public synchronized void add(long value) {
		values.add(value);
	}

	@Override
	public synchronized long[] getValues() {
		long[] result = new long[values.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = values.get(i);
		return result;
	}
}
