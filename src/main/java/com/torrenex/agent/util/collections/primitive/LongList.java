/*
 * Values fill the first size slots of an array that grows when full; get checks the index against
 * size, not the array length.
 */
package com.torrenex.agent.util.collections.primitive;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A growable list of longs without boxing.
 */
public class LongList implements Serializable {
	private static final long serialVersionUID = 1L;

	private long[] values = new long[0];
	private int size;

	public void add(long value) {
		// Capacity goes 0, 4, 8, 16; max keeps the first growth above 0 * 2.
		if (size == values.length)
			values = Arrays.copyOf(values, Math.max(4, size * 2));
		values[size++] = value;
	}

	public long get(int index) {
		if (index >= size)
			throw new IndexOutOfBoundsException(index + " >= " + size);
		return values[index];
	}

	public int size() {
		return size;
	}
}
