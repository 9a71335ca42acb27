/*
 * Stores ints in an array whose first size slots are valid, doubling the array when it is full.
 */
package com.torrenex.agent.core.lib.collections.primitive;

import java.util.Arrays;

/**
 * A growable list of ints (sample times, metric values).
 */
public class IntList {
	private int[] values;
	private int size;

	public IntList() {
		this(16);
	}

	public IntList(int capacity) {
		// At least one slot, so doubling in add always grows the array: 16 becomes 32.
		values = new int[Math.max(1, capacity)];
	}

	public void add(int value) {
		if (size == values.length) {
			values = Arrays.copyOf(values, size * 2);
		}
		values[size++] = value;
	}

	public int get(int index) {
		if (index >= size) {
			throw new IndexOutOfBoundsException(index + " >= " + size);
		}
		return values[index];
	}

	public int size() {
		return size;
	}

	/**
	 * Keeps the array, so later adds reuse it.
	 */
	public void clear() {
		size = 0;
	}

	public int[] toArray() {
		return Arrays.copyOf(values, size);
	}
}
