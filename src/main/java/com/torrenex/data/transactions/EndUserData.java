package com.torrenex.data.transactions;

import java.util.ArrayList;
import java.util.List;

/**
 * The end users of a cursor's interval, each with its count, time and merged tree.
 */
public class EndUserData extends TransactionData {
	private List<EndUser> endUsers = new ArrayList<>();

	public List<EndUser> getEndUsers() {
		return endUsers;
	}

	public void add(TransactionTree tree) {
		// Name, count and time are copied when the tree is added; later changes to the tree do not
		// update them.
		endUsers.add(new EndUser(tree));
	}

	public static class EndUser {
		public String name;
		public long count;
		public long time;
		public TransactionTree tree;

		EndUser() {
		}

		EndUser(TransactionTree tree) {
			this.name = tree.getName();
			this.count = tree.getCount();
			this.time = tree.getTime();
			this.tree = tree;
		}
	}
}
