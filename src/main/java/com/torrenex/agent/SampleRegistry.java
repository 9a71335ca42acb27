package com.torrenex.agent;

import com.torrenex.agent.threads.ThreadInfo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The threads that run a transaction now; the sampler checks them for due samples.
 */
public final class SampleRegistry {
	private static final SampleRegistry instance = new SampleRegistry();

	/**
	 * A concurrent map used as a set: transaction threads register and unregister while the
	 * sampler reads it.
	 */
	private final Map<ThreadInfo, Boolean> threads = new ConcurrentHashMap<ThreadInfo, Boolean>();

	public static SampleRegistry getInstance() {
		return instance;
	}

	public void register(ThreadInfo threadInfo) {
		threads.put(threadInfo, Boolean.TRUE);
	}

	public void unregister(ThreadInfo threadInfo) {
		threads.remove(threadInfo);
	}

	/**
	 * Adds the registered threads to the list.
	 */
	public void collectThreads(List<ThreadInfo> result) {
		// Copies the keys as they are during the copy; threads added or removed meanwhile may or
		// may not appear.
		result.addAll(threads.keySet());
	}
}
