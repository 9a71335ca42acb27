/*
 * Keeps items in an ArrayList whose last index is the top of the stack.
 */
package com.torrenex.agent.core.support.collection;

import java.util.ArrayList;

/**
 * A last-in first-out stack on an array list.
 */
public class ArrayStack<T> {
	private final ArrayList<T> items = new ArrayList<T>();

	public void push(T item) {
		items.add(item);
	}

	/**
	 * Callers must check isEmpty first: on an empty stack, index -1 makes ArrayList throw.
	 */
	public T pop() {
		return items.remove(items.size() - 1);
	}

	public T peek() {
		return items.get(items.size() - 1);
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}
}
