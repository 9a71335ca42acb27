package com.torrenex.data.transactions;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Data loaded for a transaction cursor: how many VMs and stored trees it comes from and the start
 * times of the stored intervals it holds.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TransactionData {
	/**
	 * Fields, not getters, are bound to XML, so renaming a field changes the XML.
	 */
	private int vmCount;
	private int treeCount;
	/**
	 * Empty but never null until setLoadStatistics sets it.
	 */
	private long[] intervalStarts = new long[0];

	public void setLoadStatistics(int vmCount, int treeCount, long[] intervalStarts) {
		this.vmCount = vmCount;
		this.treeCount = treeCount;
		// Keeps the caller's array, so later changes to that array show here.
		this.intervalStarts = intervalStarts;
	}

	public int getVmCount() {
		return vmCount;
	}

	public int getTreeCount() {
		return treeCount;
	}

	public long[] getIntervalStarts() {
		return intervalStarts;
	}
}
