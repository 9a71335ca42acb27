package com.torrenex.data.snapshot;

import com.torrenex.data.vmdata.VM;

/**
 * One snapshot of a VM, without its data: the id of its row (null if it was never saved), its
 * type, its time and whether it was taken periodically rather than on request.
 */
public class Snapshot {
	/**
	 * Boxed so that an unsaved snapshot can have no id. Compare it with equals, not ==.
	 */
	private final Long id;
	private final VM vm;
	private final SnapshotType type;
	private final boolean periodic;
	private final long timestamp;

	public Snapshot(Long id, VM vm, SnapshotType type, boolean periodic, long timestamp) {
		this.id = id;
		this.vm = vm;
		this.type = type;
		this.periodic = periodic;
		this.timestamp = timestamp;
	}

	public Long getId() {
		return id;
	}

	public VM getVm() {
		return vm;
	}

	public SnapshotType getType() {
		return type;
	}

	public boolean isPeriodic() {
		return periodic;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
