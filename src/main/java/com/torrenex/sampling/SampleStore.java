/*
 * Persists sampled call trees with their caller payloads and transaction detail as gzip-compressed
 * blobs in one table, and reads them back for cursors, averages, name lists and hourly histograms.
 * Writing runs SampleWriter over a record's tree in pre-order and then appends payload sections;
 * reading reverses this through readNode and readPayloads, so both sides must keep the same field
 * order. Every query goes through buildQuery, which binds the time range first and then the
 * optional type, name, policy and VM filters in the order the SQL was built. Class and method
 * names are stored as integer ids through the shared NameRegistry, which is only set once
 * postConstruct has run, so each other method depends on that call happening first.
 */
package com.torrenex.sampling;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.common.core.lifecycle.Initializable;
import com.torrenex.server.api.SampleProvider;
import com.torrenex.snapshot.storage.names.NameRegistry;
import com.torrenex.server.sampling.storage.PayloadCodec;
import com.torrenex.snapshot.util.ByteBuffer;
import com.torrenex.snapshot.util.DbSchedule;
import com.torrenex.snapshot.cache.VmRegistry;
import com.torrenex.agent.common.DbConstants;
import com.torrenex.agent.common.SamplingVersions;
import com.torrenex.agent.common.TransactionDetailCodec;
import com.torrenex.agent.data.SampleRecord;
import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.payload.CallerEntry;
import com.torrenex.agent.payload.PayloadEntry;
import com.torrenex.agent.sampling.CallTreeNode;
import com.torrenex.agent.tree.TransactionTreeVisitor;
import com.torrenex.core.AbstractDbTask;
import com.torrenex.core.config.ConfigProvider;
import com.torrenex.core.sql.CursorDirection;
import com.torrenex.database.util.HistogramInterval;
import com.torrenex.core.jdbc.JdbcDriverLoader;
import com.torrenex.data.sampling.SampleCursor;
import com.torrenex.data.sampling.SampleCursorImpl;
import com.torrenex.data.sampling.SampleData;
import com.torrenex.data.sampling.SampleHistogramData;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.vmdata.VM;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Stores sample data.
 */
@Singleton
public class SampleStore extends AbstractDbTask implements Initializable, SampleProvider {
    public static final String TABLE_NAME = "sampling_data";

    /**
     * Supplies the default VM when a caller passes none, and the member lists used to expand group
     * filters.
     */
    @Inject
    VmRegistry vmRegistry;

    /**
     * Read on each purge and histogram call, so a changed sample retention in days applies without
     * a restart.
     */
    @Inject
    ConfigProvider configProvider;

    /**
     * Maps class, method and transaction names to integer ids in both directions; assigned inside
     * postConstruct, so it is null until that runs.
     */
    NameRegistry stringIds;

    /**
     * Creates the table and its two indexes, then registers the purger, which deletes rows by
     * startTime once they are older than the configured sample days.
     */
    @Override
    public void postConstruct() {
        execute(new ConnectionCallback("error creating sampling tables") {
            @Override
            public void execute(Connection connection) throws Exception {
                stringIds = new NameRegistry(connection, "sampling");
                Statement statement = connection.createStatement();
                JdbcDriverLoader loader = JdbcDriverLoader.getInstance();
                loader.createTable(statement, TABLE_NAME + " (id BIGINT AUTO_INCREMENT PRIMARY KEY, transactionType TINYINT, nameId INT, vmId BIGINT NOT NULL, groupId BIGINT NOT NULL, policyType TINYINT, startTime BIGINT NOT NULL, version INT, content LONGBLOB)");
                // Matches the filter order of buildQuery, which always has a startTime range and
                // adds transactionType and nameId when a cursor names a transaction; the second
                // index covers purging and queries without a name.
                loader.createIndex(statement, TABLE_NAME + "_query", TABLE_NAME, "transactionType", "nameId", "startTime");
                loader.createIndex(statement, TABLE_NAME + "_time", TABLE_NAME, "startTime");
                statement.close();

                // register purger
                DbSchedule.register(TABLE_NAME, "startTime", new DbSchedule.DaysProvider() {
                    @Override
                    public int getDays() {
                        return configProvider.getConfig(false).getSampleDays();
                    }
                });
            }
        });
    }

    /**
     * The group id is written to its own column so that group-level cursors can filter on groupId
     * instead of listing every member VM.
     */
    public void storeSample(final VM vm, final VM group, final SampleRecord record) {
        execute(new ConnectionCallback("error storing sample for " + vm.getVerbose()) {
            @Override
            public void execute(Connection connection) throws Exception {
                writeSample(connection, vm.getId(), group.getId(), record);
            }
        });
    }

    /**
     * Loads only the single row the cursor points at: start and end are both the position's time
     * and the id pins the row, with payloads and transaction detail collected into the result. The
     * tree is rolled up even when no data is available, so callers always get a tree back.
     */
    @Override
    public SampleData getSampleData(SampleCursor cursor) {
        final SampleCursorImpl impl = (SampleCursorImpl) cursor;
        final SampleData data = new SampleData();
        if (impl.isDataAvailable()) {
            execute(new ConnectionCallback("error getting sample data") {
                @Override
                public void execute(Connection connection) throws Exception {
                    loadSamples(data.getTree(), connection, impl, impl.getPosition().getTime(), impl.getPosition().getTime(), impl.getPosition().getId(), data);
                }
            });
        }
        data.getTree().visit(new TimeRollup());
        return data;
    }

    /**
     * CURRENT copies the position unchanged. NEXT and PREVIOUS step one row from the current
     * position when there is one. With no data, NEXT looks for the oldest sample from time 0, and
     * PREVIOUS leaves the copied position as it is.
     */
    @Override
    public SampleCursor nextCursor(SampleCursor cursor, final CursorDirection direction) {
        final SampleCursorImpl cursorImpl = (SampleCursorImpl) cursor;
        final SampleCursorImpl next = new SampleCursorImpl(cursorImpl);
        if (direction == CursorDirection.CURRENT) {
            next.setPosition(cursorImpl.getPosition());
        } else {
            if (cursorImpl.isDataAvailable()) {
                execute(new ConnectionCallback("error getting next sample cursor") {
                    @Override
                    public void execute(Connection connection) throws Exception {
                        next.setPosition(findPosition(connection, cursorImpl, cursorImpl.getPosition().getTime(), cursorImpl.getPosition().getId(), direction == CursorDirection.NEXT));
                    }
                });
            } else {
                if (direction == CursorDirection.NEXT) {
                    execute(new ConnectionCallback("error getting oldest cursor") {
                        @Override
                        public void execute(Connection connection) throws Exception {
                            SampleCursorImpl.Position position = findPosition(connection, cursorImpl, 0, null, true);
                            // An id of -1 is the default findPosition returns when no row matched,
                            // so the new cursor keeps its unset position.
                            if (position != null && position.getId() != -1) {
                                next.setPosition(position);
                            }
                        }
                    });
                }
            }
        }
        return next.checkUnavailable();
    }

    /**
     * A null VM falls back to the registry's default VM before the cursor is built, so
     * buildVmSelection never receives null here.
     */
    @Override
    public SampleCursor getSampleCursor(TransactionInfo info, PolicyEventType policyEventType, VM vm, final long start, final TransactionTreeInterval interval) {
        if (vm == null) {
            vm = vmRegistry.getDefaultVm();
        }
        final SampleCursorImpl cursor = new SampleCursorImpl(info.getName(), info.getType(), policyEventType, vm);
        execute(new ConnectionCallback("error getting sample cursor") {
            @Override
            public void execute(Connection connection) throws Exception {
                cursor.setPosition(findClosestPosition(connection, cursor, start, interval));
            }
        });
        return cursor.checkUnavailable();
    }

    /**
     * Holds the ids for the IN clause and whether they are matched against the groupId column
     * rather than vmId.
     */
    private static class VmSelection {
        Set<Long> vmIds;
        boolean groupFilter;

        private VmSelection(Set<Long> vmIds, boolean groupFilter) {
            this.vmIds = vmIds;
            this.groupFilter = groupFilter;
        }
    }

    /**
     * Returns null for a group node with an empty hierarchy path, which removes the VM filter
     * entirely. Any other group node matches its members' ids against groupId, and a single VM
     * matches its own id against vmId.
     */
    private VmSelection buildVmSelection(VM vm) {
        if (vm.isGroupNode()) {
            if (vm.getHierarchyPath().equals("")) {
                // top-level group: no VM filter
                return null;
            } else {
                Set<Long> vmIds = new HashSet<Long>();
                for (VM child : vmRegistry.getGroupMembers(vm)) {
                    vmIds.add(child.getId());
                }
                return new VmSelection(vmIds, true);
            }
        } else {
            return new VmSelection(Collections.singleton(vm.getId()), false);
        }
    }

    /**
     * With an interval, the nearest sample at or before start wins if it lies within the
     * interval's time extent. Otherwise the nearer of the samples before and after is picked, and
     * ties go to the later one. For example, with start 1000, before at 900 and after at 1100,
     * both gaps are 100, so after is returned.
     */
    private SampleCursorImpl.Position findClosestPosition(Connection connection, SampleCursorImpl impl, long start, TransactionTreeInterval interval) throws SQLException {
        SampleCursorImpl.Position before = findPosition(connection, impl, start, null, false);
        if (interval != null && before.getTime() >= start - interval.getTimeExtent()) {
            return before;
        } else {
            SampleCursorImpl.Position after = findPosition(connection, impl, start, null, true);
            if (start - before.getTime() < after.getTime() - start) {
                return before;
            } else {
                return after;
            }
        }
    }

    /**
     * Searching after uses the window from time to now in ascending order, and searching before
     * uses the window from 0 to time in descending order. The first row that qualifies becomes the
     * position. When id is given, rows at exactly time are skipped up to and including that id, so
     * rows sharing a timestamp are stepped through by id. For example, with ids 5, 7 and 9 all at
     * time 100 and id 7, rows 5 and 7 are skipped and 9 is returned.
     */
    private SampleCursorImpl.Position findPosition(Connection connection, SampleCursorImpl impl, long time, Long id, boolean after) throws SQLException {
        // The default of id -1 with time Long.MAX_VALUE or 0 puts a missing neighbour as far from
        // start as possible, so findClosestPosition prefers whichever side exists.
        SampleCursorImpl.Position position = new SampleCursorImpl.Position(-1, after ? Long.MAX_VALUE : 0);
        String direction = after ? "ASC" : "DESC";
        PreparedStatement statement = buildQuery(connection, impl.getTransactionName(), impl.getTransactionType(), impl.getPolicyEventType(), after ? time : 0, after ? System.currentTimeMillis() : time, buildVmSelection(impl.getVm()), "id, startTime, vmId", " ORDER BY startTime " + direction + ", id " + direction);
        ResultSet resultSet = statement.executeQuery();
        boolean find = id == null;
        while (resultSet.next()) {
            long currentId = resultSet.getLong(1);
            long currentTime = resultSet.getLong(2);
            // Once the given id has been passed, find stays true, so later rows at the same time
            // are no longer skipped.
            if (currentTime == time && !find) {
                find = currentId == id;
                continue;
            }
            position.setTime(currentTime);
            position.setId(currentId);
            break;
        }
        resultSet.close();
        statement.close();
        return position;
    }

    /**
     * Merges the tree of each matching row into root and returns how many rows were decoded.
     * Payloads and transaction detail are read only when data is non-null, because they follow the
     * tree in the stream. A row that fails to decode is logged, left uncounted and skipped, and
     * loading continues with the next row.
     */
    private int loadSamples(CallTreeNode root, Connection connection, SampleCursorImpl impl, long start, long end, Long id, SampleData data) throws SQLException {
        PreparedStatement statement = buildQuery(connection, impl.getTransactionName(), impl.getTransactionType(), impl.getPolicyEventType(), start, end, buildVmSelection(impl.getVm()), "content, version, vmId", id != null ? " AND id=?" : "");
        if (id != null) {
            // The id placeholder comes from the postfix, so it is always the last parameter, after
            // the ones buildQuery bound.
            statement.setLong(statement.getParameterMetaData().getParameterCount(), id);
        }
        CallTreeNode scratch = new CallTreeNode();
        int results = 0;
        PreparedStatement idResolver = stringIds.prepareLookup(connection);
        ResultSet resultSet = statement.executeQuery();
        while (resultSet.next()) {
            Blob blob = resultSet.getBlob(1);
            try (DataInputStream in = new DataInputStream(new GZIPInputStream(blob.getBinaryStream()))) {
                int version = resultSet.getInt(2);
                readNode(root, scratch, in, version, idResolver, true);
                if (data != null) {
                    // payloads
                    readPayloads(data.getPayloads(), idResolver, in, version, null);
                    int prefixedCallers = in.readInt();
                    for (int i = 0; i < prefixedCallers; ++i) {
                        String prefix = in.readUTF();
                        // payloads
                        readPayloads(data.getPayloads(), idResolver, in, version, prefix);
                    }
                    // transaction detail
                    if (SamplingVersions.V4.appliesTo(version)) {
                        data.setTransactionDetail(TransactionDetailCodec.read(in));
                    }
                }
                ++results;
            } catch (Exception e) {
                VmRegistry.LOG.error("could not load sample data ", e);
            }
            blob.free();
        }
        resultSet.close();
        idResolver.close();
        statement.close();
        return results;
    }

    /**
     * Reads a count followed by that many entries and tags each with the prefix, which is null for
     * direct callers.
     */
    private void readPayloads(Collection<PayloadEntry> payloads, PreparedStatement idResolver, DataInputStream in, int version, String prefix) throws IOException, SQLException {
        int callers = in.readInt();
        for (int i = 0; i < callers; ++i) {
            PayloadEntry entry = (PayloadEntry) PayloadCodec.read(in, version, idResolver, stringIds, true);
            entry.setPrefix(prefix);
            payloads.add(entry);
        }
    }

    /**
     * Placeholders are bound in the same order the clauses are appended: the time range, then type
     * and name, then policy, then one per VM id. A null transaction name leaves out both the type
     * and name filters, even if a type is given.
     */
    private PreparedStatement buildQuery(Connection connection, String transactionName, TransactionType transactionType, PolicyEventType policyEventType, long start, long end, VmSelection vmSelection, String selects, String postfix) throws SQLException {
        String statement = "SELECT " + selects + " FROM " + TABLE_NAME + " WHERE startTime>=? AND startTime<=?";
        if (transactionName != null) {
            statement += " AND transactionType=? AND nameId=?";
        }
        if (policyEventType != null) {
            statement += " AND policyType=?";
        }
        if (vmSelection != null) {
            if (vmSelection.groupFilter) {
                statement += " AND groupId IN (";
            } else {
                statement += " AND vmId IN (";
            }
            statement += JdbcDriverLoader.placeholders(vmSelection.vmIds.size());
            statement += ")";
        }

        PreparedStatement preparedStatement = connection.prepareStatement(statement + postfix);
        int i = 1;
        preparedStatement.setLong(i++, start);
        preparedStatement.setLong(i++, end);
        if (transactionName != null) {
            preparedStatement.setShort(i++, transactionType.getId());
            // The name is resolved to its stored id here, so a query for a name lookup that fails
            // returns no matching rows rather than an error.
            NameRegistry.IdResolverSession session = stringIds.openSession(connection);
            preparedStatement.setLong(i++, stringIds.getId(transactionName, session));
            session.release();
        }
        if (policyEventType != null) {
            preparedStatement.setByte(i++, policyEventType.getSamplingIdentifier());
        }
        if (vmSelection != null) {
            for (Long vmId : vmSelection.vmIds) {
                preparedStatement.setLong(i++, vmId);
            }
        }
        return preparedStatement;
    }

    /**
     * Auto-commit is switched off so that new name ids registered while the tree is written and
     * the sample row itself commit together. The caller's auto-commit setting is restored in
     * finally, even when the insert fails.
     */
    private void writeSample(Connection connection, long vmId, long groupId, SampleRecord sample) throws SQLException {
        boolean autoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try {
            NameRegistry.IdResolverSession session = stringIds.openSession(connection);
            SampleWriter writer = new SampleWriter(session);
            // The tree has to be written before the payloads, because readNode consumes the tree
            // first.
            sample.getTree().visit(writer);
            writer.writeSampleData(sample);
            // The version column records DbConstants.CURRENT_VERSION, which loadSamples later uses
            // to decide which blocks the blob contains.
            PreparedStatement statement = connection.prepareStatement("INSERT INTO " + TABLE_NAME + "(transactionType, nameId, vmId, groupId, policyType, startTime, content, version) VALUES (?,?,?,?,?,?,?," + DbConstants.CURRENT_VERSION + ")");
            statement.setShort(1, (short) sample.getTypeId());
            statement.setInt(2, stringIds.getId(sample.getName(), session));
            statement.setLong(3, vmId);
            statement.setLong(4, groupId);
            statement.setByte(5, sample.getPolicyEventType().getSamplingIdentifier());
            statement.setLong(6, sample.getStartTime());
            // Only size() bytes of the array are sent, since the whole buffer is not assumed to be
            // filled. Both calls close the gzip stream first, so its trailer is already in the
            // buffer.
            statement.setBinaryStream(7, new ByteArrayInputStream(writer.toBytes(), 0, writer.size()), writer.size());
            statement.execute();
            statement.close();
            session.release();
            connection.commit();
        } finally {
            connection.setAutoCommit(autoCommit);
        }
    }

    /**
     * Only group nodes in the list are used, each deleting every row stored with that group id;
     * deleteVmSamples handles the other entries by vmId.
     */
    public void deleteGroupSamples(Connection connection, List<VM> vms) throws SQLException {
        PreparedStatement statement = connection.prepareStatement("DELETE FROM " + TABLE_NAME + " WHERE groupId = ?");
        for (VM vm : vms) {
            if (vm.isGroupNode()) {
                statement.setLong(1, vm.getId());
                statement.execute();
            }
        }
        statement.close();
    }

    public void deleteVmSamples(Connection connection, List<VM> vms) throws SQLException {
        PreparedStatement statement =  connection.prepareStatement("DELETE FROM " + TABLE_NAME + " WHERE vmId = ?");
        for (VM vm : vms) {
            if (!vm.isGroupNode()) {
                statement.setLong(1, vm.getId());
                statement.execute();
            }
        }
        statement.close();
    }

    /**
     * Lists each distinct transaction type and name pair sampled from start until now. Names that
     * cannot be resolved or that equal "<unknown>" are dropped, and so are type ids that
     * TransactionType does not recognise.
     */
    @Override
    public Set<TransactionInfo> getSampleNames(VM vm, final long start, final PolicyEventType eventType) {
        if (vm == null) {
            vm = vmRegistry.getDefaultVm();
        }
        final VmSelection selection = buildVmSelection(vm);
        final Set<TransactionInfo> names = new HashSet<TransactionInfo>();
        execute(new ConnectionCallback("error getting sample names") {
            @Override
            public void execute(Connection connection) throws Exception {
                PreparedStatement idResolver = stringIds.prepareLookup(connection);
                PreparedStatement query = buildQuery(connection, null, null, eventType, start, System.currentTimeMillis(), selection, "transactionType, nameId", " GROUP BY transactionType, nameId");
                ResultSet resultSet = query.executeQuery();
                while (resultSet.next()) {
                    String transactionName = stringIds.getName(resultSet.getInt(2), idResolver);
                    if (transactionName != null && !transactionName.equals("<unknown>")) {
                        TransactionType transactionType = TransactionType.fromId(resultSet.getInt(1));
                        if (transactionType != null) {
                            names.add(new TransactionInfo(transactionName, transactionType));
                        }
                    }
                }
                resultSet.close();
                query.close();
                idResolver.close();
            }
        });
        return names;
    }

    /**
     * Merges every sample in the range into one tree and divides each node's own time by the
     * sample count before rolling up. For example, three samples with 30, 60 and 90 ms on a node
     * sum to 180, which gives 60.
     */
    @Override
    public CallTreeNode getAverageSamples(SampleCursor cursor, long start, long end) {
        final SampleCursorImpl impl = (SampleCursorImpl) cursor;
        final CallTreeNode root = new CallTreeNode();
        int count = 0;
        if (impl.isDataAvailable()) {
            count = executeWithResult(new ResultCallback<Integer>("error getting average sample data", 0) {
                @Override
                public Integer execute(Connection connection) throws Exception {
                    return loadSamples(root, connection, impl, start, end, null, null);
                }
            }).intValue();
        }
        // The divisor is applied before TimeRollup so that the rolled-up parent totals are
        // averages too.
        if (count > 0) {
            final int divisor = count;
            root.visit(new TransactionTreeVisitor.TreeVisitorCallbacks() {
                public boolean enter(CallTreeNode node) throws Exception {
                    node.setTime(node.getTime() / divisor);
                    return true;
                }

                public void leave(CallTreeNode node) throws Exception {
                }

                @Override
                public void postVisit(TransactionTreeVisitor node) throws Exception {
                    leave((CallTreeNode) node);
                }

                @Override
                public boolean preVisit(TransactionTreeVisitor node) throws Exception {
                    return enter((CallTreeNode) node);
                }
            });
        }
        root.visit(new TimeRollup());
        return root;
    }

    /**
     * Counts samples per hour over the retention window, covering the configured number of days
     * back from now with the start truncated to the hour. Only hours that have samples get an
     * entry.
     */
    @Override
    public SampleHistogramData getSampleHistogram(final SampleCursor cursor) {
        final SampleCursorImpl impl = (SampleCursorImpl) cursor;
        final HistogramInterval.Unit unit = HistogramInterval.Unit.HOUR;
        final SampleHistogramData histogram = new SampleHistogramData(unit);
        execute(new ConnectionCallback("error getting sampling histogram data") {
            @Override
            public void execute(Connection connection) throws Exception {
                // Built with a range of 0 to 0 as a template; parameters 1 and 2 are rebound for
                // each hour, and the other filters keep the values bound here.
                PreparedStatement statement = buildQuery(connection, impl.getTransactionName(), impl.getTransactionType(), impl.getPolicyEventType(), 0, 0, buildVmSelection(impl.getVm()), "COUNT(*)", "");
                // The extra millisecond makes the last bucket, which ends at end minus 1, include
                // the current millisecond.
                long end = System.currentTimeMillis() + 1;
                // The long cast keeps the day count from overflowing: at 25 days, 25 × 86,400,000
                // = 2,160,000,000, which is past the int maximum.
                long start = new HistogramInterval(end - (long) configProvider.getConfig(false).getSampleDays() * 24 * 60 * 60 * 1000).truncate(unit);
                while (start < end) {
                    // Each bucket is inclusive on both ends, so it stops one millisecond before
                    // the next bucket starts, and the last one is cut short at end.
                    long intervalEnd = Math.min(end, start + unit.getMillis()) - 1;
                    statement.setLong(1, start);
                    statement.setLong(2, intervalEnd);
                    ResultSet rs = statement.executeQuery();
                    if (rs.next()) {
                        int samples = rs.getInt(1);
                        if (samples > 0) {
                            histogram.getEntries().add(new SampleHistogramData.Entry(start, intervalEnd, samples));
                        }
                    }
                    rs.close();
                    start += unit.getMillis();
                }
                statement.close();
            }
        });
        return histogram;
    }

    /**
     * Reads one node in pre-order: class id, method id, call line, time, child count, then that
     * many children recursively. The root's values are merged into parentNode itself rather than
     * into a child.
     */
    private CallTreeNode readNode(CallTreeNode parentNode, CallTreeNode scratch, DataInputStream in, int version, PreparedStatement stmt, boolean root) throws IOException, SQLException {
        String className = stringIds.getName(in.readInt(), stmt);
        String method = stringIds.getName(in.readInt(), stmt);
        int line = in.readInt();
        long time = in.readLong();
        CallTreeNode node = null;
        if (root) {
            node = parentNode;
        } else {
            // Children with the same class, method and call line merge into one node across
            // samples, and their times are summed.
            node = (CallTreeNode) parentNode.getOrCreateChild(scratch.newNode(className, method, line));
        }

        if (node != null) {
            node.addTime(time);
        }
        int childCount = in.readInt();
        for (int i = 0; i < childCount; ++i) {
            readNode(node, scratch, in, version, stmt, false);
        }
        return node;
    }

    /**
     * Runs in post-order so children are finished first, then adds each node's time to its parent,
     * leaving every parent with its own time plus the time of all its descendants. Nodes with
     * class name ".remote_vm" keep their time but do not pass it up.
     */
    private static class TimeRollup implements TransactionTreeVisitor.TreeVisitorCallbacks {
        public boolean enter(CallTreeNode node) throws Exception {
            return true;
        }

        public void leave(CallTreeNode node) throws Exception {
            if (node.getParent() != null && !".remote_vm".equals(node.getClassName())) {
                ((CallTreeNode) node.getParent()).addTime(node.getTime());
            }
        }

        @Override
        public void postVisit(TransactionTreeVisitor node) throws Exception {
            leave((CallTreeNode) node);
        }

        @Override
        public boolean preVisit(TransactionTreeVisitor node) throws Exception {
            return enter((CallTreeNode) node);
        }
    }

    /**
     * Serialises a tree in the order readNode expects, writing each node's fields and child count
     * in the pre-order callback. The child count is written up front, so no end marker is needed
     * and finishNode does nothing.
     */
    private class SampleWriter implements TransactionTreeVisitor.TreeVisitorCallbacks {
        private ByteBuffer buffer = new ByteBuffer();
        protected DataOutputStream out;
        private NameRegistry.IdResolverSession session;

        protected SampleWriter(NameRegistry.IdResolverSession session) {
            this.session = session;
            try {
                // All output is gzip-compressed into the in-memory buffer, which is later sent as
                // the blob.
                out = new DataOutputStream(new GZIPOutputStream(buffer));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public boolean preVisit(TransactionTreeVisitor node) throws Exception {
            return writeNode((CallTreeNode) node);
        }

        @Override
        public void postVisit(TransactionTreeVisitor node) throws Exception {
            finishNode((CallTreeNode) node);
        }

        public boolean writeNode(CallTreeNode node) throws Exception {
            out.writeInt(stringIds.getId(node.getClassName(), session));
            out.writeInt(stringIds.getId(node.getMethodName(), session));
            out.writeInt(node.getLine());
            out.writeLong(node.getTime());
            out.writeInt(node.getChildCount());
            out.flush();
            return true;
        }

        public void finishNode(CallTreeNode node) throws Exception {
        }

        public byte[] toBytes() {
            closeStream();
            return buffer.getBuffer();
        }

        /**
         * Closing writes the gzip trailer. Setting out to null makes repeated calls from toBytes
         * and size harmless, but nothing can be written afterwards.
         */
        private void closeStream() {
            try {
                if (out != null) {
                    out.close();
                    out = null;
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        public int size() {
            closeStream();
            return buffer.size();
        }

        /**
         * Has to be called after the tree visit and before toBytes or size, because those close
         * the stream. The layout is the direct callers, then the prefix count with each prefix and
         * its callers, then the transaction detail.
         */
        public void writeSampleData(SampleRecord sample) throws SQLException {
            try {
                // direct callers
                writeCallers(sample.getCallers(null));

                // prefixed callers
                Set<String> prefixes = sample.getPrefixes();
                out.writeInt(prefixes.size());
                for (String prefix : prefixes) {
                    out.writeUTF(prefix);
                    writeCallers(sample.getCallers(prefix));
                }

                // transaction detail
                TransactionDetailCodec.write(out, sample.getTransactionDetail());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        private void writeCallers(Set<CallerEntry> parents) throws IOException, SQLException {
            out.writeInt(parents.size());
            for (CallerEntry entry : parents) {
                PayloadCodec.write(out, entry, session, stringIds);
            }
        }
    }
}
