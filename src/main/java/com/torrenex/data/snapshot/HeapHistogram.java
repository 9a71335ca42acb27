package com.torrenex.data.snapshot;

import com.torrenex.agent.common.DbConstants;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The data of a heap snapshot: per class the number of instances and their bytes. Classes are
 * stored as ids of the snapshot name registry (see SnapshotStore.executeLookup); their names are
 * known once the histogram is loaded.
 */
public class HeapHistogram implements StorableData, DataWithNames {
	private final List<Entry> entries = new ArrayList<Entry>();
	/**
	 * Filled only by addNames. Before that, getClassName gives null for every id.
	 */
	private final Map<Integer, String> classNames = new HashMap<Integer, String>();

	public void add(int classId, long instances, long bytes) {
		entries.add(new Entry(classId, instances, bytes));
	}

	public List<Entry> getEntries() {
		return entries;
	}

	public String getClassName(int classId) {
		return classNames.get(classId);
	}

	@Override
	public void store(DataOutputStream out) throws IOException {
		// Layout: the count, then each entry as an int id and two longs (20 bytes). Three entries
		// take 4 + 60 = 64 bytes.
		out.writeInt(entries.size());
		for (Entry entry : entries) {
			out.writeInt(entry.getClassId());
			out.writeLong(entry.getInstances());
			out.writeLong(entry.getBytes());
		}
	}

	/**
	 * All versions up to the current one share this layout.
	 */
	@Override
	public void load(DataInputStream in, int version) throws IOException {
		// Data in a newer layout is refused rather than misread.
		if (version > DbConstants.VERSION)
			throw new IOException("unknown heap snapshot version " + version);
		// A count of zero or less reads no entries.
		for (int n = in.readInt(); n > 0; n--) {
			// Java evaluates the arguments left to right, so the reads follow the stored order:
			// class id, instances, bytes.
			add(in.readInt(), in.readLong(), in.readLong());
		}
	}

	@Override
	public void addNames(NameProvider names) throws SQLException {
		for (Entry entry : entries) {
			// An unknown id maps to null, so getClassName gives null for it as well.
			classNames.put(entry.getClassId(), names.getName(entry.getClassId()));
		}
	}

	/**
	 * The instances of one class and their bytes.
	 */
	public static class Entry {
		private final int classId;
		private final long instances;
		private final long bytes;

		public Entry(int classId, long instances, long bytes) {
			this.classId = classId;
			this.instances = instances;
			this.bytes = bytes;
		}

		public int getClassId() {
			return classId;
		}

		public long getInstances() {
			return instances;
		}

		public long getBytes() {
			return bytes;
		}
	}
}
