package com.torrenex.common.cursor;

import com.torrenex.core.sql.CursorDirection;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.vmdata.VM;

/**
 * A transaction cursor: the VM or group, the view interval and its start, the data type, whether
 * it follows the latest data, whether that data is available and how the trees of several VMs are
 * grouped.
 */
public class TransactionCursorImpl implements TransactionCursor {
	/**
	 * How loaded trees are put together: SINGLE and MISSING merge all trees into the root (MISSING
	 * also counts call sites outside any transaction in their own node), VM gives each VM its own
	 * node, GROUP one node per group.
	 */
	public enum Grouping {
		SINGLE, VM, GROUP, MISSING;

		/**
		 * Only VM and GROUP split trees by VM; MISSING merges like SINGLE.
		 */
		public boolean isPerVm() {
			return this == VM || this == GROUP;
		}
	}

	private VM vm;
	private boolean groupNode;
	/**
	 * Defaults: hour interval, transaction data, available, not latest.
	 */
	private TransactionTreeInterval interval = TransactionTreeInterval.HOUR;
	private long startTime;
	private TransactionDataType dataType = TransactionDataType.TRANSACTION;
	private Availability availability = Availability.TRUE;
	private boolean latest;
	/**
	 * Null means getGrouping derives it from groupNode.
	 */
	private Grouping grouping;

	public TransactionCursorImpl() {
	}

	/**
	 * A cursor at the same position as the given one.
	 */
	protected TransactionCursorImpl(TransactionCursorImpl base) {
		// Copies the grouping too, so an unset grouping stays derived in the copy.
		vm = base.vm;
		groupNode = base.groupNode;
		interval = base.interval;
		startTime = base.startTime;
		dataType = base.dataType;
		availability = base.availability;
		latest = base.latest;
		grouping = base.grouping;
	}

	public TransactionCursorImpl copy() {
		return new TransactionCursorImpl(this);
	}

	@Override
	public VM getVm() {
		return vm;
	}

	/**
	 * Also sets whether the cursor is on a group.
	 */
	public void setVm(VM vm) {
		this.vm = vm;
		// Overwrites an earlier setGroupNode; call that afterwards to override. A null VM gives
		// false.
		this.groupNode = vm != null && vm.isGroupNode();
	}

	public boolean isGroupNode() {
		return groupNode;
	}

	public void setGroupNode(boolean groupNode) {
		this.groupNode = groupNode;
	}

	@Override
	public TransactionTreeInterval getInterval() {
		return interval;
	}

	public void setInterval(TransactionTreeInterval interval) {
		this.interval = interval;
	}

	@Override
	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public TransactionDataType getDataType() {
		return dataType;
	}

	public void setDataType(TransactionDataType dataType) {
		this.dataType = dataType;
	}

	public Availability getAvailability() {
		return availability;
	}

	public void setAvailability(Availability availability) {
		this.availability = availability;
	}

	public boolean isLatest() {
		return latest;
	}

	public void setLatest(boolean latest) {
		this.latest = latest;
	}

	/**
	 * The grouping set, else VM for a group and SINGLE for a VM.
	 */
	public Grouping getGrouping() {
		if (grouping != null)
			return grouping;
		// Example: a group cursor with no grouping set gives VM.
		return groupNode ? Grouping.VM : Grouping.SINGLE;
	}

	public void setGrouping(Grouping grouping) {
		this.grouping = grouping;
	}

	public FilterType getFilterType() {
		return FilterType.NONE;
	}

	/**
	 * This cursor, reached from the previous one in that direction; the direction is not kept.
	 */
	public TransactionCursor withDirection(CursorDirection direction, TransactionCursorImpl previous) {
		// Returns this; both arguments are ignored.
		return this;
	}

	@Override
	public String toString() {
		// A cursor without a VM shows "-" for it.
		return (vm == null ? "-" : vm.getDisplayHierarchyPath()) + " " + interval + " " + dataType + " at " + startTime + (latest ? " latest" : "") + " " + availability;
	}
}
