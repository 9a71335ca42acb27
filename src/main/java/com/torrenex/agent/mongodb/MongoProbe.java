/*
 * Traces MongoDB driver calls as timed operation events. getInstrumentedMethods maps driver
 * methods, by class, name and descriptor, to named handler groups. Each group has an entry handler
 * that builds an operation and pushes it, and an exit/error handler that finishes and emits it
 * through flushPending. Per-thread state lives in a MongoReflector kept in a ThreadLocal: the
 * pending operation, a nesting counter that stops inner driver calls from making their own events,
 * and cached reflection handles for reading driver objects typed only as Object. Subclasses decide
 * how operations are built and emitted, and whether text starts with category labels.
 */
package com.torrenex.agent.mongodb;

import com.torrenex.agent.core.shared.config.probes.PatternRule;
import com.torrenex.agent.core.shared.config.probes.ProbeCatalog;
import com.torrenex.agent.core.instrument.MethodPatternRule;
import com.torrenex.agent.probe.Handler;
import com.torrenex.agent.probe.Interceptor;
import com.torrenex.agent.probe.ProbeSettings;
import com.torrenex.agent.probe.ProbeControl;
import com.torrenex.agent.core.probe.mode.ProbeMode;
import com.torrenex.agent.core.probe.events.CallRecord;
import com.torrenex.agent.core.probe.runtime.Probe;
import com.torrenex.agent.core.probe.data.ProbeData;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * Subclasses supply createOperation, createInsertOperation, createBulkOperation,
 * createNamedOperation and emit. Entry handlers call a create method and then
 * ProbeControl.pushEvent. flushPending calls emit only after the operation's timing is finished.
 */
public abstract class MongoProbe extends Interceptor {
	
	/**
	 * These values double as indexes into the category labels set in createProcessConfig(): QUERY 0 "Query"
	 * through OTHER 5 "Other". Keep the two in the same order, or events will be labelled with the
	 * wrong category.
	 */
	public static final int QUERY = 0;
	public static final int RETRIEVE = 1;
	public static final int UPDATE = 2;
	public static final int INSERT = 3;
	public static final int DELETE = 4;
	public static final int OTHER = 5;
	
	/**
	 * These match the "major" index passed to traceIndexed and traceIndexedName, not the category
	 * constants above.
	 */
	private static final int FIND_TYPE = 0;
	private static final int UPDATE_TYPE = 1;
	private static final int REMOVE_TYPE = 2;
	/**
	 * COUNT_TYPE shares category QUERY with FIND_TYPE and differs only in its display name
	 * "count"; see findCategoryForOp and findNameForOp.
	 */
	private static final int COUNT_TYPE = 3;

	/**
	 * Each thread gets its own reflector, so its pending operation, nesting count and reflection
	 * caches are never shared and need no locking. initialValue builds the reflector on the
	 * thread's first get.
	 */
	private ThreadLocal<MongoReflector> context = new ThreadLocal<MongoReflector>() {
		protected MongoReflector createReflector() {
			return new MongoReflector(MongoProbe.this);
		}

		@Override
		protected MongoReflector initialValue() {
			return createReflector();
		}
	};

	/**
	 * Returns null while the probe is not recording, which makes every entry handler return at
	 * once. flushPending calls getContext directly, so an operation started while recording is
	 * still drained if recording stops before the exit.
	 */
	protected MongoReflector getContextIfEnabled() {
		return probe.isRecording() ? getContext() : null;
	}

	public MongoReflector getContext() {
		return context.get();
	}

	/**
	 * Set by createProcessConfig. It is read only when isFormatEnabled is true, to start text with
	 * the metric definition at the category's index.
	 */
	ProbeData probeData;

	@Override
	public ProbeCatalog createProcessConfig() {
		// Turns on both events and telemetries for the group and keeps the same object in
		// probeData for later formatting.
		ProbeData group = probeData = (ProbeData) ProbeCatalog.create("MongoDB").withEvents(true).withTelemetries(true);
		int[] categories = {QUERY, RETRIEVE, UPDATE, INSERT, DELETE, OTHER};
		group.setOperationNames(new String[]{"Query", "Retrieve data", "Update", "Insert", "Delete", "Other"});
		group.setOperationIndexes(categories);
		// Both telemetries, under the keys "eo" and "at", cover all six categories, so every
		// category contributes counts and durations.
		group.addOperationTelemetry("Executed Operations", categories, "eo", true);
		group.addDurationTelemetry("Average Operation Execution Time", categories, "at", true);
		return group;
	}
	
	/**
	 * Each rule matches a driver class by name, then a method name and its JVM descriptor.
	 * withArgs picks the zero-based call arguments passed to the handler after the class and
	 * caller. withHandler names the group whose ENTRY and EXIT/ERROR methods run. Several rules
	 * share one group where different driver classes expose the same operation.
	 */
	public PatternRule[] getInstrumentedMethods() {
		// Passed unchanged to every rule below.
		int defaultTiming = 24832;
		// Shared by all rules that forward only their first argument.
		int[] argIndexes = new int[] {0};
		// The go/call rules forward arguments 0 and 1 to traceCommand as message and collection.
		// DefaultServerConnection.command and executeBulkWriteOperation forward index 1, the
		// document or request list, not the value at index 0. findAndModify forwards 0 and 3, the
		// query and the boolean remove. FindOperation.execute and MapReduceIterableImpl.iterator
		// forward nothing, so their handlers take only the class and one object.
		return new PatternRule[] {

				new MethodPatternRule("com/mongodb/DBPort", "go", "(Lcom/mongodb/OutMessage;Lcom/mongodb/DBCollection;ZLcom/mongodb/DBDecoder;)Lcom/mongodb/Response;", defaultTiming)
					.withArgs(0, 1)
					.withHandler("go"),
				new MethodPatternRule("com/mongodb/DBPort", "call", "(Lcom/mongodb/OutMessage;Lcom/mongodb/DBCollection;Lcom/mongodb/DBDecoder;)Lcom/mongodb/Response;", defaultTiming)
					.withArgs(0, 1)
					.withHandler("go"),

				new MethodPatternRule("com.mongodb.DB", "command", "(Lcom/mongodb/DBObject;ILcom/mongodb/ReadPreference;Lcom/mongodb/DBEncoder;)Lcom/mongodb/CommandResult;", defaultTiming)
					.withArgs(argIndexes)
					.withHandler("command"),
				new MethodPatternRule("com.mongodb.connection.DefaultServerConnection", "command", 
						"(Ljava/lang/String;Lorg/bson/BsonDocument;ZLorg/bson/FieldNameValidator;Lorg/bson/codecs/Decoder;)Ljava/lang/Object;", defaultTiming)
						.withArgs(new int[] {1})
						.withHandler("command"),

				new MethodPatternRule("com.mongodb.connection.DefaultServerConnection", "getMore", "(Lcom/mongodb/MongoNamespace;JILorg/bson/codecs/Decoder;)Lcom/mongodb/connection/QueryResult;", defaultTiming)
						.withArgs(argIndexes)
						.withHandler("retrieve"),

				new MethodPatternRule("com.mongodb.DBApiLayer$MyCollection", "__find", "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;IIIILcom/mongodb/ReadPreference;Lcom/mongodb/DBDecoder;Lcom/mongodb/DBEncoder;)Ljava/util/Iterator;", defaultTiming)
					.withArgs(argIndexes)
					.withHandler("queryOp_0"),
				new MethodPatternRule("com.mongodb.DBCollectionImpl", "find", "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;IIIILcom/mongodb/ReadPreference;Lcom/mongodb/DBDecoder;Lcom/mongodb/DBEncoder;)Lcom/mongodb/QueryResultIterator;", defaultTiming)
					.withArgs(argIndexes)
					.withHandler("queryOp_0"),
				new MethodPatternRule("com.mongodb.operation.FindOperation", "execute", "(Lcom/mongodb/binding/ReadBinding;)Lcom/mongodb/operation/BatchCursor;", defaultTiming)
					.withHandler("find_0"),


				new MethodPatternRule("com.mongodb.DBApiLayer$MyCollection", "update", "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;", defaultTiming)
					.withArgs(argIndexes)
					.withHandler("queryOp_1"),
				new MethodPatternRule("com.mongodb.DBCollectionImpl", "update", "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;", defaultTiming)
					.withArgs(argIndexes)
					.withHandler("queryOp_1"),
				new MethodPatternRule("com.mongodb.DBCollection", "update", "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;", defaultTiming)
					.withArgs(argIndexes)
					.withHandler("queryOp_1"),
				new MethodPatternRule("com.mongodb.MongoCollectionImpl", "updateOne", "(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;)Lcom/mongodb/client/result/UpdateResult;", defaultTiming)
					.withArgs(argIndexes)
					.withHandler("queryOp_1"),
					new MethodPatternRule("com.mongodb.MongoCollectionImpl", "updateMany", "(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;)Lcom/mongodb/client/result/UpdateResult;", defaultTiming)
					.withArgs(argIndexes)
					.withHandler("queryOp_1"),

					
				new MethodPatternRule("com.mongodb.DBApiLayer$MyCollection", "remove", "(Lcom/mongodb/DBObject;Lcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;", defaultTiming)
					.withArgs(argIndexes)
					.withHandler("queryOp_2"),
				new MethodPatternRule("com.mongodb.DBCollectionImpl", "remove", "(Lcom/mongodb/DBObject;ZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;", defaultTiming)
					.withArgs(argIndexes)
					.withHandler("queryOp_2"),
				new MethodPatternRule("com.mongodb.DBCollection", "remove", "(Lcom/mongodb/DBObject;ZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;", defaultTiming)
					.withArgs(argIndexes)
					.withHandler("queryOp_2"),
				new MethodPatternRule("com.mongodb.DBCollection", "remove", "(Lcom/mongodb/DBObject;Lcom/mongodb/WriteConcern;)Lcom/mongodb/WriteResult;", defaultTiming)
					.withArgs(argIndexes)
					.withHandler("queryOp_2"),
				new MethodPatternRule("com.mongodb.MongoCollectionImpl", "deleteOne", "(Lorg/bson/conversions/Bson;)Lcom/mongodb/client/result/DeleteResult;", defaultTiming)
					.withArgs(argIndexes)
					.withHandler("queryOp_2"),
				new MethodPatternRule("com.mongodb.MongoCollectionImpl", "deleteMany", "(Lorg/bson/conversions/Bson;)Lcom/mongodb/client/result/DeleteResult;", defaultTiming)
					.withArgs(argIndexes)
					.withHandler("queryOp_2"),

				new MethodPatternRule("com.mongodb.DBCollection", "getCount", "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;JJLcom/mongodb/ReadPreference;)J", defaultTiming)
					.withArgs(argIndexes)
					.withHandler("queryOp_3"),
				new MethodPatternRule("com.mongodb.MongoCollectionImpl", "count", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/CountOptions;)J", defaultTiming)
					.withArgs(argIndexes)
					.withHandler("queryOp_3"),

				
				new MethodPatternRule("com.mongodb.DBCollection", "findAndModify", "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZLcom/mongodb/DBObject;ZZ)Lcom/mongodb/DBObject;", defaultTiming)
					.withArgs(0, 3)
					.withHandler("findAndModify"),
				new MethodPatternRule("com.mongodb.MongoCollectionImpl", "findOneAndUpdate", "(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndUpdateOptions;)Ljava/lang/Object;", defaultTiming)
					.withArgs(argIndexes)
					.withHandler("findOneAndUpdate"),
				new MethodPatternRule("com.mongodb.MongoCollectionImpl", "findOneAndReplace", "(Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/FindOneAndReplaceOptions;)Ljava/lang/Object;", defaultTiming)
					.withArgs(argIndexes)
					.withHandler("findOneAndReplace"),
				new MethodPatternRule("com.mongodb.MongoCollectionImpl", "findOneAndDelete", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndDeleteOptions;)Ljava/lang/Object;", defaultTiming)
					.withArgs(argIndexes)
					.withHandler("findOneAndDelete"),
				
				new MethodPatternRule("com.mongodb.DBCollection", "mapReduce", "(Lcom/mongodb/MapReduceCommand;)Lcom/mongodb/MapReduceOutput;", defaultTiming)
					.withArgs(argIndexes)
					.withHandler("mapReduce"),
				new MethodPatternRule("com.mongodb.DBCollection", "mapReduce", "(Lcom/mongodb/DBObject;)Lcom/mongodb/MapReduceOutput;", defaultTiming)
					.withArgs(argIndexes)
					.withHandler("mapReduce"),
				new MethodPatternRule("com.mongodb.MapReduceIterableImpl", "iterator", "()Lcom/mongodb/client/MongoCursor;", defaultTiming)
					.withHandler("mapReduceIterator"),
				new MethodPatternRule("com.mongodb.DBCollection", "group", "(Lcom/mongodb/GroupCommand;Lcom/mongodb/ReadPreference;)Lcom/mongodb/DBObject;", defaultTiming)
					.withArgs(argIndexes)
					.withHandler("group"),
				new MethodPatternRule("com.mongodb.DBCollection", "group", "(Lcom/mongodb/DBObject;)Lcom/mongodb/DBObject;", defaultTiming)
					.withArgs(argIndexes)
					.withHandler("group"),

				new MethodPatternRule("com.mongodb.DBApiLayer$MyCollection", "insert", "(Ljava/util/List;ZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;", defaultTiming)
					.withArgs(argIndexes)
					.withHandler("insert"),
				new MethodPatternRule("com.mongodb.DBCollectionImpl", "insert", "(Ljava/util/List;ZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;", defaultTiming)
					.withArgs(argIndexes)
					.withHandler("insert"),
				new MethodPatternRule("com.mongodb.DBCollection", "insert", "(Ljava/util/List;Lcom/mongodb/InsertOptions;)Lcom/mongodb/WriteResult;", defaultTiming)
					.withArgs(argIndexes)
					.withHandler("insert"),
				new MethodPatternRule("com.mongodb.MongoCollectionImpl", "insertMany", "(Ljava/util/List;)V", defaultTiming)
					.withArgs(argIndexes)
					.withHandler("insert"),
				new MethodPatternRule("com.mongodb.MongoCollectionImpl", "insertOne", "(Ljava/lang/Object;)V", defaultTiming)
					.withArgs(argIndexes)
					.withHandler("insert"),
								
				new MethodPatternRule("com.mongodb.DBCollection", "aggregate", "(Ljava/util/List;Lcom/mongodb/ReadPreference;)Lcom/mongodb/AggregationOutput;", defaultTiming)
					.withArgs(argIndexes)
					.withHandler("aggregate"),
				new MethodPatternRule("com.mongodb.DBCollectionImpl", "aggregate", "(Ljava/util/List;Lcom/mongodb/AggregationOptions;Lcom/mongodb/ReadPreference;)Lcom/mongodb/Cursor;", defaultTiming)
					.withArgs(argIndexes)
					.withHandler("aggregate"),
				new MethodPatternRule("com.mongodb.DBCollection", "aggregate", "(Ljava/util/List;Lcom/mongodb/AggregationOptions;Lcom/mongodb/ReadPreference;)Lcom/mongodb/Cursor;", defaultTiming)
					.withArgs(argIndexes)
					.withHandler("aggregate"),
								
				new MethodPatternRule("com.mongodb.DBCollectionImpl", "executeBulkWriteOperation", "(ZLjava/util/List;Lcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/BulkWriteResult;", defaultTiming)
					.withArgs(new int[] {1})
					.withHandler("bulk"),
				new MethodPatternRule("com.mongodb.DBCollection", "executeBulkWriteOperation", "(ZLjava/util/List;Lcom/mongodb/WriteConcern;)Lcom/mongodb/BulkWriteResult;", defaultTiming)
					.withArgs(new int[] {1})
					.withHandler("bulk"),
				new MethodPatternRule("com.mongodb.MongoCollectionImpl", "bulkWrite", "(Ljava/util/List;Lcom/mongodb/client/model/BulkWriteOptions;)Lcom/mongodb/bulk/BulkWriteResult;", defaultTiming)
					.withArgs(argIndexes)
					.withHandler("bulk"),

					};
	}

	/**
	 * Shared by both DBPort rules. The category comes from the message's op code through
	 * toCategory, the query from the message's getQuery, and the name from the collection
	 * argument. caller is only checked for null. canStart is evaluated only after ctx and caller
	 * are both non-null.
	 */
	@Handler(value = "go", at = Handler.ENTRY)
	public void traceCommand(Class clazz, Object caller, Object message, Object collection) {
		final MongoReflector ctx = getContextIfEnabled();
		if (ctx == null || caller == null || !ctx.canStart()) {
			return;
		}
		Object opCode = ctx.getOpCode(message);
		Object query = ctx.getFindQuery(message);

		int operation = toCategory(ctx, opCode);

		// With formatting off the builder starts empty. With it on, the builder starts with the
		// metric definition at index operation, which toCategory keeps within 0..5.
		StringBuilder sb = isFormatEnabled() ? new StringBuilder(probeData.getMetricDefinitions()[operation]) : new StringBuilder();
		appendCollectionName(ctx, collection, sb);
		MongoOperation event = createOperation(ctx, query, sb, operation);
		ProbeControl.pushEvent(probe, event);

	}

	/**
	 * Builds the event for a go/call or a getMore. query is null for getMore, and colName already
	 * holds "[name] ".
	 */
	protected abstract MongoOperation createOperation(final MongoReflector ctx, Object query, StringBuilder colName, int operation);
	
	@Handler(value = "go", at = {Handler.EXIT, Handler.ERROR})
	public void endCommand(Class clazz) {
		flushPending();
	}

	/**
	 * Both command rules land here with the literal name "$cmd". formatOperation therefore drops
	 * the field word, and appendMap shows 0/±1 integers. For example, {ping: 1} prints as {ping:
	 * 1}, while {count: "users", query: {a: 5}} prints as {count: ?, query: {a: ?}}.
	 */
	@Handler(value = "command", at = Handler.ENTRY)
	public void traceCommandName(Class clazz, Object caller, Object command) {
		final MongoReflector ctx = getContextIfEnabled();
		if (ctx == null) {
			return;
		}
		// "$cmd" as callee is never null, so only canStart can stop this call in sendOperation.
		sendOperation(ctx, "$cmd", null, command, QUERY);
	}
	
	@Handler(value = "command", at = {Handler.EXIT, Handler.ERROR})
	public void endCommandName(Class clazz) {
		flushPending();
	}

	/**
	 * Off here. A subclass that returns true makes every text builder start with the category's
	 * metric definition taken from probeData.
	 */
	protected boolean isFormatEnabled() {
		return false;
	}

	/**
	 * caller is both null-checked and used as the collection whose name heads the text. query is
	 * the inserted document or list, handed unformatted to createInsertOperation.
	 */
	@Handler(value = "insert", at = Handler.ENTRY)
	public void traceInsert(Class clazz, Object caller, Object query) {
		final MongoReflector ctx = getContextIfEnabled();
		if (ctx == null || caller == null || !ctx.canStart()) {
			return;
		}
		// Inserts always use the INSERT definition, whatever the driver method is.
		StringBuilder sb = isFormatEnabled() ? new StringBuilder(probeData.getMetricDefinitions()[INSERT]) : new StringBuilder();
		appendCollectionName(ctx, caller, sb);
		MongoOperation event = createInsertOperation(query, ctx, sb);
		ProbeControl.pushEvent(probe, event);
	}
	
	protected abstract MongoOperation createInsertOperation(Object query, final MongoReflector ctx, StringBuilder sb);

	@Handler(value = "insert", at = {Handler.EXIT, Handler.ERROR})
	public void endInsert(Class clazz) {
		flushPending();
	}

	/**
	 * Shared by the four queryOp groups. major picks both name and category: find gives
	 * "find"/QUERY, update gives no name/UPDATE, remove gives no name/DELETE, and count gives
	 * "count"/QUERY. Example: find({_id: 1}) on users gives "[users] find {_id: ?}", while
	 * remove({_id: 1}) gives "[users] {_id: 1}", because a null name leaves small integers
	 * unmasked.
	 */
	public void traceIndexed(int major, Class clazz, Object caller, Object query) {
		final MongoReflector ctx = getContextIfEnabled();
		if (ctx == null) {
			return;
		}
		sendOperation(ctx, caller, findNameForOp(major), query, findCategoryForOp(major));
	}

	public void endIndexed(int i, Class clazz) {
		flushPending();
	}

	@Handler(value = "queryOp_0", at = Handler.ENTRY)
	public void traceFind(Class clazz, Object caller, Object query) {
		traceIndexed(FIND_TYPE, clazz, caller, query);
	}

	@Handler(value = "queryOp_1", at = Handler.ENTRY)
	public void traceUpdate(Class clazz, Object caller, Object query) {
		traceIndexed(UPDATE_TYPE, clazz, caller, query);
	}

	@Handler(value = "queryOp_2", at = Handler.ENTRY)
	public void traceRemove(Class clazz, Object caller, Object query) {
		traceIndexed(REMOVE_TYPE, clazz, caller, query);
	}

	@Handler(value = "queryOp_3", at = Handler.ENTRY)
	public void traceGetCount(Class clazz, Object caller, Object query) {
		traceIndexed(COUNT_TYPE, clazz, caller, query);
	}

	/**
	 * FindOperation.execute forwards no query argument, so the name and filter are read from the
	 * operation object itself.
	 */
	@Handler(value = "find_0", at = Handler.ENTRY)
	public void traceFindOperation(Class clazz, Object operation) {
		traceIndexedName(FIND_TYPE, clazz, operation);
	}

	/**
	 * One exit/error handler serves all five indexed groups. Each of them only needs to flush
	 * whatever its entry left pending.
	 */
	@Handler(value = {"queryOp_0", "queryOp_1", "queryOp_2", "queryOp_3", "find_0"}, at = {Handler.EXIT, Handler.ERROR})
	public void endIndexedCall(Class clazz) {
		flushPending();
	}

	/**
	 * getNamespace calls getNamespace() and then getCollectionName() on the result. If either step
	 * yields nothing the name is null, and sendOperation drops the call. getContext() returns the
	 * same per-thread reflector as ctx.
	 */
	public void traceIndexedName(int major, Class clazz, Object operation) {
		final MongoReflector ctx = getContextIfEnabled();
		if (ctx == null) {
			return;
		}
		String ns = getContext().getNamespace(operation);
		Object filter = getContext().getFilterValue(operation);
		sendOperation(ctx, ns, findNameForOp(major), filter, findCategoryForOp(major));
	}

	public void endIndexedName(int i, Class clazz) {
		flushPending();
	}

	/**
	 * remove is the forwarded argument at index 3. true records the call as DELETE and false
	 * records it as UPDATE, both under the name "findAndModify".
	 */
	@Handler(value = "findAndModify", at = Handler.ENTRY)
	public void traceFindAndModify(Class clazz, Object caller, Object query, boolean remove) {
		final MongoReflector r = getContextIfEnabled();
		if (r == null) {
			return;
		}
		sendOperation(r, caller, "findAndModify", query, remove ? DELETE : UPDATE);
	}
	
	@Handler(value = "findAndModify", at = {Handler.EXIT, Handler.ERROR})
	public void endFindAndModify(Class clazz) {
		flushPending();
	}

	/**
	 * The three MongoCollectionImpl find-and-modify variants map to UPDATE, UPDATE and DELETE, so
	 * a replace is counted as an update.
	 */
	@Handler(value = "findOneAndUpdate", at = Handler.ENTRY)
	public void traceFindOneAndUpdate(Class clazz, Object caller, Object query) {
		final MongoReflector r = getContextIfEnabled();
		if (r == null) {
			return;
		}
		sendOperation(r, caller, "findOneAndUpdate", query, UPDATE);		
	}
	
	@Handler(value = "findOneAndUpdate", at = {Handler.EXIT, Handler.ERROR})
	public void endFindOneAndUpdate(Class clazz) {
		flushPending();
	}
	
	@Handler(value = "findOneAndReplace", at = Handler.ENTRY)
	public void traceFindOneAndReplace(Class clazz, Object caller, Object query) {
		final MongoReflector r = getContextIfEnabled();
		if (r == null) {
			return;
		}
		sendOperation(r, caller, "findOneAndReplace", query, UPDATE);		
	}
	
	@Handler(value = "findOneAndReplace", at = {Handler.EXIT, Handler.ERROR})
	public void endFindOneAndReplace(Class clazz) {
		flushPending();
	}

	@Handler(value = "findOneAndDelete", at = Handler.ENTRY)
	public void traceFindOneAndDelete(Class clazz, Object caller, Object query) {
		final MongoReflector r = getContextIfEnabled();
		if (r == null) {
			return;
		}
		sendOperation(r, caller, "findOneAndDelete", query, DELETE);		
	}
	
	@Handler(value = "findOneAndDelete", at = {Handler.EXIT, Handler.ERROR})
	public void endFindOneAndDelete(Class clazz) {
		flushPending();
	}

	/**
	 * The argument is either a Map, read under the key "query", or a command object read through
	 * its getQuery method. A null query still formats, as "[coll] mapReduce {}".
	 */
	@Handler(value = "mapReduce", at = Handler.ENTRY)
	public void traceMapReduce(Class clazz, Object caller, Object arg) {
		final MongoReflector r = getContextIfEnabled();
		if (r == null) {
			return;
		}
		Object query;
		if (arg instanceof Map) {
			query = ((Map<?, ?>) arg).get("query");
		} else {
			query = r.getQuery(arg);
		}
		sendOperation(r, caller, "mapReduce", query, QUERY);
	}
	
	@Handler(value = "mapReduce", at = {Handler.EXIT, Handler.ERROR})
	public void endMapReduce(Class clazz) {
		flushPending();
	}
	
	/**
	 * Here caller is the iterable itself. Its namespace field gives the collection name and its
	 * filter field gives the query. A null namespace makes sendOperation return without an event.
	 */
	@Handler(value = "mapReduceIterator", at = Handler.ENTRY)
	public void traceMapReduceOutput(Class clazz, Object caller) {
		final MongoReflector r = getContextIfEnabled();
		if (r == null) {
			return;
		}
		Object o = r.getFilter(caller);
		sendOperation(r, r.getNamespaceName(caller), "mapReduce", o, QUERY);
	}

	@Handler(value = "mapReduceIterator", at = {Handler.EXIT, Handler.ERROR})
	public void endMapReduceOutput(Class clazz) {
		flushPending();
	}

	/**
	 * Records the grouping key rather than a filter. It is read from a Map under "key", otherwise
	 * from the object's keys field.
	 */
	@Handler(value = "group", at = Handler.ENTRY)
	public void traceGroup(Class clazz, Object caller, Object arg) {
		final MongoReflector r = getContextIfEnabled();
		if (r == null) {
			return;
		}
		Object key;
		if (arg instanceof Map) {
			key = ((Map<?, ?>) arg).get("key");
		} else {
			key = r.getKeys(arg);
		}
		sendOperation(r, caller, "group", key, QUERY);
	}
	
	@Handler(value = "group", at = {Handler.EXIT, Handler.ERROR})
	public void endGroup(Class clazz) {
		flushPending();
	}

	/**
	 * The pipeline list is passed whole. appendQuery prints it as [stage, stage], with every value
	 * masked because the field "aggregate" is set.
	 */
	@Handler(value = "aggregate", at = Handler.ENTRY)
	public void traceAggregate(Class clazz, Object caller, Object arg) {
		final MongoReflector r = getContextIfEnabled();
		if (r == null) {
			return;
		}
		sendOperation(r, caller, "aggregate", arg, QUERY);
	}

	@Handler(value = "aggregate", at = {Handler.EXIT, Handler.ERROR})
	public void endAggregate(Class clazz) {
		flushPending();
	}

	/**
	 * All three bulk rules forward the request list. Formatting uses the INSERT definition
	 * whatever the requests contain, and the text reads, for example, "[users] bulk write
	 * operation".
	 */
	@Handler(value = "bulk", at = Handler.ENTRY)
	public void traceBulkWrite(Class clazz, Object caller, List requests) {
		final MongoReflector ctx = getContextIfEnabled();
		if (ctx == null || caller == null || !ctx.canStart()) {
			return;
		}
		StringBuilder colName = isFormatEnabled() ? new StringBuilder(probeData.getMetricDefinitions()[INSERT]) : new StringBuilder();
		appendCollectionName(ctx, caller, colName);
		colName.append("bulk write operation");
		MongoOperation event = createBulkOperation(requests, ctx, colName);
		ProbeControl.pushEvent(probe, event);

	}
	
	/**
	 * colName already holds the collection prefix and the fixed phrase. requests is the raw driver
	 * list.
	 */
	protected abstract MongoOperation createBulkOperation(List requests, MongoReflector ctx, StringBuilder colName);

	@Handler(value = "bulk", at = {Handler.EXIT, Handler.ERROR})
	public void endBulkWrite(Class clazz) {
		flushPending();
	}

	/**
	 * namespace, not caller, is null-checked. It is resolved to a String first, so
	 * appendCollectionName takes its String branch.
	 */
	@Handler(value = "retrieve", at = Handler.ENTRY)
	public void traceRetrieve(Class clazz, Object caller, Object namespace) {
		final MongoReflector ctx = getContextIfEnabled();
		if (ctx == null || namespace == null || !ctx.canStart()) {
			return;
		}
		String colName = getContext().getCollectionName(namespace);
		StringBuilder sb = isFormatEnabled() ? new StringBuilder(probeData.getMetricDefinitions()[RETRIEVE]) : new StringBuilder();
		appendCollectionName(ctx, colName, sb);
		// RETRIEVE with a null query, since the getMore call carries no filter.
		MongoOperation event = createOperation(ctx, null, sb, RETRIEVE);
		ProbeControl.pushEvent(probe, event);

	}
	
	/**
	 * hdr is the text built by formatOperation. collection is the same callee passed to
	 * sendOperation, either a name String or a driver object.
	 */
	protected abstract MongoOperation createNamedOperation(final MongoReflector ctx, Object collection, String name, Object query, int operation, String hdr);

	
	@Handler(value = "retrieve", at = {Handler.EXIT, Handler.ERROR})
	public void endRetrieve(Class clazz) {
		flushPending();
	}

	/**
	 * Shared end-hook for every trace method. It takes the operation left pending on this thread
	 * by the trace method and finishes its timing. Only after that does it run the subclass
	 * hook and then emit the operation. If nothing is pending, for example because the trace call
	 * returned early, this does nothing.
	 */
	private void flushPending() {
		final MongoReflector ctx = getContext();
		// Also returns null when this exit closes a nested call; in that case the nesting count is
		// lowered and the outer operation stays pending.
		final MongoOperation op = ctx.takePending(this);
		if (op != null) {
			op.finish(probe);
			onFlush(ctx, op);
			emit(ctx, op);
		}
	}
	
	protected abstract void emit(final MongoReflector ctx, MongoOperation op);
	
	/**
	 * Does nothing by default. An override can add data to op after its timing is finished and
	 * before emit sees it.
	 */
	protected void onFlush(final MongoReflector ctx, MongoOperation op) {
	}

	/**
	 * Only find and count carry a display name. Update and remove return null, which appendQuery
	 * treats as having no field word.
	 */
	private String findNameForOp(int major) {
		switch (major) {
		case FIND_TYPE:
			return "find";
		case COUNT_TYPE:
			return "count";
		}
		return null;
	}

	/**
	 * Unknown majors fall back to QUERY, as do find and count.
	 */
	private int findCategoryForOp(int major) {
		switch (major) {
		case UPDATE_TYPE:
			return UPDATE;
		case REMOVE_TYPE:
			return DELETE;
		}
		return QUERY;
	}

	/**
	 * Common path for named operations. A null callee, such as an unresolved namespace, or a
	 * nested call stops here before any formatting. The header is always built with all set to
	 * false, so maps are masked.
	 */
	private void sendOperation(MongoReflector ctx, Object callee, String name, Object query, int operation) {
		if (callee == null || !ctx.canStart()) {
			return;
		}
		String hdr = formatOperation(ctx, callee, name, query, operation, false);
		MongoOperation event = createNamedOperation(ctx, callee, name, query, operation, hdr);
		ProbeControl.pushEvent(probe, event);
	}

	/**
	 * With all set to true, maps would be printed by toString without masking. Comparing colName
	 * directly is possible because appendCollectionName never returns null.
	 */
	String formatOperation(final MongoReflector ctx, Object collection, String field, Object query, int type, final boolean all) {
		StringBuilder sb = isFormatEnabled() ? new StringBuilder(probeData.getMetricDefinitions()[type]) : new StringBuilder();
		String colName = appendCollectionName(ctx, collection, sb);
		// Commands and system collections lose the field word. This also lets appendMap show the
		// integers 0, 1 and -1.
		if (colName.equals("$cmd") || colName.startsWith("system.")) {
			field = null;
		}
		return appendQuery(sb, field, query, all);
	}

	/**
	 * Appends "field query" to sb as formatOperation does after the collection and returns sb's
	 * text.
	 */
	String appendQuery(StringBuilder sb, String field, Object query, final boolean all) {
		if (field != null) {
			sb.append(field).append(" ");
		}
		// Lists such as insert batches or pipelines print each element as appendValue would, for
		// example [{a: ?}, {b: ?}]. An empty list prints as [].
		if (query instanceof List) {
			sb.append('[');
			boolean start = true;
			for (Object o : (List<?>) query) {
				if (start) {
					start = false;
				} else {
					sb.append(", ");
				}
				appendValue(field, o, all, sb);
			}
			sb.append(']');
		} else {
			appendValue(field, query, all, sb);
		}
		return sb.toString();
	}

	private void appendValue(String field, Object query, final boolean all, StringBuilder sb) {
		// The Map check comes first, so a BsonDocument, which is a Map, is used as is. Other Bson
		// values are converted so they can be masked key by key.
		if (query != null && !(query instanceof Map) && isInstanceOf(query.getClass(), "org.bson.conversions.Bson")) {
			query = toBsonDocument(query);
		}
		// Non-maps, including a Bson whose conversion failed, are printed with toString, and null
		// prints as {}.
		if (all || !(query instanceof Map)) {
			if (query == null) {
				sb.append("{}");
			} else {
				sb.append(query);
			}
		} else {
			appendMap((Map<?, ?>) query, field, sb);
		}
	}

	/**
	 * Nested maps recurse with the same field. A value is printed only when field is null and the
	 * value is an Integer 0, 1 or -1; everything else becomes ?. With field null, {a: 1, b: {c:
	 * -1, d: 7}} gives {a: 1, b: {c: -1, d: ?}}. With field "find", the same map gives {a: ?, b:
	 * {c: ?, d: ?}}.
	 */
	private void appendMap(Map<?,?> query, String field, StringBuilder sb) {
		sb.append("{");
		boolean start = true;
		for (Map.Entry<?,?> e : query.entrySet()) {
			if (!start) {
				sb.append(", ");
			} else {
				start = false;
			}
			sb.append(e.getKey());
			sb.append(": ");
			Object o = e.getValue();
			if (o instanceof Map) {
				appendMap((Map<?,?>) o, field, sb);
			} else if (field != null || !isSimpleValue(o)) {
				sb.append("?");
			} else {
				sb.append(o);
			}
		}
		sb.append("}");
	}

	/**
	 * Only Integer instances count, so a Long 1, a Double 1.0 or a BsonInt32 value is masked.
	 */
	private boolean isSimpleValue(Object o) {
		if (o instanceof Integer) {
			int v = (Integer) o;
			return v == 0 || v == 1 || v == -1;
		}
		return false;
	}

	/**
	 * Appends "[name] " to sb and returns the bare name. A String is used as is. A MongoCollection
	 * is resolved through its namespace, and anything else through getName. An unresolved name
	 * becomes "<unknown>", so callers never receive null; so does a null collection (a name that
	 * was not found).
	 */
	private String appendCollectionName(final MongoReflector ctx, Object collection, StringBuilder sb) {
		sb.append("[");
		String colName;
		if (collection == null || collection instanceof String) {
			colName = (String) collection;
		} else if (isInstanceOf(collection.getClass(), "com.mongodb.client.MongoCollection")) {
			// A MongoCollection's name comes from getNamespace().getCollectionName(). This handle
			// is cached apart from the one FindOperation uses.
			colName = ctx.getCollectionNamespace(collection);
		} else {
			colName = ctx.getName(collection);
		}
		if (colName != null) {
			sb.append(colName);
		} else {
			sb.append("<unknown>");
			colName = "<unknown>";
		}
		sb.append("] ");
		return colName;
	}

	/**
	 * A Bson that is no map (a filter built by Filters, 3.x) as its BsonDocument, which is one.
	 */
	private static Object toBsonDocument(Object bson) {
		// Each class is found by name through the Bson object's own loader, so the lookup matches
		// the driver copy that created the object. The registry comes from the static
		// MongoClient.getDefaultCodecRegistry(). A missing class or method, or an exception during
		// the conversion, returns the input unchanged.
		try {
			ClassLoader l = bson.getClass().getClassLoader();
			Object registry = Class.forName("com.mongodb.MongoClient", false, l).getMethod("getDefaultCodecRegistry").invoke(null);
			return Class.forName("org.bson.conversions.Bson", false, l).getMethod("toBsonDocument", Class.class, Class.forName("org.bson.codecs.configuration.CodecRegistry", false, l))
					.invoke(bson, Class.forName("org.bson.BsonDocument", false, l), registry);
		} catch (ReflectiveOperationException | RuntimeException e) {
			return bson;
		}
	}

	/**
	 * Whether the class is or extends the class or interface of that name, as its loader sees it.
	 */
	private static boolean isInstanceOf(Class<?> c, String name) {
		// Returns false when the class's loader cannot see the named type, so objects from a
		// loader without the driver never match.
		try {
			return Class.forName(name, false, c.getClassLoader()).isAssignableFrom(c);
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	// maps the driver's op code value to an operation category
	private int toCategory(final MongoReflector ctx, Object opCode) {
		if (opCode == null) {
			return OTHER;
		}
		// getValue is read by reflection and must return an Integer. That value selects the
		// category; for example, 2005 gives RETRIEVE and any unlisted value gives OTHER.
		Integer op = ctx.getValue(opCode);
		if (op == null) {
			return OTHER;
		}
		switch (op) {
		case 2004:
			return QUERY;
		case 2005:
			return RETRIEVE;
		case 2001:
			return UPDATE;
		case 2002:
			return INSERT;
		case 2006:
			return DELETE;
		default:
			return OTHER;
		}
	}

	@Override
	public void configure(ProbeSettings props, ProbeMode mode, boolean supportsReload) {
		super.configure(props, mode, supportsReload);
		verbose = ((MongoSettings) props).isVerbose();
	}

	/**
	 * Set from MongoSettings in configure.
	 */
	boolean verbose;

	/**
	 * Each getter resolves its Method or Field lazily on first use and keeps the result in the
	 * field. A handle cached for one class is reused for later objects of that class or its
	 * subclasses and looked up again for others (e.g. a driver of another class loader).
	 */
	public static class MongoReflector extends Interceptor.InterceptorState {

		/**
		 * Handles not looked up yet; a lookup that finds nothing is tried again on the next call.
		 */
		private static final Method UNRESOLVED_METHOD = null;
		private static final Field UNRESOLVED_FIELD = null;

		/**
		 * The single outstanding operation on this thread. It is set by start and cleared by
		 * takePending.
		 */
		private MongoOperation pending;
		/**
		 * Counts nested entries whose exits have not yet run. canStart raises it and takePending
		 * lowers it.
		 */
		private int nested;

		private Method opCodeGetter = UNRESOLVED_METHOD;
		private Method valueGetter = UNRESOLVED_METHOD;
		private Method nameGetter = UNRESOLVED_METHOD;
		private Method findQueryGetter = UNRESOLVED_METHOD;
		private Method queryGetter = UNRESOLVED_METHOD;
		private Method filterGetter = UNRESOLVED_METHOD;
		private Method namespaceGetter = UNRESOLVED_METHOD;
		private Method collectionNameGetter = UNRESOLVED_METHOD;
		private Method collectionNamespaceGetter = UNRESOLVED_METHOD;
		
		private Field keysField = UNRESOLVED_FIELD;
		private Field filterField = UNRESOLVED_FIELD;
		private Field namespaceField = UNRESOLVED_FIELD;

		private MongoReflector(final Interceptor outerClass) {
			super(outerClass);
		}

		/**
		 * False while an operation is pending on this thread: the call is nested in it (a driver
		 * method that calls another instrumented one), and takePending skips the nested call's end.
		 */
		public boolean canStart() {
			if (pending == null) {
				return true;
			}
			// Example: while an outer find is pending, an inner command entry raises nested to 1.
			// The inner exit lowers it to 0 and returns null. The outer exit then takes the find
			// and clears pending.
			nested++;
			return false;
		}

		/**
		 * Replaces any earlier pending operation and returns op unchanged.
		 */
		MongoOperation start(MongoOperation op) {
			pending = op;
			return op;
		}

		/**
		 * A positive nested count is used up first, so the exit of an inner call never takes the
		 * outer operation.
		 */
		public MongoOperation takePending(Interceptor interceptor) {
			if (nested > 0) {
				nested--;
				return null;
			}
			MongoOperation op = pending;
			pending = null;
			return op;
		}

		/**
		 * Keeps the cached handle while its declaring class is c or a superclass of c. Otherwise
		 * it walks from c up the superclass chain, taking the first declared no-argument method of
		 * that name, of any visibility, and making it accessible. Interfaces are not searched. The
		 * result is null when nothing is found or access fails.
		 */
		private static Method lookupMethod(Method cached, Class<?> c, String name) {
			if (cached != null && !cached.getDeclaringClass().isAssignableFrom(c)) {
				cached = null;
			}
			for (; cached == null && c != null; c = c.getSuperclass()) {
				try {
					cached = c.getDeclaredMethod(name);
					cached.setAccessible(true);
				} catch (ReflectiveOperationException | RuntimeException e) {
					cached = null;
				}
			}
			return cached;
		}

		/**
		 * Same walk as lookupMethod, but for a declared field, so private fields declared in a
		 * superclass are found too.
		 */
		private static Field lookupField(Field cached, Class<?> c, String name) {
			if (cached != null && !cached.getDeclaringClass().isAssignableFrom(c)) {
				cached = null;
			}
			for (; cached == null && c != null; c = c.getSuperclass()) {
				try {
					cached = c.getDeclaredField(name);
					cached.setAccessible(true);
				} catch (ReflectiveOperationException | RuntimeException e) {
					cached = null;
				}
			}
			return cached;
		}

		/**
		 * Any failure, including a null handle or an exception thrown inside the target, yields
		 * null. A driver without the member therefore only produces missing data.
		 */
		private static Object invoke(Method m, Object o) {
			try {
				return m == null ? null : m.invoke(o);
			} catch (ReflectiveOperationException | RuntimeException e) {
				return null;
			}
		}

		private static Object readField(Field f, Object o) {
			try {
				return f == null ? null : f.get(o);
			} catch (ReflectiveOperationException | RuntimeException e) {
				return null;
			}
		}
		
		/**
		 * Reads the field named filter directly, not through a getter.
		 */
		public Object getFilter(Object dbObject) {
			filterField = lookupField(filterField, dbObject.getClass(), "filter");
			return readField(filterField, dbObject);
		}

		/**
		 * Goes from the namespace field, then through getCollectionName, to a String. A missing
		 * field or value gives null.
		 */
		public String getNamespaceName(Object dbObject) {
			namespaceField = lookupField(namespaceField, dbObject.getClass(), "namespace");
			Object ns = readField(namespaceField, dbObject);
			if (ns != null) {
				return getCollectionName(ns);
			}
			return null;

		}
		
		public String getNamespace(Object dbObject) {
			namespaceGetter = lookupMethod(namespaceGetter, dbObject.getClass(), "getNamespace");
			Object ns = invoke(namespaceGetter, dbObject);
			if (ns != null) {
				return getCollectionName(ns);
			}
			return null;
		}

		/**
		 * Uses its own cache rather than namespaceGetter, although the method name is the same.
		 * Operations and collections have unrelated classes, so one shared field would be dropped
		 * and looked up again at each switch.
		 */
		private String getCollectionNamespace(Object collection) {
			collectionNamespaceGetter = lookupMethod(collectionNamespaceGetter, collection.getClass(), "getNamespace");
			Object ns = invoke(collectionNamespaceGetter, collection);
			if (ns != null) {
				return getCollectionName(ns);
			}
			return null;
		}

		/**
		 * The name is turned into text with toString, whatever its type.
		 */
		private String getCollectionName(Object ns) {
			collectionNameGetter = lookupMethod(collectionNameGetter, ns.getClass(), "getCollectionName");
			Object name = invoke(collectionNameGetter, ns);
			if (name != null) {
				return name.toString();
			}
			return null;
		}

		public Object getFilterValue(Object dbObject) {
			filterGetter = lookupMethod(filterGetter, dbObject.getClass(), "getFilter");
			return invoke(filterGetter, dbObject);
		}

		/**
		 * Called with the DBPort message object from traceCommand.
		 */
		public Object getOpCode(Object mapReduceCommand) {
			opCodeGetter = lookupMethod(opCodeGetter, mapReduceCommand.getClass(), "getOpCode");
			return invoke(opCodeGetter, mapReduceCommand);
		}

		public Object getFindQuery(Object mapReduceCommand) {
			findQueryGetter = lookupMethod(findQueryGetter, mapReduceCommand.getClass(), "getQuery");
			return invoke(findQueryGetter, mapReduceCommand);
		}
		
		/**
		 * Same getQuery method name as getFindQuery but a separate cache, because it is called on
		 * map-reduce arguments rather than messages.
		 */
		public Object getQuery(Object allQueryFields) {
			queryGetter = lookupMethod(queryGetter, allQueryFields.getClass(), "getQuery");
			return invoke(queryGetter, allQueryFields);
		}
		
		/**
		 * Reads the field named keys directly, for the group handler.
		 */
		public Object getKeys(Object allQueryFields) {
			keysField = lookupField(keysField, allQueryFields.getClass(), "keys");
			return readField(keysField, allQueryFields);
		}

		/**
		 * Used for every collection object that is not a MongoCollection. The getter's result must
		 * be a String.
		 */
		public String getName(Object mapReduceCommand) {
			nameGetter = lookupMethod(nameGetter, mapReduceCommand.getClass(), "getName");
			return (String) invoke(nameGetter, mapReduceCommand);
		}

		public Integer getValue(Object operation) {
			this.valueGetter = lookupMethod(valueGetter, operation.getClass(), "getValue");
			return (Integer) invoke(valueGetter, operation);
		}

	}

	/**
	 * Event for one driver call. It holds its category index and its formatted text on top of the
	 * base CallRecord state.
	 */
	public static class MongoOperation extends CallRecord {
		
		private int operationType;
		private String description;

		/**
		 * The record's name is simpleName alone, or the category's metric definition followed by
		 * simpleName when data is given. In that case operationType must be a valid index, 0..5
		 * here.
		 */
		public MongoOperation(final Probe p, int operationType, String simpleName, String description, ProbeData data) {
			super(p, data == null ? simpleName : data.getMetricDefinitions()[operationType] + simpleName);
			this.operationType = operationType;
			this.description = description;
		}
		
		protected int getOperationType() {
			return operationType;
		}
		
		/**
		 * Every MongoOperation reports this same event id.
		 */
		public int getEventId() {
			return -35;
		}

		/**
		 * Hands out the text only once. The finally clears the field after the value is read, so a
		 * second call returns null.
		 */
		public String takeDescription() {
			try {
				return description;
			} finally {
				description = null;
			}
		}
		
		/**
		 * Reinitializes an existing instance with the same naming rule as the constructor and
		 * returns it, so one object can record another call.
		 */
		public MongoOperation reset(final Probe p, int operationType, String simpleName, String description, ProbeData data) {
			this.operationType = operationType;
			this.description = description;
			super.init(p, data == null ? simpleName : data.getMetricDefinitions()[operationType] + simpleName);
			return this;
		}

	}

}
