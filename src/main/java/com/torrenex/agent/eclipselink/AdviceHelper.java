package com.torrenex.agent.eclipselink;

import com.torrenex.agent.core.probe.data.ProbeScope;
import com.torrenex.agent.eclipselink.ProbeSession.CallKey;
import com.torrenex.agent.eclipselink.ProbeSession.ContextSlot;
import com.torrenex.agent.eclipselink.ProbeSession.QueryRecord;
import com.torrenex.agent.eclipselink.ProbeSession.ThreadContext;
import com.torrenex.agent.probe.ProbeControl;

import java.util.ArrayList;

/**
 * Keeps the records of a thread's SQL: a statement's own record is registered when its call
 * returns, or, when the call was put in a batch, with the batch that runs it (counted per batch);
 * a query's record when the query ends.
 */
public class AdviceHelper {
	private final ProbeSession control;

	AdviceHelper(ProbeSession control) {
		this.control = control;
	}

	ThreadContext threadContext() {
		return control.context();
	}

	/**
	 * A flush starts or ends, outside any SQL call: what failed calls left is dropped.
	 */
	void flush() {
		ThreadContext context = threadContext();
		// Records left by calls that never returned are dropped, so they cannot match a later
		// call.
		context.records.clear();
		context.call = null;
	}

	/**
	 * The flush failed: also the statements waiting in a batch are dropped.
	 */
	void abort() {
		flush();
		// The records are dropped first, then the batch.
		threadContext().batch.clear();
	}

	ProbeScope openScope(ThreadContext context) {
		return new ProbeScope(null);
	}

	/**
	 * A call runs for value: an entity (its class is the label) or a call key. own: the call gets
	 * its own record (else the caller records it under the key, which keeps the call's SQL).
	 */
	void recordCall(ThreadContext context, Object call, Object value, int kind, boolean timed, boolean own) {
		String sql = String.valueOf(call);
		// Strips the wrapper, e.g. "SQLCall(SELECT 1)" gives "SELECT 1"; 8 is the length of
		// "SQLCall(".
		if (sql.startsWith("SQLCall(") && sql.endsWith(")")) {
			sql = sql.substring(8, sql.length() - 1);
		}
		CallKey key = value instanceof CallKey ? (CallKey) value : null;
		if (key != null) {
			// The key keeps only the SQL of the latest call run under it.
			key.sql = sql;
		}
		// Records are kept by call identity; a call whose record is already current keeps it
		// instead of getting a new one.
		if (own && (context.call == null || context.records.get(call) != context.call)) {
			// The label is the key's label, else the value's class name, else null for setText to
			// fill.
			QueryRecord record = new QueryRecord(control, key != null ? key.label : value == null ? null : value.getClass().getName(), kind, null);
			record.sql = sql;
			context.records.put(call, record);
			context.call = record;
		}
	}

	/**
	 * The call returned: its own record is registered unless batched; true if it had none.
	 */
	boolean shouldRecord(ThreadContext context) {
		QueryRecord own = context.call;
		// Cleared before anything else, so the next call starts without a current record even when
		// nothing is registered.
		context.call = null;
		// Batched records wait for finishBatch; while the probe does not record, the record is
		// dropped.
		if (own != null && !own.batched && control.getState()) {
			own.finish();
			ProbeControl.registerRecord(control, own);
		}
		// True means the call had no own record, so the caller records it under the key.
		return own == null;
	}

	/**
	 * The call was appended to the batch of mechanism instead of run.
	 */
	void markBatched(ThreadContext context, Object mechanism, Object call) {
		QueryRecord record = context.records.get(call);
		// Only the call's current own record is batched; any other stays as it is.
		if (record != null && record == context.call) {
			record.batched = true;
			context.batch.add(record);
		}
	}

	/**
	 * The batch mechanism is cleared: its statements are the batch that runs now (its copy that
	 * runs is cleared too).
	 */
	void flushBatchState() {
		ThreadContext context = threadContext();
		if (!context.batch.isEmpty()) {
			// The batch becomes the running one, and statements batched from now on go into a new
			// list.
			context.running = context.batch;
			context.batch = new ArrayList<QueryRecord>();
		}
	}

	/**
	 * A batch cleared but not run (e.g. on rollback) is dropped.
	 */
	void endBatch() {
		ThreadContext context = threadContext();
		// The running batch is kept only while a batch runs and is not to be dropped.
		if (!context.guard.running || context.guard.drop) {
			context.running = null;
		}
	}

	/**
	 * A batch starts to run: its statements are timed from now.
	 */
	void startBatch(ThreadContext context, Object mechanism, boolean drop) {
		context.guard.set(true, drop);
		// begin() is called again, so a statement is timed from the batch's start, not from when
		// it was queued.
		for (QueryRecord record : context.batch) {
			record.begin();
		}
	}

	/**
	 * The value gets a scope if it has none, so that changes of its mappings are attributed.
	 */
	void markValue(ThreadContext context, Object value) {
		// Identity map: equal but distinct entities each get their own scope.
		if (value != null && !context.scopes.containsKey(value)) {
			context.scopes.put(value, openScope(context));
		}
	}

	void markValue(Object value) {
		markValue(threadContext(), value);
	}

	/**
	 * The batch ran: its statements are registered, each with the batch's size and an equal part of
	 * its run time.
	 */
	void finishBatch(ThreadContext context) {
		if (context.running != null && control.getState()) {
			for (QueryRecord record : context.running) {
				// Sets the size that getTime divides by, e.g. a batch of 4 that ran 20 ms gives
				// each statement 5 ms.
				record.batchSize = context.running.size();
				record.finish();
				ProbeControl.registerRecord(control, record);
			}
		}
		// Cleared whether or not the records were registered, so no batch is registered twice.
		context.running = null;
	}

	/**
	 * The batch failed: its statements are dropped, a new batch begins.
	 */
	void failBatch(ThreadContext context) {
		context.running = null;
	}

	/**
	 * The query ends: it is registered if SQL ran under it.
	 */
	void endQuery() {
		ContextSlot slot = threadContext().slot;
		if (slot.query != null && slot.active && control.getState()) {
			slot.query.finish();
			ProbeControl.registerRecord(control, slot.query);
		}
		// Reset even when nothing was registered, so the next query starts clean.
		slot.query = null;
		slot.active = false;
		slot.pending = false;
	}
}
