package com.torrenex.agent.mongodb;

import com.torrenex.agent.core.probe.event.Event;
import com.torrenex.agent.core.probe.events.ProbeEvent;
import com.torrenex.agent.core.probe.model.Hotspot;
import com.torrenex.agent.probe.ProbeControl;
import com.torrenex.agent.sampling.cache.ProbeHandler;

import java.util.List;

/**
 * The MongoDB probe that the agent creates. Each operation is named by its collection, operation and
 * query shape with the values hidden, e.g. "[users] find {age: ?}"; it is recorded as an event of
 * its category (operation QUERY..OTHER) on the control object of its description, which shows the
 * values when the settings are verbose, with its duration in microseconds, and as a payload of the
 * current thread named by its name (time in nanoseconds).
 */
public class MongoInterceptor extends MongoProbe {
	@Override
	protected MongoOperation createOperation(MongoReflector ctx, Object query, StringBuilder colName, int operation) {
		return start(ctx, operation, colName, null, query);
	}

	@Override
	protected MongoOperation createNamedOperation(MongoReflector ctx, Object collection, String name, Object query, int operation, String hdr) {
		// Only verbose mode formats a separate description; otherwise the header serves as both
		// name and description.
		String description = verbose ? formatOperation(ctx, collection, name, query, operation, true) : hdr;
		return ctx.start(new MongoOperation(probe, operation, hdr, description, null));
	}

	/**
	 * Called by the insert hook (traceInsert) with the inserted document or list of them.
	 */
	@Override
	protected MongoOperation createInsertOperation(Object query, MongoReflector ctx, StringBuilder sb) {
		return start(ctx, INSERT, sb, "insert", query);
	}

	@Override
	protected MongoOperation createBulkOperation(List requests, MongoReflector ctx, StringBuilder colName) {
		// A bulk operation is recorded as INSERT, with the collection name as both name and
		// description.
		return start(ctx, INSERT, colName, null, null);
	}

	private MongoOperation start(MongoReflector ctx, int operation, StringBuilder head, String field, Object query) {
		// Without a query the name is the trimmed head. With one, the query is appended to a copy,
		// so head stays unchanged for the description built next.
		String name = query == null ? head.toString().trim() : appendQuery(new StringBuilder(head), field, query, false);
		// This appends onto head itself, so it must run after the name is built. Unless verbose
		// and a query is present, the description is the name.
		String description = verbose && query != null ? appendQuery(head, field, query, true) : name;
		return ctx.start(new MongoOperation(probe, operation, name, description, null));
	}

	@Override
	protected void emit(MongoReflector ctx, MongoOperation op) {
		String description = op.takeDescription();
		ProbeHandler handler = probe.getHandler();
		// The hotspot is keyed by the id of the description text, so operations with equal
		// descriptions share one control object.
		Hotspot hotspot = handler.getOrCreateHotspot(null, ProbeControl.idOf(description), false, false, true);
		hotspot.setName(description);
		ProbeEvent event = new ProbeEvent(Event.OPERATION + op.getOperationType(), hotspot);
		// Nanoseconds to microseconds, e.g. 2,500,000 ns gives 2500.
		event.setDuration(op.getTime() / 1000);
		probe.record(event);
		handler.recordSample(null, op);
	}
}
