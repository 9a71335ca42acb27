/*
 * Hooks EclipseLink's JPA query, clone, batch-writing and many-to-many internals so that each SQL
 * call on a thread is tied to a label: JPQL or SQL text from a query, a descriptor name from a
 * find, or an entity class plus a mapping attribute. Entry handlers fill shared state: the context
 * slot, a scopes map from objects to ProbeScope or CallKey, and the ProbeContext with its
 * CallState, pending stack and current call. The basicExecuteCall handler reads that state to
 * record the call, and exit or error handlers clear it again. The batch hooks compare list sizes
 * around appendCall to mark calls as batched. Reflection handles for EclipseLink types start as
 * NOT_RESOLVED sentinels, are resolved on first use, and are then reused.
 */
package com.torrenex.agent.eclipselink;

import com.torrenex.agent.AgentSettings;
import com.torrenex.agent.core.shared.config.probes.PatternRule;
import com.torrenex.agent.probe.Handler;
import com.torrenex.agent.probe.ProbeControl;
import com.torrenex.agent.eclipselink.ProbeSession.CallKey;
import com.torrenex.agent.eclipselink.ProbeSession.ContextSlot;
import com.torrenex.agent.eclipselink.ProbeSession.QueryRecord;
import com.torrenex.agent.eclipselink.ProbeSession.ThreadContext;
import com.torrenex.agent.core.probe.data.ProbeScope;
import com.torrenex.agent.core.instrument.MethodPatternRule;
import com.torrenex.agent.core.support.collection.ArrayStack;
import com.torrenex.agent.core.support.reflect.Handles;
import com.torrenex.agent.core.support.reflect.Lookup;
import com.torrenex.agent.core.support.reflect.TypeRef;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

public class EclipseLinkProbe extends Advice {
    private static final String PARAMETERIZED_BATCH_CLASS = "org/eclipse/persistence/internal/databaseaccess/ParameterizedSQLBatchWritingMechanism";
    private static final String DYNAMIC_BATCH_CLASS = "org/eclipse/persistence/internal/databaseaccess/DynamicSQLBatchWritingMechanism";
    private static final String EJB_QUERY_CLASS = "org/eclipse/persistence/internal/jpa/EJBQueryImpl";
    private static final String ENTITY_MANAGER_CLASS = "org/eclipse/persistence/internal/jpa/EntityManagerImpl";
    private static final String UNIT_OF_WORK_CLASS = "org/eclipse/persistence/internal/sessions/UnitOfWorkImpl";
    private static final String MANY_TO_MANY_CLASS = "org/eclipse/persistence/mappings/ManyToManyMapping";
    private static final String SQL_CALL_PREFIX = "SQLCall(";

    /**
     * readSupported decides whether executeUpdate is routed to the read handlers or to the update
     * handlers (see queryProbes).
     */
    public EclipseLinkProbe(ProbeSession session, boolean readSupported) {
        super(session, readSupported);
    }

    /**
     * The probe of the agent: the agent setting jpaReadSupported (default false) gives
     * readSupported.
     */
    public EclipseLinkProbe() {
        this(new ProbeSession(), AgentSettings.getBoolean("jpaReadSupported", false));
    }

    @Override
    public PatternRule[] queryProbes() {
        // With readSupported, executeUpdate on both query classes gets the "executeRead" handler
        // and the same 256 mask as executeReadQuery, so prepareCallLabel and onQueryEnd label it
        // like a read. Otherwise it goes to recordCallSite and endMappingSession with 16640, which
        // is 16384 plus 256.
        String queryType = readSupported ? "executeRead" : "executeUpdate";
        int queryMask = readSupported ? 256 : 16640;

        return new PatternRule[] {
                new MethodPatternRule(EJB_QUERY_CLASS, "executeReadQuery", "()Ljava/lang/Object;", 256).withHandler("executeRead"),
                new MethodPatternRule(EJB_QUERY_CLASS, "executeUpdate", "()I", queryMask).withHandler(queryType),
                new MethodPatternRule(EJB_QUERY_CLASS, "performPreQueryFlush", "()V", 16384).withHandler("preQueryFlush"),
                new MethodPatternRule("org/eclipse/persistence/internal/jpa/QueryImpl", "executeReadQuery", "()Ljava/lang/Object;", 256).withHandler("executeRead"),
                new MethodPatternRule("org.eclipse.persistence.internal.jpa.QueryImpl", "executeUpdate", "()I", queryMask).withHandler(queryType),
                new MethodPatternRule("org/eclipse/persistence/internal/jpa/QueryImpl", "performPreQueryFlush", "()V", 16384).withHandler("preQueryFlush")
        };
    }

    @Override
    public PatternRule[] mappingProbes() {
        // Handler names ending in _0 belong to the parameterized batch mechanism and those ending
        // in _1 to the dynamic one, which decides the field countResults reads. manyToMany_9
        // covers inserts and order changes, manyToMany_8 covers removals and early deletes, and
        // that number becomes the kind passed to recordMappingChange. populateAttributesForClone
        // is listed twice, once for the four-argument descriptor and once for the five-argument
        // one, under a single handler.
        return new PatternRule[] {
                new MethodPatternRule(ENTITY_MANAGER_CLASS, "findInternal", "(Lorg/eclipse/persistence/descriptors/ClassDescriptor;Lorg/eclipse/persistence/internal/sessions/AbstractSession;Ljava/lang/Object;Ljavax/persistence/LockModeType;Ljava/util/Map;)Ljava/lang/Object;",
                                      256).withHandler("findInternal").withArgs(0),
                new MethodPatternRule("org/eclipse/persistence/internal/descriptors/ObjectBuilder", "populateAttributesForClone", "(Ljava/lang/Object;Lorg/eclipse/persistence/internal/identitymaps/CacheKey;Ljava/lang/Object;Lorg/eclipse/persistence/internal/sessions/AbstractSession;)V",
                                      6144).withHandler("populateAttributes").withArgs(0, 2),
                new MethodPatternRule(UNIT_OF_WORK_CLASS, "registerNewObjectClone", "(Ljava/lang/Object;Ljava/lang/Object;Lorg/eclipse/persistence/descriptors/ClassDescriptor;)V",
                                      6144).withHandler("registerNewClone").withArgs(0, 1),
                new MethodPatternRule(UNIT_OF_WORK_CLASS, "discoverAndPersistUnregisteredNewObjects", "(Ljava/lang/Object;ZLjava/util/Map;Ljava/util/Map;Ljava/util/Map;Ljava/util/Set;)V",
                                      16384).withHandler("discoverAndPersist").withArgs(0),
                new MethodPatternRule("org/eclipse/persistence/internal/sessions/AbstractSession", "basicExecuteCall", "(Lorg/eclipse/persistence/queries/Call;Lorg/eclipse/persistence/internal/sessions/AbstractRecord;Lorg/eclipse/persistence/queries/DatabaseQuery;)Ljava/lang/Object;",
                                      256).withHandler("basicExecuteCall").withArgs(0, 2),
                new MethodPatternRule(PARAMETERIZED_BATCH_CLASS, "appendCall", "(Lorg/eclipse/persistence/internal/sessions/AbstractSession;Lorg/eclipse/persistence/internal/databaseaccess/DatabaseCall;)V",
                                      0).withHandler("appendCall_0").withArgs(1),
                new MethodPatternRule(PARAMETERIZED_BATCH_CLASS, "clear", "()V", 6144).withHandler("clearWritingMechanism"),
                new MethodPatternRule(PARAMETERIZED_BATCH_CLASS, "executeBatchedStatements", "(Lorg/eclipse/persistence/internal/sessions/AbstractSession;)V",
                                      0).withHandler("executeBatched_0"),
                new MethodPatternRule(DYNAMIC_BATCH_CLASS, "appendCall", "(Lorg/eclipse/persistence/internal/sessions/AbstractSession;Lorg/eclipse/persistence/internal/databaseaccess/DatabaseCall;)V",
                                      0).withHandler("appendCall_1").withArgs(1),
                new MethodPatternRule(DYNAMIC_BATCH_CLASS, "clear", "()V", 6144).withHandler("clearWritingMechanism"),
                new MethodPatternRule(DYNAMIC_BATCH_CLASS, "executeBatchedStatements", "(Lorg/eclipse/persistence/internal/sessions/AbstractSession;)V",
                                      0).withHandler("executeBatched_1"),
                new MethodPatternRule(MANY_TO_MANY_CLASS, "insertIntoRelationTable", "(Lorg/eclipse/persistence/queries/WriteObjectQuery;)V",
                                      16384).withHandler("manyToMany_9").withArgs(0),
                new MethodPatternRule(MANY_TO_MANY_CLASS, "insertAddedObjectEntry", "(Lorg/eclipse/persistence/queries/ObjectLevelModifyQuery;Ljava/lang/Object;Ljava/util/Map;)V",
                                      16384).withHandler("manyToMany_9").withArgs(0),
                new MethodPatternRule(MANY_TO_MANY_CLASS, "earlyPreDelete", "(Lorg/eclipse/persistence/queries/DeleteObjectQuery;Ljava/lang/Object;)V",
                                      16384).withHandler("manyToMany_8").withArgs(0),
                new MethodPatternRule(MANY_TO_MANY_CLASS, "objectOrderChangedDuringUpdate", "(Lorg/eclipse/persistence/queries/WriteObjectQuery;Ljava/lang/Object;I)V",
                                      16384).withHandler("manyToMany_9").withArgs(0),
                new MethodPatternRule(MANY_TO_MANY_CLASS, "objectRemovedDuringUpdate", "(Lorg/eclipse/persistence/queries/ObjectLevelModifyQuery;Ljava/lang/Object;Ljava/util/Map;)V",
                                      16384).withHandler("manyToMany_8").withArgs(0),
                new MethodPatternRule(MANY_TO_MANY_CLASS, "performDataModificationEvent", "([Ljava/lang/Object;Lorg/eclipse/persistence/internal/sessions/AbstractSession;)V",
                                      6144).withHandler("performDataModEvent").withArgs(0),
                new MethodPatternRule("org/eclipse/persistence/internal/sessions/CommitManager", "addDataModificationEvent", "(Lorg/eclipse/persistence/mappings/DatabaseMapping;[Ljava/lang/Object;)V",
                                      6144).withHandler("addDataModEvent").withArgs(1),
                new MethodPatternRule("org/eclipse/persistence/internal/indirection/UnitOfWorkQueryValueHolder", "setValue", "(Ljava/lang/Object;)V",
                                      6144).withHandler("updateOrigin").withArgs(0),
                new MethodPatternRule("org.eclipse.persistence.indirection.IndirectSet", "raiseAddChangeEvent", "(Ljava/lang/Object;)V",
                                      6144).withHandler("updateOrigin").withArgs(0),
                new MethodPatternRule("org.eclipse.persistence.indirection.IndirectList", "raiseAddChangeEvent", "(Ljava/lang/Object;Ljava/lang/Integer;Z)V",
                                      6144).withHandler("updateOrigin").withArgs(0),
                new MethodPatternRule("org/eclipse/persistence/indirection/IndirectMap", "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", 6144)
                        .withHandler("put").withArgs(0, 1),
                new MethodPatternRule("org/eclipse/persistence/internal/descriptors/ObjectBuilder", "populateAttributesForClone", "(Ljava/lang/Object;Lorg/eclipse/persistence/internal/identitymaps/CacheKey;Ljava/lang/Object;Ljava/lang/Integer;Lorg/eclipse/persistence/internal/sessions/AbstractSession;)V",
                                      6144).withHandler("populateAttributes").withArgs(0, 2)};
    }

    /**
     * Names the query record from the descriptor's toString text. It takes the text between the
     * first "(" and the next space after it. For example, "RelationalDescriptor(com.x.Author -->
     * [DatabaseTable(AUTHOR)])" yields "com.x.Author". If either delimiter is missing, the whole
     * text is kept. An existing record is never replaced.
     */
    @Handler(value = "findInternal", at = Handler.ENTRY)
    public void recordQueryText(Class origin, Object source, Object descriptor) {
        if (!control.getState()) {
            return;
        }

        ThreadContext context = currentContext();
        ContextSlot slot = context.slot;
        // A label already set by prepareCallLabel or by an earlier find keeps priority, so a find
        // inside a running read does not rename it.
        if (slot.query == null) {
            // Pending is cleared because this record has a label; prepareCallLabel sets pending
            // only when a query has neither JPQL nor SQL text.
            slot.setPending(false);
            String text = descriptor.toString();
            int begin = text.indexOf("(");
            // Without "(", begin is -1 and indexOf(" ", -1) searches from the start, so end can
            // still be found; only the begin check then keeps the whole text.
            int end = text.indexOf(" ", begin);
            if (begin > -1 && end > -1) {
                text = text.substring(begin + 1, end);
            }
            // Kind 4 marks a label taken from the descriptor rather than from JPQL or
            // SQL.
            slot.query = new QueryRecord(control, text, 4, null);
        }
    }

    /**
     * On entry to performPreQueryFlush the helper flushes; if the flush throws, the error handler
     * below aborts instead.
     */
    @Handler(value = "preQueryFlush", at = Handler.ENTRY)
    public void onSessionStart(Class origin) {
        helper.flush();
    }

    @Handler(value = "preQueryFlush", at = Handler.ERROR)
    public void onSessionError(Throwable error, Class origin) {
        helper.abort();
    }

    /**
     * On return from registerNewObjectClone, value and result are mapped to one new scope, so a
     * later lookup through either object, as recordMappingChange does with a query's object, finds
     * the same scope.
     */
    @Handler("registerNewClone")
    public void registerNewObject(Class origin, Object target, Object value, Object result) {
        if (!control.getState()) {
            return;
        }

        ThreadContext context = currentContext();
        ProbeScope scope = helper.openScope(context);
        context.scopes.put(value, scope);
        context.scopes.put(result, scope);
    }

    /**
     * The scope of target is reused when target was seen before; otherwise a new one is opened. A
     * non-null result joins the same scope. A null target returns early, since it cannot key the
     * map.
     */
    @Handler("populateAttributes")
    public void registerObjectClone(Class origin, Object source, Object target, Object result) {
        if (!control.getState() || target == null) {
            return;
        }

        ThreadContext context = currentContext();
        Map scopes = context.scopes;
        ProbeScope scope = (ProbeScope) scopes.get(target);
        if (scope == null) {
            scope = helper.openScope(context);
            scopes.put(target, scope);
        }
        if (result != null) {
            scopes.put(result, scope);
        }
    }

    @Handler(value = "basicExecuteCall", at = Handler.ENTRY)
    public void trackSqlCall(Class origin, Object source, Object target, Object query) {
        if (!control.getState()) {
            return;
        }

        ThreadContext context = currentContext();
        ProbeContext ctx = context.context();
        CallState state = ctx.state;
        // current is set before any branch, even when nothing is recorded, so that finishSqlCall
        // can find the record stored under this call object on exit.
        ctx.current = target;
        ctx.resolveQuery(query);
        // A null queryClass counts as no match, so when ObjectLevelModifyQuery cannot be resolved,
        // the key and slot branches decide instead.
        if (ctx.queryClass != null ? ctx.queryClass.isAssignableFrom(query.getClass()) : false) {
            try {
                // Write-object queries are recorded against the object they write, with queryKind
                // giving 6, 5 or 7. Reflection errors are logged and not rethrown into the host
                // call.
                Object value = ctx.invoke(ctx.getObjectMethod, query);
                helper.recordCall(context, target, value, queryKind(query.getClass()), true, true);
            } catch (Throwable error) {
                ProbeControl.logError(error);
            }
        } else if (state.callKey != null) {
            // A bound key assigned without a label (kind 2 from recordCallSite) takes the SQL
            // text: "SQLCall(DELETE FROM T)" becomes "DELETE FROM T".
            if (state.bound && state.missingLabel) {
                state.callKey.label = stripPrefix(SQL_CALL_PREFIX, target.toString());
            }
            // Unbound keys, which come from mapping changes, are recorded with their last flag
            // true. Bound ones are recorded with it false: their record starts here, keyed by the
            // call, and finishSqlCall finishes it.
            helper.recordCall(context, target, state.callKey, state.kind, true, !state.bound);
            if (state.bound) {
                context.records.put(target, new QueryRecord(control, state.callKey.label, state.kind, state.callKey));
            }
        } else {
            // With no key set, the SQL text is copied into the slot's record, replacing a
            // descriptor name or empty text, provided the slot allows starting and a record
            // exists.
            ContextSlot slot = context.slot;
            if (slot.canStart() && slot.query != null && target != null) {
                slot.setActive(true);
                String data = target.toString();
                String sql = stripPrefix(SQL_CALL_PREFIX, data);
                // stripPrefix returns the same reference when nothing was stripped, so the != test
                // is true only when the SQLCall(...) wrapper was removed; text without the wrapper
                // is not copied.
                if (data != null && sql != data) {
                    slot.query.setText(control, sql);
                }
            }
        }
    }

    /**
     * Finishes the record trackSqlCall started for a bound call key while a call is current, so it
     * is timed from the call's entry to its exit. current is always cleared afterwards, even when
     * recording is off, so a stale call does not leak into the next one on this thread.
     */
    @Handler("basicExecuteCall")
    public void finishSqlCall(Class origin) {
        ThreadContext context = currentContext();
        ProbeContext ctx = context.context();
        if (helper.shouldRecord(context) && control.getState()) {
            CallState state = ctx.state;
            if (ctx.current != null && state.callKey != null && state.bound) {
                // The record was stored under this call object by trackSqlCall's bound branch,
                // which tests the same key and bound flag.
                QueryRecord record = context.records.get(ctx.current);
                record.finish();
                ProbeControl.registerRecord(control, record);
            }
        }
        ctx.current = null;
    }

    @Handler(value = "basicExecuteCall", at = Handler.ERROR)
    public void resetCallState(Throwable error, Class origin) {
        // Clears current when the call throws, so the next basicExecuteCall on this thread starts
        // without it.
        helper.threadContext().context().current = null;
    }

    @Handler(value = "clearWritingMechanism", at = Handler.ENTRY)
    public void flushBatch(Class origin, Object call) {
        // Entry flushes the batch state only while recording, but the exit handler below ends the
        // batch whatever the state.
        if (control.getState()) {
            helper.flushBatchState();
        }
    }

    @Handler("clearWritingMechanism")
    public void onBatchEnd(Class origin) {
        helper.endBatch();
    }

    @Handler("addDataModEvent")
    public void trackRemovedObject(Class origin, Object value, Object[] result) {
        if (!control.getState()) {
            return;
        }

        // Only events tagged "objectRemoved" are kept. The event array itself is the map key, and
        // arrays do not override equals or hashCode, so only performDataModificationEvent called
        // with the same array instance finds the stored key.
        if (result != null && result.length > 0 && result[0].equals("objectRemoved")) {
            ThreadContext context = currentContext();
            CallState state = context.context().state;
            CallKey key = state.callKey;
            // The key that is current when the event is queued is saved, because by the time the
            // commit performs the event a different key, or none, may be set.
            if (key != null) {
                context.scopes.put(result, key);
            }
        }
    }

    @Handler(value = "performDataModEvent", at = Handler.ENTRY)
    public void completeRemovedObject(Class origin, Object value, Object[] result) {
        if (!control.getState()) {
            return;
        }

        if (result != null && result.length > 0 && result[0].equals("objectRemoved")) {
            ThreadContext context = currentContext();
            CallState state = context.context().state;
            Object key = context.scopes.get(result);
            // scopes also holds ProbeScope values for entity objects, so only a CallKey is taken.
            // It is reassigned as kind 8 and unbound, so the deferred SQL is recorded under the
            // queued key, and endMappingSession clears it on exit.
            if (key instanceof CallKey) {
                state.assign((CallKey) key, 8, false);
            }
        }
    }

    /**
     * Attributes the next SQL to a mapping attribute of an object seen earlier. The label is the
     * object's class name plus the mapping's attribute name. An object without a scope on this
     * thread (one that EclipseLink built in the unit of work, where no clone hook runs) gets one here.
     */
    public void recordMappingChange(int kind, Class origin, Object source, Object query) {
        if (!control.getState()) {
            return;
        }

        ThreadContext context = currentContext();
        ProbeContext ctx = context.context();
        CallState state = context.context().state;
        ctx.resolveQuery(query);
        // The getAttributeName method is looked up once on DatabaseMapping and then kept in the
        // context for later mapping hooks.
        if (ctx.attributeMethod == Handles.NOT_RESOLVED_METHOD) {
            ctx.attributeMethod = Lookup.findMethod(Lookup.findType(source, "org.eclipse.persistence.mappings.DatabaseMapping"), "getAttributeName", NO_ARGS).method;
        }
        Object value = ctx.invoke(ctx.getObjectMethod, query);
        ProbeScope scope = (ProbeScope) context.scopes.get(value);
        // If getObject returns null, no scope is opened and no key is assigned, so the SQL falls
        // through to the other branches of trackSqlCall.
        if (scope == null && value != null) {
            scope = helper.openScope(context);
            context.scopes.put(value, scope);
        }
        if (scope != null) {
            // For a com.x.Book with attribute authors the label is "com.x.Book.authors". The key
            // is unbound, so trackSqlCall records it directly and stores nothing for
            // finishSqlCall.
            String name = value.getClass().getName() + "." + ctx.invoke(ctx.attributeMethod, source);
            CallKey key = new CallKey(scope, name);
            state.assign(key, kind, false);
        }
    }

    /**
     * Clears the key on exit from a many-to-many hook, so later SQL on the thread is not charged
     * to that attribute; kind is not consulted.
     */
    public void resetMappingState(int kind, Class origin) {
        currentContext().context().state.reset();
    }

    /**
     * Runs on entry to appendCall with the mechanism and the DatabaseCall, storing the list size
     * before the append so the exit handler can tell whether the call joined the batch.
     */
    public void pushPendingEntry(boolean dynamic, Class origin, Object source, Object query) {
        if (!control.getState()) {
            return;
        }

        ProbeContext ctx = currentContext().context();
        int count = countResults(ctx, source, dynamic, origin);
        // Entries form a stack, so an append reached while another is in progress compares against
        // its own stored size.
        ctx.pending.push(new PendingEntry(query, source, count));
    }

    /**
     * On normal exit the top entry is compared with the new size and then popped.
     */
    public void updateEntryCount(boolean dynamic, Class origin) {
        updatePending(currentContext(), origin, dynamic, true);
    }

    /**
     * On error nothing is compared; the top entry is only popped, so pops keep matching pushes.
     */
    public void popPendingEntry(boolean dynamic, Throwable error, Class origin) {
        ProbeContext ctx = currentContext().context();
        ArrayStack<PendingEntry> pending = ctx.pending;
        if (!pending.isEmpty()) {
            pending.pop();
        }
    }

    public void onObjectRegister(Class origin, Object source) {
        if (!control.getState()) {
            return;
        }

        helper.markValue(source);
    }

    /**
     * On entry to executeBatchedStatements the top pending entry, if any, is compared without
     * popping, and then the helper starts the batch for this mechanism.
     */
    public void refreshEntry(boolean dynamic, Class origin, Object source) {
        if (!control.getState()) {
            return;
        }

        ThreadContext context = currentContext();
        updatePending(context, origin, dynamic, false);
        helper.startBatch(context, source, false);
    }

    /**
     * On exit the helper finishes the batch, and the top entry's stored size is refreshed so later
     * appends compare against the size after execution.
     */
    public void completeBatch(boolean dynamic, Class origin) {
        ThreadContext context = currentContext();
        helper.finishBatch(context);
        updatePendingResult(dynamic, origin, context);
    }

    public void completeBatchError(boolean dynamic, Throwable error, Class origin) {
        ThreadContext context = currentContext();
        helper.failBatch(context);
        updatePendingResult(dynamic, origin, context);
    }

    /**
     * Re-reading the size makes the next comparison start from the state after the batch ran. If
     * the stored size was 3 and the list now has 0, the stored 0 makes a later growth to 1 count
     * as batched.
     */
    private void updatePendingResult(boolean dynamic, Class origin, ThreadContext context) {
        context.guard.set(false, false);

        ProbeContext ctx = context.context();
        ArrayStack<PendingEntry> pending = ctx.pending;
        if (!pending.isEmpty()) {
            PendingEntry entry = pending.peek();
            entry.count = countResults(ctx, entry.mechanism, dynamic, origin);
        }
    }

    /**
     * Covers UnitOfWorkQueryValueHolder.setValue and raiseAddChangeEvent on IndirectSet and
     * IndirectList; the value passed in is marked with the helper for this thread.
     */
    @Handler("updateOrigin")
    public void recordObjectOperation(Class origin, Object source, Object query) {
        if (!control.getState()) {
            return;
        }

        helper.markValue(currentContext(), query);
    }

    /**
     * A normal return from findInternal or executeRead ends the query; onReadError does the same
     * when a read throws.
     */
    @Handler({ "findInternal", "executeRead" })
    public void onQueryEnd(Class origin) {
        helper.endQuery();
    }

    /**
     * Gives result a fresh scope on this thread; unlike registerObjectClone, it never reuses an
     * existing one.
     */
    public void registerQueryResult(Class origin, Object value, Object result) {
        if (!control.getState()) {
            return;
        }

        ThreadContext context = currentContext();
        ProbeScope scope = helper.openScope(context);
        context.scopes.put(result, scope);
    }

    /**
     * On return from IndirectMap.put, result and, unless it is a String or Number, source are
     * mapped to one new scope, so plain values such as strings and numbers get no entry.
     */
    @Handler("put")
    public void registerIndirectValue(Class origin, Object value, Object source, Object result) {
        if (!control.getState()) {
            return;
        }

        ThreadContext context = currentContext();
        ProbeScope scope = helper.openScope(context);
        context.scopes.put(result, scope);
        if (!(source instanceof String || source instanceof Number)) {
            context.scopes.put(source, scope);
        }
    }

    /**
     * JPQL text is preferred. Kind 1 means only SQL text was found, and kind 2 means neither, in
     * which case the label is null and trackSqlCall fills it from the SQL call. The key is bound,
     * so its SQL becomes a timed record finished by finishSqlCall. This handler is reached only
     * when readSupported is false.
     */
    @Handler(value = "executeUpdate", at = Handler.ENTRY)
    public void recordCallSite(Class origin, Object query) {
        if (!control.getState()) {
            return;
        }

        ThreadContext context = currentContext();
        ProbeContext ctx = context.context();
        CallState state = ctx.state;

        // Resolves getDatabaseQueryInternal on origin and the two DatabaseQuery getters, each only
        // while still unresolved.
        ctx.resolveStatements(origin);
        Object internal = ctx.invoke(ctx.queryInternalMethod, query);
        int kind = 0;
        String data = (String) ctx.invoke(ctx.jpqlMethod, internal);
        if (data == null) {
            data = (String) ctx.invoke(ctx.sqlMethod, internal);
            if (data != null) {
                kind = 1;
            } else {
                kind = 2;
            }
        }
        state.assign(new CallKey(helper.openScope(context), data), kind, true);
    }

    /**
     * Clears the key when executeUpdate or performDataModificationEvent returns, ending the
     * attribution their entry handlers set.
     */
    @Handler({ "executeUpdate", "performDataModEvent" })
    public void endMappingSession(Class origin) {
        currentContext().context().state.reset();
    }

    /**
     * Chooses text the same way as recordCallSite, but stores it in the slot rather than in a call
     * key, and only when no label is set yet. Kind 2 with null text also marks the slot pending.
     */
    @Handler(value = "executeRead", at = Handler.ENTRY)
    public void prepareCallLabel(Class origin, Object query) {
        if (!control.getState()) {
            return;
        }

        ThreadContext context = currentContext();
        ContextSlot slot = context.slot;
        if (slot.query == null) {
            slot.setPending(false);
            ProbeContext ctx = context.context();
            ctx.resolveStatements(origin);
            Object internal = ctx.invoke(ctx.queryInternalMethod, query);
            int kind = 0;
            String data = (String) ctx.invoke(ctx.jpqlMethod, internal);
            if (data == null) {
                data = (String) ctx.invoke(ctx.sqlMethod, internal);
                if (data != null) {
                    kind = 1;
                } else {
                    kind = 2;
                    slot.setPending(true);
                }
            }
            slot.query = new QueryRecord(control, data, kind, null);
        }
    }

    private static String stripPrefix(String search, String data) {
        String sql = data;
        // Both the prefix and the closing ")" must be present: "SQLCall(INSERT INTO T VALUES (?))"
        // gives "INSERT INTO T VALUES (?)". Otherwise data itself is returned unchanged.
        if (data != null && data.startsWith(search) && data.endsWith(")")) {
            sql = data.substring(search.length(), data.length() - 1);
        }
        return sql;
    }

    /**
     * When discoverAndPersistUnregisteredNewObjects returns, the helper flushes; on error it
     * aborts, the same pairing as preQueryFlush.
     */
    @Handler("discoverAndPersist")
    public void onSessionEnd(Class origin) {
        helper.flush();
    }

    @Handler(value = "discoverAndPersist", at = Handler.ERROR)
    public void onSessionFail(Throwable error, Class origin) {
        helper.abort();
    }

    // The hooks of handlers whose name carries the flag or kind that the hook takes first.
    @Handler(value = "appendCall_0", at = Handler.ENTRY)
    public void appendParameterized(Class origin, Object source, Object call) {
        pushPendingEntry(false, origin, source, call);
    }

    @Handler("appendCall_0")
    public void appendedParameterized(Class origin) {
        updateEntryCount(false, origin);
    }

    @Handler(value = "appendCall_0", at = Handler.ERROR)
    public void appendParameterizedError(Throwable error, Class origin) {
        popPendingEntry(false, error, origin);
    }

    @Handler(value = "appendCall_1", at = Handler.ENTRY)
    public void appendDynamic(Class origin, Object source, Object call) {
        pushPendingEntry(true, origin, source, call);
    }

    @Handler("appendCall_1")
    public void appendedDynamic(Class origin) {
        updateEntryCount(true, origin);
    }

    @Handler(value = "appendCall_1", at = Handler.ERROR)
    public void appendDynamicError(Throwable error, Class origin) {
        popPendingEntry(true, error, origin);
    }

    @Handler(value = "executeBatched_0", at = Handler.ENTRY)
    public void executeParameterized(Class origin, Object source) {
        refreshEntry(false, origin, source);
    }

    @Handler("executeBatched_0")
    public void executedParameterized(Class origin) {
        completeBatch(false, origin);
    }

    @Handler(value = "executeBatched_0", at = Handler.ERROR)
    public void executeParameterizedError(Throwable error, Class origin) {
        completeBatchError(false, error, origin);
    }

    @Handler(value = "executeBatched_1", at = Handler.ENTRY)
    public void executeDynamic(Class origin, Object source) {
        refreshEntry(true, origin, source);
    }

    @Handler("executeBatched_1")
    public void executedDynamic(Class origin) {
        completeBatch(true, origin);
    }

    @Handler(value = "executeBatched_1", at = Handler.ERROR)
    public void executeDynamicError(Throwable error, Class origin) {
        completeBatchError(true, error, origin);
    }

    @Handler(value = "manyToMany_8", at = Handler.ENTRY)
    public void relationRemoved(Class origin, Object source, Object query) {
        // Kind 8 marks removals; it becomes the CallState kind of the mapping key.
        recordMappingChange(8, origin, source, query);
    }

    @Handler("manyToMany_8")
    public void relationRemovedEnd(Class origin) {
        resetMappingState(8, origin);
    }

    @Handler(value = "manyToMany_9", at = Handler.ENTRY)
    public void relationAdded(Class origin, Object source, Object query) {
        // Kind 9 marks inserts and order changes; it becomes the CallState kind of the mapping
        // key.
        recordMappingChange(9, origin, source, query);
    }

    @Handler("manyToMany_9")
    public void relationAddedEnd(Class origin) {
        resetMappingState(9, origin);
    }

    @Handler(value = "executeRead", at = Handler.ERROR)
    public void onReadError(Throwable error, Class origin) {
        helper.endQuery();
    }


    /**
     * Compares the batch size now with the size stored when the top entry was pushed. If it grew,
     * for example from 2 to 3, the helper marks the entry's call batched. When pop is set, the
     * entry is removed in the finally block even if counting or marking throws, so the stack
     * stays balanced with pushPendingEntry.
     */
    private void updatePending(ThreadContext context, Class origin, boolean dynamic, boolean pop) {
        ProbeContext ctx = context.context();
        ArrayStack<PendingEntry> pending = ctx.pending;
        if (!pending.isEmpty()) {
            PendingEntry entry = pending.peek();
            try {
                int count = countResults(ctx, entry.mechanism, dynamic, origin);
                // Sizes are -1 when unreadable: a stored -1 followed by a readable size such as 0
                // counts as growth, while a later read of -1 never does.
                if (entry.count < count) {
                    helper.markBatched(context, entry.mechanism, entry.call);
                }
            } finally {
                if (pop) {
                    pending.pop();
                }
            }
        }
    }

    /**
     * Returns the current size of the batch mechanism's list, or -1 when the list is null or
     * cannot be read. dynamic picks the sqlStrings field, otherwise the parameters field.
     * Errors are logged and swallowed so a probe failure never reaches the host call.
     */
    private int countResults(ProbeContext ctx, Object source, boolean dynamic, Class origin) {
        int count;
        try {
            ArrayList<?> list;
            if (dynamic) {
                list = ctx.readSqlStrings(origin, source);
            } else {
                list = ctx.readParameters(origin, source);
            }
            count = list != null ? list.size() : -1;
        } catch (Throwable error) {
            ProbeControl.logError(error);
            count = -1;
        }
        return count;
    }

    /**
     * Picks the kind by class-name suffix: InsertObjectQuery gives 6, DeleteObjectQuery gives 5,
     * and any other class gives 7, so -1 is never returned. Only the name is matched, so a
     * subclass with a different name falls under 7.
     */
    private int queryKind(Class<?> type) {
        int kind = -1;
        String name = type.getName();
        if (name.endsWith("InsertObjectQuery")) {
            kind = 6;
        } else if (name.endsWith("DeleteObjectQuery")) {
            kind = 5;
        } else {
            kind = 7;
        }
        return kind;
    }

    // A write query waiting on the stack, with the size its batch had when it was pushed.
    private static class PendingEntry {
        private Object call;
        private Object mechanism;
        /**
         * Not final, because updatePendingResult overwrites it after a batch executes.
         */
        int count;

        private PendingEntry(Object call, Object mechanism, int count) {
            this.call = call;
            this.mechanism = mechanism;
            this.count = count;
        }
    }

    /**
     * The call key that SQL on this thread is currently attributed to. bound is true for keys from
     * JPQL/SQL call sites and false for mapping and removal keys. missingLabel records that the
     * label was null when assigned.
     */
    private static class CallState {
        CallKey callKey;
        int kind;
        private boolean bound;
        private boolean missingLabel;

        public void assign(CallKey callKey, int kind, boolean bound) {
            this.callKey = callKey;
            this.kind = kind;
            this.bound = bound;
            // missingLabel is set only here. Because trackSqlCall fills callKey.label without
            // clearing this flag, each later call under the same bound key sets the label again
            // from its own SQL.
            missingLabel = callKey.label == null;
        }

        /**
         * Only the key is cleared. kind and the flags keep their old values but are read only
         * while a key is set.
         */
        public void reset() {
            this.callKey = null;
        }
    }

    /**
     * Held by the ThreadContext, it carries the call state, the pending batch stack, the call
     * currently executing, and reflection handles that start as NOT_RESOLVED sentinels and are
     * resolved when first needed.
     */
    public static class ProbeContext extends Handles {
        CallState state = new CallState();
        ArrayStack<PendingEntry> pending = new ArrayStack<PendingEntry>();
        Object current;

        Class<?> queryClass = NOT_RESOLVED_CLASS;
        Method getObjectMethod = NOT_RESOLVED_METHOD;
        Method attributeMethod = NOT_RESOLVED_METHOD;
        Field parametersField = NOT_RESOLVED_FIELD;
        Field sqlStringsField = NOT_RESOLVED_FIELD;
        Method queryInternalMethod = NOT_RESOLVED_METHOD;
        Method jpqlMethod = NOT_RESOLVED_METHOD;
        Method sqlMethod = NOT_RESOLVED_METHOD;

        private void resolveQuery(Object query) {
            // ObjectLevelModifyQuery is resolved from the query object, and getObject from the
            // resolved class.
            queryClass = resolveClass(queryClass, query, "org.eclipse.persistence.queries.ObjectLevelModifyQuery");
            getObjectMethod = resolveMethod(getObjectMethod, queryClass, "getObject");
        }

        private void resolveStatements(Class origin) {
            queryInternalMethod = resolveMethod(queryInternalMethod, origin, "getDatabaseQueryInternal");
            // cache keeps the DatabaseQuery lookup, so the type is looked up at most once even
            // when both getters are still unresolved.
            TypeRef cache = null;
            if (jpqlMethod == NOT_RESOLVED_METHOD) {
                cache = Lookup.findType(origin, "org.eclipse.persistence.queries.DatabaseQuery");
                jpqlMethod = Lookup.findMethod(cache, "getJPQLString", new Class<?>[0]).method;
            }
            if (sqlMethod == NOT_RESOLVED_METHOD) {
                if (cache == null) {
                    cache = Lookup.findType(origin, "org.eclipse.persistence.queries.DatabaseQuery");
                }
                sqlMethod = Lookup.findMethod(cache, "getSQLString", new Class<?>[0]).method;
            }
        }

        @SuppressWarnings({ "unchecked", "rawtypes" })
        public ArrayList readSqlStrings(Class origin, Object mechanism) {
            // The field is resolved against origin, the hooked mechanism class, and read from the
            // given instance. The cast throws if the field holds another type, and countResults
            // catches that.
            sqlStringsField = resolveField(sqlStringsField, origin, "sqlStrings");
            return (ArrayList) readField(sqlStringsField, mechanism);
        }

        @SuppressWarnings({ "unchecked", "rawtypes" })
        public ArrayList readParameters(Class origin, Object mechanism) {
            parametersField = resolveField(parametersField, origin, "parameters");
            return (ArrayList) readField(parametersField, mechanism);
        }
    }
}
