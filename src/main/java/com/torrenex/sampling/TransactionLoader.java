package com.torrenex.sampling;

import com.common.core.lifecycle.Initializable;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.core.data.times.collect.ArrayLongSink;
import com.torrenex.agent.core.data.times.collect.LongSink;
import com.torrenex.agent.core.probes.callsites.CallSiteInfo;
import com.torrenex.agent.data.CollectedTransactions;
import com.torrenex.agent.util.collections.primitive.LongConstants;
import com.torrenex.common.cursor.TransactionCursorImpl;
import com.torrenex.core.AbstractDbTask;
import com.torrenex.core.jdbc.JdbcDriverLoader;
import com.torrenex.data.transactions.EndUserData;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionDataInterval;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.processing.store.TransactionStore;
import com.torrenex.server.sampling.storage.PayloadCodec;
import com.torrenex.server.transactions.tree.LoadedTreeData;
import com.torrenex.snapshot.cache.VmRegistry;
import com.torrenex.snapshot.sampling.store.NodeWriter;
import com.torrenex.snapshot.sampling.store.StatementFactory;
import com.torrenex.snapshot.storage.names.NameRegistry;
import com.torrenex.snapshot.util.DbSchedule;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.zip.GZIPInputStream;

/**
 * Loads and stores transaction data. Each TransactionDataInterval and TransactionDataType has a
 * table (TransactionDataInterval.getTableName) with the columns id, storeId (one per store call),
 * vmId, startTime (the interval's start, ms), duration (of the agent's recording, ms) and content
 * (one tree, see NodeWriter). A store writes each tree into the recording interval's table and
 * copies the row into the coarser tables under the start of their interval. Names go through the
 * name registry "transaction".
 */
@Singleton
public class TransactionLoader extends AbstractDbTask implements Initializable {
	@Inject
	VmRegistry vmRegistry;
	@Inject
	TransactionStore transactionStore;

	/**
	 * Set in postConstruct and null before it.
	 */
	NameRegistry nameRegistry;

	/**
	 * Seeded with the highest stored storeId. copyToCoarserIntervals selects rows by storeId, so a
	 * reused id would copy old rows again.
	 */
	private final AtomicLong lastStoreId = new AtomicLong();
	/**
	 * A concurrent map, so getAgentInfo can run outside the store lock.
	 */
	private final Map<Long, AgentInfo> agents = new ConcurrentHashMap<>();
	/**
	 * The VM that the running store writes for, set by prepareStore; store is synchronized.
	 */
	private VM storeVm;

	@Override
	public void postConstruct() {
		execute(new ConnectionCallback("could not create the transaction tables") {
			@Override
			public void execute(Connection connection) throws Exception {
				// The name registry is opened on this callback's connection.
				nameRegistry = new NameRegistry(connection, "transaction");
				JdbcDriverLoader loader = JdbcDriverLoader.getInstance();
				try (Statement stmt = connection.createStatement()) {
					for (TransactionDataInterval interval : TransactionDataInterval.values()) {
						for (TransactionDataType type : TransactionDataType.values()) {
							String table = interval.getTableName(type);
							// Three intervals times three types give nine tables.
							loader.createTable(stmt, table + " (id BIGINT AUTO_INCREMENT PRIMARY KEY, storeId BIGINT NOT NULL, vmId BIGINT NOT NULL, startTime BIGINT NOT NULL, duration BIGINT NOT NULL, content LONGBLOB)");
							// Serves the startTime ranges and vmId lists of load and queryTime.
							loader.createIndex(stmt, table + "_time", table, "startTime", "vmId");
							// Serves the storeId lookup of copyToCoarserIntervals.
							loader.createIndex(stmt, table + "_store", table, "storeId");
							// Registers the table's startTime column with the interval's retention
							// in days.
							DbSchedule.register(table, "startTime", new DbSchedule.DaysProvider() {
								@Override
								public int getDays() {
									return interval.getDays();
								}
							});
							// Only the recording tables are read for the highest storeId: the
							// coarser rows are copies and hold the same ids.
							if (interval == TransactionDataInterval.getRecordingInterval()) {
								try (ResultSet resultSet = stmt.executeQuery("SELECT MAX(storeId) FROM " + table)) {
									// MAX over an empty table gives one row holding NULL. getLong
									// reads it as 0, so the first id is 1.
									resultSet.next();
									lastStoreId.set(Math.max(lastStoreId.get(), resultSet.getLong(1)));
								}
							}
						}
					}
				}
			}
		});
	}

	/**
	 * What the server keeps about the agent of that VM.
	 */
	public AgentInfo getAgentInfo(VM vm) {
		// Created on the first request for a VM id, then reused.
		return agents.computeIfAbsent(vm.getId(), new Function<Long, AgentInfo>() {
			@Override
			public AgentInfo apply(Long id) {
				return new AgentInfo();
			}
		});
	}

	/**
	 * Stores the transactions that the agent of the VM collected in one recording interval. The
	 * agent link calls this when an agent sends them. Gives false if they could not be stored (the
	 * error is logged).
	 */
	public synchronized boolean store(VM vm, CollectedTransactions collected) {
		// The id is taken before storing, and it is used up even when the store fails.
		StoreContext context = new StoreContext(this, vm, new Range(collected.getStartTime(), collected.getEndTime()), getAgentInfo(vm),
				new StoreTransaction(lastStoreId.incrementAndGet()), collected.getPolicy());
		StoreTransactionsTask task = new StoreTransactionsTask(context, "could not store the transactions of " + vm.getVerbose(), collected);
		// The task stays queued while it runs; finally removes it on success and on failure.
		transactionStore.getQueue().add(task);
		try {
			withConnection(new ConnectionCallback() {
				@Override
				public void execute(Connection connection) throws Exception {
					task.execute(connection);
					// Must follow the task: the copy reads the recording rows the task just wrote
					// with this storeId.
					copyToCoarserIntervals(connection, context.transaction.getId());
				}
			});
			return true;
		} catch (Exception e) {
			LOG.error("could not store the transactions of " + vm.getVerbose(), e);
			return false;
		} finally {
			transactionStore.getQueue().remove(task);
		}
	}

	/**
	 * Sets the VM that the following trees are stored for and gives the transaction tree's root the
	 * interval's totals.
	 */
	void prepareStore(VM vm, Range range, AgentInfo.AgentState agentState, TransactionTree tree, Map<String, String> metadata) {
		// storeTree and storeEndUserTrees read storeVm later in the same store call.
		storeVm = vm;
		// The root becomes the sum of its top-level nodes.
		tree.sumChildren();
	}

	/**
	 * Writes one tree for the prepared VM. merged: the root holds its totals already, else they
	 * become the sums of its top-level nodes. startTime: the row's start, LongConstants.DEFAULT for
	 * the start of the recording interval that holds the range's start. The metadata is not
	 * stored.
	 */
	void storeTree(TransactionTree tree, NodeWriter writer, long storeId, boolean merged, Range range, Map<String, String> metadata, long startTime)
			throws SQLException, IOException {
		// A merged root keeps the totals it already has.
		if (!merged) {
			tree.sumChildren();
		}
		// A range starting at 125_000 gives the row start 120_000.
		long start = startTime == LongConstants.DEFAULT ? TransactionDataInterval.getRecordingInterval().getFloorStartTime(range.getStart()) : startTime;
		// The duration comes from the agent's range, not from the interval: 120_000 to 170_000
		// stores 50_000. prepareStore must have set storeVm before this.
		writer.write(tree, storeId, storeVm.getId(), start, range.getEnd() - range.getStart());
	}

	/**
	 * Writes each end-user tree as one row, under a root so that loaded end users are the top-level
	 * nodes.
	 */
	static void storeEndUserTrees(TransactionLoader loader, Collection<TransactionTree> trees, NameRegistry.IdResolverSession session, PreparedStatement insert,
			long storeId, boolean merged, Range range, Map<String, String> metadata, long startTime) throws SQLException, IOException {
		// One writer for all trees, with the options of storeVm's agent.
		NodeWriter writer = new NodeWriter.Adapter(loader.nameRegistry, session, insert, loader.getAgentInfo(loader.storeVm).getConfig().getSettings().getOptions());
		for (TransactionTree tree : trees) {
			// Each tree goes into its own new root as the only child, so each row holds one end
			// user.
			TransactionTree root = new TransactionTree();
			root.getOrCreateChild(tree).mergeFrom(tree);
			loader.storeTree(root, writer, storeId, merged, range, metadata, startTime);
		}
	}

	private void copyToCoarserIntervals(Connection connection, long storeId) throws SQLException {
		TransactionDataInterval recording = TransactionDataInterval.getRecordingInterval();
		for (TransactionDataType type : TransactionDataType.values()) {
			for (TransactionDataInterval interval : TransactionDataInterval.values()) {
				// Only tables longer than the recording interval, here HOUR and DAY.
				if (interval.getMillis() > recording.getMillis()) {
					// The copy keeps storeId, vmId, duration and content, and floors startTime to
					// the coarser interval: 5_460_000 gives 3_600_000 for HOUR. These five
					// columns, in this order, must match StatementFactory.COLUMNS.
					try (PreparedStatement stmt = connection.prepareStatement("INSERT INTO " + interval.getTableName(type) + " (" + StatementFactory.COLUMNS + ") SELECT storeId, vmId, startTime - MOD(startTime, ?), duration, content FROM "
							+ recording.getTableName(type) + " WHERE storeId=?")) {
						stmt.setLong(1, interval.getMillis());
						stmt.setLong(2, storeId);
						stmt.executeUpdate();
					}
				}
			}
		}
	}

	/**
	 * MIN or MAX of the start times from..to (both included) of the VM, or of the VMs in a group;
	 * null if there are none.
	 */
	public Long queryTime(String aggregate, long from, long to, TransactionDataInterval interval, TransactionDataType type, VM vm) {
		// aggregate goes into the SQL text, so only MIN and MAX are accepted.
		if (!aggregate.equals("MIN") && !aggregate.equals("MAX")) {
			throw new IllegalArgumentException(aggregate);
		}
		List<Long> vmIds = getVmIds(Collections.singleton(vm));
		// With no VM ids the query is not run, which also keeps an empty IN list out of the SQL.
		if (vmIds.isEmpty()) {
			return null;
		}
		return executeWithResult(new ResultCallback<Long>("could not query the transaction times") {
			@Override
			public Long execute(Connection connection) throws Exception {
				// Both ends are inclusive here, unlike in load, which excludes the end.
				try (PreparedStatement stmt = connection.prepareStatement("SELECT " + aggregate + "(startTime) FROM " + interval.getTableName(type) + " WHERE startTime>=? AND startTime<=? AND vmId IN ("
						+ JdbcDriverLoader.placeholders(vmIds.size()) + ")")) {
					stmt.setLong(1, from);
					stmt.setLong(2, to);
					for (int i = 0; i < vmIds.size(); i++) {
						// The VM ids follow from and to, starting at parameter 3.
						stmt.setLong(3 + i, vmIds.get(i));
					}
					try (ResultSet resultSet = stmt.executeQuery()) {
						// An aggregate always gives one row. It holds NULL when nothing matched,
						// hence wasNull.
						resultSet.next();
						long time = resultSet.getLong(1);
						return resultSet.wasNull() ? null : time;
					}
				}
			}
		});
	}

	/**
	 * Hands the stored trees of the cursor's interval and data type of the VMs (a group stands for
	 * its VMs) to the visitor. detailed: whether the trees keep their call sites.
	 */
	public void loadVmTrees(Collection<VM> vms, TransactionCursorImpl cursor, boolean detailed, TreeVisitorBase visitor) {
		List<Long> vmIds = getVmIds(vms);
		// Reads the half-open span from start to start + extent: an HOUR cursor at 3_600_000 reads
		// 3_600_000 up to but not including 7_200_000.
		List<Long> params = new ArrayList<>(Arrays.asList(cursor.getStartTime(), cursor.getStartTime() + cursor.getInterval().getTimeExtent()));
		params.addAll(vmIds);
		// The table comes from getInterval: a latest HOUR view reads MINUTE rows. With no VM ids
		// the condition ends in "IN ()", and load then skips the query.
		load("startTime>=? AND startTime<? AND vmId IN (" + JdbcDriverLoader.placeholders(vmIds.size()) + ")", params,
				TransactionDataInterval.getInterval(cursor.getInterval(), cursor.isLatest()), cursor.getDataType(), detailed, visitor);
	}

	/**
	 * Like loadVmTrees, for all VMs.
	 */
	public void loadAllTrees(TransactionCursorImpl cursor, boolean detailed, TreeVisitorBase visitor) {
		// No VM condition: rows of every VM are read.
		load("startTime>=? AND startTime<?", Arrays.asList(cursor.getStartTime(), cursor.getStartTime() + cursor.getInterval().getTimeExtent()),
				TransactionDataInterval.getInterval(cursor.getInterval(), cursor.isLatest()), cursor.getDataType(), detailed, visitor);
	}

	/**
	 * The stored tree of that row with its start time, or null if there is no such row.
	 */
	public TreeCapture loadStoredTree(TransactionDataInterval interval, TransactionDataType type, long id) {
		TreeCapture capture = new TreeCapture();
		capture.tree = new TransactionTree();
		StoredTreeView view = new StoredTreeView(capture);
		// Loads with call sites.
		load("id=?", Collections.singletonList(id), interval, type, true, view);
		// null when no row had that id.
		return view.getLoadStatistics().getTreeCount() > 0 ? capture : null;
	}

	private void load(String where, List<Long> params, TransactionDataInterval interval, TransactionDataType type, boolean detailed, TreeVisitorBase visitor) {
		// Fresh statistics on every load, even one that runs no query, so old counts never stay
		// behind.
		visitor.loadStatistics = new LoadStatistics();
		// An empty VM list would put "IN ()" into the SQL, which is not valid, so nothing is read.
		if (where.endsWith("IN ()")) {
			return;
		}
		execute(new ConnectionCallback("could not load the transaction trees") {
			@Override
			public void execute(Connection connection) throws Exception {
				// Rows arrive in time order, with id breaking ties.
				try (PreparedStatement stmt = connection.prepareStatement("SELECT id, vmId, startTime, duration, content FROM " + interval.getTableName(type) + " WHERE " + where + " ORDER BY startTime, id");
						PreparedStatement lookup = nameRegistry.prepareLookup(connection)) {
					for (int i = 0; i < params.size(); i++) {
						// The parameters bind in the order their placeholders appear in where.
						stmt.setLong(i + 1, params.get(i));
					}
					try (ResultSet resultSet = stmt.executeQuery()) {
						while (resultSet.next()) {
							long vmId = resultSet.getLong(2);
							// Every table other than the recording one holds copied rows, so its
							// trees count as merged.
							visitor.row = new Row(vmId, resultSet.getBytes(5), lookup, detailed, interval != TransactionDataInterval.getRecordingInterval());
							// The row is counted before the visitor handles it.
							visitor.loadStatistics.vmIds.add(vmId);
							visitor.loadStatistics.treeCount++;
							// The columns are read in the order id, startTime, duration. The
							// overdue flag depends only on the data type.
							visitor.handleTransaction(resultSet.getLong(1), type == TransactionDataType.OVERDUE, resultSet.getLong(3), resultSet.getLong(4));
						}
					}
				}
			}
		});
	}

	/**
	 * The ids of the VMs, a group's standing for the group and everything in it.
	 */
	private List<Long> getVmIds(Collection<VM> vms) {
		// A VM reached through several groups counts once, in the order it was first reached.
		Set<Long> ids = new LinkedHashSet<>();
		for (VM vm : vms) {
			for (VM member : vmRegistry.getVmsOf(vm)) {
				ids.add(member.getId());
			}
		}
		return new ArrayList<>(ids);
	}

	/**
	 * The end users of the cursor's VM or group in its interval, whatever the cursor's data type.
	 */
	public EndUserData getEndUserData(TransactionCursor cursor) {
		// Works on a copy, so the caller's cursor keeps its data type.
		TransactionCursorImpl endUserCursor = ((TransactionCursorImpl) cursor).copy();
		endUserCursor.setDataType(TransactionDataType.END_USER);
		EndUserData data = new EndUserData();
		// Without a VM, or when no data is available, the result stays empty and carries no load
		// statistics.
		if (endUserCursor.getAvailability().isAvailable() && endUserCursor.getVm() != null) {
			TreeLoadBuilder builder = new TreeLoadBuilder(new TransactionTree());
			// Loaded without call sites.
			loadVmTrees(Collections.singleton(endUserCursor.getVm()), endUserCursor, false, builder);
			// Each top-level node is one end user, since storeEndUserTrees put each under its own
			// root. The same end user from several rows adds up in one node.
			for (TransactionTree endUser : builder.root) {
				data.add(endUser);
			}
			data.setLoadStatistics(builder.getLoadStatistics().getVmCount(), builder.getLoadStatistics().getTreeCount(), builder.getIntervalStarts());
		}
		return data;
	}

	/**
	 * The name of a call site, verbose with the display path of its VM.
	 */
	public String getCallSiteName(CallSiteInfo callSite, boolean verbose) {
		if (!verbose) {
			return callSite.getName();
		}
		VM vm = vmRegistry.getVmByKey(callSite.getVmKey());
		// For an unknown VM the path comes from the call site's identifier; the result reads
		// "path: name".
		return (vm != null ? vm.getDisplayHierarchyPath() : callSite.getVmIdentifier().getPath()) + ": " + callSite.getName();
	}

	/**
	 * The VMs (no groups) inside the group of that identifier; none for an unknown group.
	 */
	public Set<VM> getGroupMembers(TransactionCursor cursor, VmIdentifier group) {
		Set<VM> result = new LinkedHashSet<>();
		VM groupVm = vmRegistry.getVmByIdentifier(group);
		if (groupVm != null) {
			for (VM vm : vmRegistry.getGroupMembers(groupVm)) {
				// Group nodes are left out.
				if (!vm.isGroupNode()) {
					result.add(vm);
				}
			}
		}
		return result;
	}

	/**
	 * The path that names a pooled VM's pool, shared by all its instances.
	 */
	public static String getPoolPath(VM vm) {
		// A pooled VM's hierarchy path is already its pool's; the instance id is kept apart.
		return vm.getHierarchyPath();
	}

	/**
	 * The name of the group a VM belongs to: a pooled VM's pool path, else its parent group's path
	 * ("&lt;root&gt;" for the root group).
	 */
	public static String getGroupDisplayName(VM vm) {
		if (vm.getType() == VmType.POOLED) {
			return getPoolPath(vm);
		}
		String path = vm.getParentIdentifier().getPath();
		// The root group's empty path is shown as "<root>".
		return path.isEmpty() ? "<root>" : path;
	}

	/**
	 * A recording interval as the agent gave it: start and end in ms since 1970.
	 */
	public static class Range {
		/**
		 * end minus start becomes the stored duration. start and end are not checked against each
		 * other.
		 */
		private final long start;
		private final long end;

		public Range(long start, long end) {
			this.start = start;
			this.end = end;
		}

		public long getStart() {
			return start;
		}

		public long getEnd() {
			return end;
		}
	}

	/**
	 * One call of store; its id marks the rows it wrote.
	 */
	public static class StoreTransaction {
		private final long id;

		StoreTransaction(long id) {
			this.id = id;
		}

		public long getId() {
			return id;
		}
	}

	/**
	 * What a StoreTransactionsTask stores for.
	 */
	static class StoreContext {
		final TransactionLoader loader;
		final VM vm;
		final Range range;
		final AgentInfo info;
		final StoreTransaction transaction;
		final String policy;

		StoreContext(TransactionLoader loader, VM vm, Range range, AgentInfo info, StoreTransaction transaction, String policy) {
			this.loader = loader;
			this.vm = vm;
			this.range = range;
			this.info = info;
			this.transaction = transaction;
			this.policy = policy;
		}
	}

	public static class LoadStatistics {
		/**
		 * A set, so a VM counts once however many of its rows are read. treeCount counts rows.
		 */
		final Set<Long> vmIds = new HashSet<>();
		int treeCount;

		public int getVmCount() {
			return vmIds.size();
		}

		public int getTreeCount() {
			return treeCount;
		}
	}

	/**
	 * A stored tree captured with its start time.
	 */
	public static class TreeCapture {
		public TransactionTree tree;
		public long time;
	}

	/**
	 * The row being handed to a visitor.
	 */
	private class Row {
		final long vmId;
		final byte[] content;
		final PreparedStatement lookup;
		final boolean detailed;
		final boolean merged;

		Row(long vmId, byte[] content, PreparedStatement lookup, boolean detailed, boolean merged) {
			this.vmId = vmId;
			this.content = content;
			this.lookup = lookup;
			this.detailed = detailed;
			this.merged = merged;
		}

		void read(TransactionTree target) throws IOException, SQLException {
			// The content is gzip data: a format version, an int, two bytes, then the root's
			// values.
			try (DataInputStream in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(content)))) {
				int version = in.readInt();
				// Only the current format can be read; any other version fails with an
				// IOException.
				if (version != NodeWriter.FORMAT_VERSION) {
					throw new IOException("unknown transaction tree format " + version);
				}
				// Read and not used, to reach the root's values.
				in.readInt();
				in.readByte();
				in.readByte();
				readValues(in, target);
			}
		}

		private void readValues(DataInputStream in, TransactionTree node) throws IOException, SQLException {
			// Values are added rather than set, so several rows read into one tree add up, as in
			// TreeLoadBuilder.
			node.addCount(in.readLong());
			node.addTime(in.readLong());
			int callSites = in.readInt();
			for (int i = 0; i < callSites; i++) {
				// The name is resolved even when not detailed, so an unknown id fails either way.
				String callSite = name(in.readInt());
				if (detailed) {
					node.addCallSite(CallSiteInfo.parse(callSite));
				}
			}
			int payloads = in.readInt();
			for (int i = 0; i < payloads; i++) {
				node.addPayload(PayloadCodec.read(in, NodeWriter.FORMAT_VERSION, lookup, nameRegistry, false));
			}
			int children = in.readInt();
			for (int i = 0; i < children; i++) {
				int nameId = in.readInt();
				byte typeId = in.readByte();
				byte status = in.readByte();
				// A negative name id or type id gives null. Children with the same key, from this
				// row or from earlier ones, add up.
				TransactionTree child = node.getOrCreateChild(new TransactionTree(nameId < 0 ? null : name(nameId), typeId < 0 ? null : TransactionType.fromId(typeId), status));
				readValues(in, child);
			}
		}

		private String name(int id) throws SQLException, IOException {
			// An unknown id is an error, never a null name.
			String name = nameRegistry.getName(id, lookup);
			if (name == null) {
				throw new IOException("unknown name id " + id);
			}
			return name;
		}
	}

	/**
	 * Receives the loaded trees: for each stored row handleTransaction is called, which by default
	 * reads the row's tree into the tree of loadTree (by default createTree's; null skips it), adds
	 * its start time to getSink's sink and calls finishTree. The boolean of createTree, finishTree
	 * and getSink is the load's detailed flag; their long the row's VM id (getSink: its start).
	 */
	public static class TreeVisitorBase {
		LoadStatistics loadStatistics;
		/**
		 * Set by load before each handleTransaction; it is valid only during that call.
		 */
		private Row row;

		/**
		 * The VMs and trees of the last load, or null before one.
		 */
		public LoadStatistics getLoadStatistics() {
			return loadStatistics;
		}

		/**
		 * The tree to read the stored tree of that row id into; merged: the row lies in a coarser
		 * table than the one it was recorded in.
		 */
		public TransactionTree loadTree(long treeId, boolean merged) {
			// treeId and merged are not used here.
			return createTree(row.vmId, row.detailed);
		}

		public void handleTransaction(long id, boolean overdue, long start, long duration) throws Exception {
			TransactionTree tree = loadTree(id, row.merged);
			// With no tree the row is not read, but it still counts in the statistics and still
			// reaches the sink and finishTree.
			if (tree != null) {
				row.read(tree);
			}
			LongSink sink = getSink(start, row.detailed);
			if (sink != null) {
				// One value per row, duplicates included.
				sink.add(start);
			}
			finishTree(row.vmId, row.detailed);
		}

		public TransactionTree createTree(long vmId, boolean detailed) {
			return null;
		}

		protected void finishTree(long vmId, boolean detailed) throws SQLException {
		}

		protected LongSink getSink(long time, boolean detailed) {
			return null;
		}
	}

	/**
	 * Merges all loaded trees into one root.
	 */
	public static class TreeLoadBuilder extends TreeVisitorBase {
		final TransactionTree root;
		private final LongSink sink = new ArrayLongSink();

		public TreeLoadBuilder(TransactionTree root) {
			this.root = root;
		}

		@Override
		public TransactionTree createTree(long vmId, boolean detailed) {
			// Every row reads into the same root, so all trees merge.
			return root;
		}

		@Override
		protected LongSink getSink(long time, boolean detailed) {
			return sink;
		}

		long[] getIntervalStarts() {
			// Several rows with the same start give one value, in ascending order.
			return Arrays.stream(sink.getValues()).distinct().sorted().toArray();
		}

		public LoadedTreeData getTreeData() {
			// Before any load, both counts are zero.
			LoadStatistics statistics = getLoadStatistics() != null ? getLoadStatistics() : new LoadStatistics();
			return new LoadedTreeData(statistics.getVmCount(), statistics.getTreeCount());
		}
	}
}
