/*
 * Sizes the snapshot table's schedule entry from configuration.
 */
package com.torrenex.snapshot.cache;

import com.torrenex.snapshot.util.DbSchedule;

class SnapshotSizeEstimator extends DbSchedule.Task {
	final SnapshotTableCreator creator;

	SnapshotSizeEstimator(SnapshotTableCreator creator) {
		this.creator = creator;
	}

	@Override
	public int getSize() {
		// Takes the heap months setting times 31 days, so 3 months gives 93.
		return creator.store.config.getConfig(false).getHeapMonths() * 31;
	}
}
