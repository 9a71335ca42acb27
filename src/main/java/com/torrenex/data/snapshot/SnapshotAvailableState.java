package com.torrenex.data.snapshot;

/**
 * Whether there are snapshots before and after a time.
 */
public class SnapshotAvailableState {
	private final boolean previous;
	private final boolean next;

	/**
	 * Both flags are fixed at construction. A flag is false when no snapshot lies on that side.
	 */
	public SnapshotAvailableState(boolean previous, boolean next) {
		this.previous = previous;
		this.next = next;
	}

	public boolean isPreviousAvailable() {
		return previous;
	}

	public boolean isNextAvailable() {
		return next;
	}
}
