/*
 * add sums count and time for each payload description and, within that, for each transaction
 * path. sort then orders both levels by time, largest first. Until sort is called, hotspots keep
 * the order in which they were first added.
 */
package com.torrenex.data.transactions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The payloads of one probe in a cursor's interval, largest time first, each with the
 * transactions (their paths in the tree) that caused it.
 */
public class ProbeHotspots extends TransactionData {
	private List<Hotspot> hotspots = new ArrayList<>();
	/**
	 * Serialization skips this field because it is transient. It only indexes the hotspots by
	 * description while add runs.
	 */
	private transient Map<String, Hotspot> byDescription = new LinkedHashMap<>();

	public List<Hotspot> getHotspots() {
		return hotspots;
	}

	public void add(String description, String transaction, long count, long time) {
		Hotspot hotspot = byDescription.get(description);
		if (hotspot == null) {
			hotspot = new Hotspot(description);
			byDescription.put(description, hotspot);
			hotspots.add(hotspot);
		}
		hotspot.count += count;
		hotspot.time += time;
		// Callers are found by a linear search on the path. For example, add("x","a",1,10)
		// followed by add("x","a",2,5) leaves one hotspot, "x", at 3/15 with one caller, "a", at
		// 3/15.
		for (Caller caller : hotspot.caller) {
			if (caller.transaction.equals(transaction)) {
				caller.count += count;
				caller.time += time;
				return;
			}
		}
		hotspot.caller.add(new Caller(transaction, count, time));
	}

	public void sort() {
		hotspots.sort(new Comparator<Hotspot>() {
			@Override
			public int compare(Hotspot a, Hotspot b) {
				// Negating both times makes the order descending. List.sort is stable, so hotspots
				// with equal times keep their insertion order.
				return Long.compare(-a.time, -b.time);
			}
		});
		for (Hotspot hotspot : hotspots)
			hotspot.caller.sort(new Comparator<Caller>() {
				@Override
				public int compare(Caller a, Caller b) {
					// Callers of each hotspot use the same descending order by time.
					return Long.compare(-a.time, -b.time);
				}
			});
	}

	public static class Hotspot {
		public String description;
		public long count;
		public long time;
		public List<Caller> caller = new ArrayList<>();

		Hotspot() {
		}

		Hotspot(String description) {
			this.description = description;
		}
	}

	/**
	 * A transaction path ("a > b", empty for calls outside any transaction) and its share.
	 */
	public static class Caller {
		public String transaction;
		public long count;
		public long time;

		Caller() {
		}

		Caller(String transaction, long count, long time) {
			this.transaction = transaction;
			this.count = count;
			this.time = time;
		}
	}
}
