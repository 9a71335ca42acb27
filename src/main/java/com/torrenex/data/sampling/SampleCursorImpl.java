package com.torrenex.data.sampling;

import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.data.vmdata.VM;

/**
 * A sample cursor whose position is the id and start time of a stored sample.
 */
public class SampleCursorImpl implements SampleCursor {
	private final String transactionName;
	private final TransactionType transactionType;
	private final PolicyEventType policyEventType;
	private final VM vm;
	/**
	 * Null until setPosition is called. A null position counts as no data.
	 */
	private Position position;
	/**
	 * Changed only by checkUnavailable, so it is false for a new cursor.
	 */
	private boolean dataAvailable;

	/**
	 * The stored position of a sample; id -1 stands for none.
	 */
	public static class Position {
		/**
		 * -1 marks no sample; see checkUnavailable.
		 */
		private long id;
		private long time;

		public Position(long id, long time) {
			this.id = id;
			this.time = time;
		}

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public long getTime() {
			return time;
		}

		public void setTime(long time) {
			this.time = time;
		}
	}

	public SampleCursorImpl(String transactionName, TransactionType transactionType, PolicyEventType policyEventType, VM vm) {
		this.transactionName = transactionName;
		this.transactionType = transactionType;
		this.policyEventType = policyEventType;
		this.vm = vm;
	}

	/**
	 * A cursor for the same samples as the other one, without a position.
	 */
	public SampleCursorImpl(SampleCursorImpl other) {
		// Shares the VM and the other values. Position and data flag start empty.
		this(other.transactionName, other.transactionType, other.policyEventType, other.vm);
	}

	/**
	 * Marks the cursor as without data unless its position is a sample; gives the cursor.
	 */
	public SampleCursorImpl checkUnavailable() {
		// Call this after setPosition; until then isDataAvailable keeps its old value.
		dataAvailable = position != null && position.getId() != -1;
		return this;
	}

	@Override
	public boolean isDataAvailable() {
		return dataAvailable;
	}

	public Position getPosition() {
		return position;
	}

	/**
	 * Does not update isDataAvailable.
	 */
	public void setPosition(Position position) {
		this.position = position;
	}

	@Override
	public String getTransactionName() {
		return transactionName;
	}

	@Override
	public TransactionType getTransactionType() {
		return transactionType;
	}

	@Override
	public PolicyEventType getPolicyEventType() {
		return policyEventType;
	}

	@Override
	public VM getVm() {
		return vm;
	}
}
