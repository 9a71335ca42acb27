package com.torrenex.data.snapshot;

/**
 * The kinds of snapshots, each with the id stored in the snapshot table and the class of its data.
 */
public enum SnapshotType {
	/**
	 * The classes on the heap with their instance counts and sizes.
	 */
	HEAP(1, HeapHistogram.class);

	private final byte databaseId;
	/**
	 * Needs a public no-argument constructor, as StorableData requires.
	 */
	private final Class<? extends StorableData> dataClass;

	SnapshotType(int databaseId, Class<? extends StorableData> dataClass) {
		// Narrowed to a byte for the table, so ids must stay within -128..127. Stored rows keep
		// the id, so it must not change.
		this.databaseId = (byte)databaseId;
		this.dataClass = dataClass;
	}

	public byte getDatabaseId() {
		return databaseId;
	}

	public Class<? extends StorableData> getDataClass() {
		return dataClass;
	}
}
