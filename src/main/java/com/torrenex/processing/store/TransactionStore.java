package com.torrenex.processing.store;

import com.google.inject.Singleton;
import com.torrenex.core.AbstractDbTask;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Holds the transaction store tasks that wait for the database.
 */
@Singleton
public class TransactionStore {
	/**
	 * A concurrent queue, so it can be read while store adds and removes tasks.
	 */
	private final Queue<AbstractDbTask.ConnectionCallback> queue = new ConcurrentLinkedQueue<>();

	public Queue<AbstractDbTask.ConnectionCallback> getQueue() {
		return queue;
	}
}
