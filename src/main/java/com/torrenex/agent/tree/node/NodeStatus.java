package com.torrenex.agent.tree.node;

/**
 * The policy status of a transaction tree node, stored by its value: nodes that differ only in
 * their status are kept apart unless policies are merged.
 */
public enum NodeStatus {
	/**
	 * These values are what is stored; changing them changes the meaning of statuses already
	 * stored.
	 */
	NORMAL(0), SLOW(1), VERY_SLOW(2), ERROR(3);

	private final int value;

	NodeStatus(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * The status of that value; an unknown value gives NORMAL.
	 */
	public static NodeStatus fromValue(int value) {
		for (NodeStatus status : values()) {
			if (status.value == value)
				return status;
		}
		// An unknown stored value reads as NORMAL instead of failing.
		return NORMAL;
	}
}
