package com.torrenex.agent.eclipselink;

import com.torrenex.agent.core.probe.data.ProbeScope;
import com.torrenex.agent.core.probe.events.CallRecord;
import com.torrenex.agent.core.probe.runtime.Probe;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The probe an advice records into, and the per-thread state of its hooks.
 */
public class ProbeSession {
	/**
	 * Volatile because setProbe writes it on one thread while hooks read it on others.
	 */
	volatile Probe probe;
	/**
	 * Each thread gets its own context on first use, so the hooks need no locks.
	 */
	private final ThreadLocal<ThreadContext> contexts = new ThreadLocal<ThreadContext>() {
		@Override
		protected ThreadContext initialValue() {
			return new ThreadContext();
		}
	};

	public Probe get() {
		return probe;
	}

	/**
	 * Whether the probe records.
	 */
	public boolean getState() {
		Probe p = probe;
		// Read once, so the null check and the call see the same probe.
		return p != null && p.isRecording();
	}

	ThreadContext context() {
		return contexts.get();
	}

	/**
	 * What SQL is attributed to: an entity's scope and a label; sql is the statement last run
	 * under it.
	 */
	public static class CallKey {
		final ProbeScope scope;
		String label;
		String sql;

		public CallKey(ProbeScope scope, String label) {
			this.scope = scope;
			this.label = label;
		}
	}

	/**
	 * The query (JPQL, find) running on the thread; pending while its label waits for the SQL text.
	 */
	public static class ContextSlot {
		QueryRecord query;
		boolean pending, active;

		void setPending(boolean pending) {
			this.pending = pending;
		}

		boolean canStart() {
			return query != null;
		}

		/**
		 * Active once SQL ran under the query: only then is it recorded.
		 */
		void setActive(boolean active) {
			this.active = active;
		}
	}

	/**
	 * A timed record of SQL and what it belongs to: its text (JPQL, entity class, mapping), kind
	 * (index into KINDS), the statements run, and the size of the batch that ran it. Reads are the
	 * queries' records (no call key, kind below 5), all others writes.
	 */
	public static class QueryRecord extends CallRecord {
		/**
		 * Indexed by kind, so kind must be 0 to 9: e.g. 4 is "find" (a read without a key), 5
		 * "delete" (a write).
		 */
		static final String[] KINDS = { "JPQL", "SQL", "SQL", "query", "find", "delete", "insert", "update", "relation remove", "relation add" };
		String text, sql;
		final int kind;
		final CallKey key;
		boolean batched;
		int batchSize;

		public QueryRecord(ProbeSession control, String text, int kind, CallKey key) {
			this.text = text;
			this.kind = kind;
			this.key = key;
			// The key's SQL is copied at creation; later changes to the key are not seen.
			this.sql = key != null ? key.sql : null;
			// Timing starts at creation; startBatch begins it again for batched statements.
			begin();
		}

		/**
		 * Completes a missing label with the SQL, else adds the SQL to the statements (once).
		 */
		void setText(ProbeSession control, String sql) {
			if (text == null) {
				text = sql;
			} else if (this.sql == null) {
				this.sql = sql;
			} else if (!("; " + this.sql + "; ").contains("; " + sql + "; ")) {
				this.sql += "; " + sql;
			}
		}

		void finish() {
			end();
		}

		/**
		 * A batched statement's time is its equal part of its batch's run time.
		 */
		@Override
		public long getTime() {
			// Integer division: 10 ns in a batch of 3 gives 3 ns each.
			return batchSize > 0 ? super.getTime() / batchSize : super.getTime();
		}

		@Override
		public String toString() {
			String s = (key == null && kind < 5 ? "read " : "write ") + KINDS[kind] + " " + text;
			// The SQL is left out when it equals the text, so a record labelled by its SQL does
			// not print it twice.
			if (sql != null && !sql.equals(text)) {
				s += " -> " + sql;
			}
			return batchSize > 0 ? s + " [batch of " + batchSize + "]" : s;
		}
	}

	/**
	 * Set while a batch runs on the thread (and whether it is to be dropped).
	 */
	public static class Guard {
		boolean running, drop;

		void set(boolean running, boolean drop) {
			this.running = running;
			this.drop = drop;
		}
	}

	/**
	 * One thread's state: objects' scopes (by identity), records by call, the batch.
	 */
	public static class ThreadContext {
		final ContextSlot slot = new ContextSlot();
		/**
		 * Identity maps, so distinct but equal objects never share an entry.
		 */
		final Map<Object, Object> scopes = new IdentityHashMap<Object, Object>();
		final Map<Object, QueryRecord> records = new IdentityHashMap<Object, QueryRecord>();
		final Guard guard = new Guard();
		QueryRecord call;
		/**
		 * running is null while no batch runs.
		 */
		List<QueryRecord> batch = new ArrayList<QueryRecord>(), running;
		private EclipseLinkProbe.ProbeContext context;

		EclipseLinkProbe.ProbeContext context() {
			// Made on first use, so threads that never reach here never create one.
			if (context == null) {
				context = new EclipseLinkProbe.ProbeContext();
			}
			return context;
		}
	}
}
