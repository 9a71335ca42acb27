package com.torrenex.data.sampling;

import com.torrenex.database.util.HistogramInterval;

import java.util.ArrayList;
import java.util.List;

/**
 * The number of samples per interval of a unit; intervals without samples are left out.
 */
public class SampleHistogramData {
	/**
	 * Callers fill this live list through getEntries.
	 */
	private final List<Entry> entries = new ArrayList<>();

	public static class Entry {
		private final long start;
		private final long end;
		private final int count;

		/**
		 * @param end the last millisecond of the interval
		 */
		public Entry(long start, long end, int count) {
			this.start = start;
			this.end = end;
			this.count = count;
		}

		public long getStart() {
			return start;
		}

		public long getEnd() {
			return end;
		}

		public int getCount() {
			return count;
		}
	}

	public SampleHistogramData(HistogramInterval.Unit unit) {
	}

	public List<Entry> getEntries() {
		return entries;
	}
}
