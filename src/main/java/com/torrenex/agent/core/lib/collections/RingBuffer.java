/*
 * Wraps an ArrayDeque that add trims from the head before appending, so iteration runs from oldest
 * to newest.
 */
package com.torrenex.agent.core.lib.collections;

import java.util.AbstractCollection;
import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * Keeps the last capacity elements added; adding to a full buffer drops the oldest.
 */
public class RingBuffer<T> extends AbstractCollection<T> {
	private final ArrayDeque<T> elements = new ArrayDeque<>();
	private int capacity;

	public RingBuffer(int capacity) {
		this.capacity = capacity;
	}

	@Override
	public boolean add(T element) {
		// With a capacity of zero or less nothing is stored and add reports false.
		if (capacity <= 0) {
			return false;
		}
		while (elements.size() >= capacity) {
			elements.removeFirst();
		}
		return elements.add(element);
	}

	public int getCapacity() {
		return capacity;
	}

	public void setCapacity(int capacity) {
		this.capacity = capacity;
		// Shrinking drops the oldest elements at once, so five elements with capacity 2 keep the
		// last two; a negative capacity empties the buffer.
		while (elements.size() > Math.max(0, capacity)) {
			elements.removeFirst();
		}
	}

	@Override
	public Iterator<T> iterator() {
		return elements.iterator();
	}

	@Override
	public int size() {
		return elements.size();
	}
}
