package com.torrenex.data.sampling;

import com.torrenex.agent.payload.PayloadEntry;
import com.torrenex.agent.sampling.CallTreeNode;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The stored data of one sample: its call tree with times rolled up to the parents, its payloads
 * and its transaction detail.
 */
public class SampleData {
	/**
	 * Created empty and never replaced; callers fill the tree in place.
	 */
	private final CallTreeNode tree = new CallTreeNode();
	/**
	 * A live list that callers add payloads to directly.
	 */
	private final Collection<PayloadEntry> payloads = new ArrayList<>();
	private String transactionDetail;

	public CallTreeNode getTree() {
		return tree;
	}

	public Collection<PayloadEntry> getPayloads() {
		return payloads;
	}

	public String getTransactionDetail() {
		return transactionDetail;
	}

	public void setTransactionDetail(String transactionDetail) {
		this.transactionDetail = transactionDetail;
	}
}
