/*
 * Sends sample batches to the sampler of a freshly started server and reads them back through the
 * sample store, once for each database named in databases. Each test calls start itself. On
 * "mysql" the run is skipped by Assume when no server answers, and otherwise it uses a database
 * named after this process, which stopServer drops. Trees are built with node and wrapped in
 * SampleRecords by record. send puts them through Java serialization and passes them to
 * TransactionSampler.sample. The tests check the stored rows with raw SQL and read them back
 * through cursors, sample data, averages, names, the histogram, deletion and purging.
 */
package com.torrenex.sampling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.data.SampleBatch;
import com.torrenex.agent.data.SampleRecord;
import com.torrenex.agent.payload.CallerEntry;
import com.torrenex.agent.payload.PayloadEntry;
import com.torrenex.agent.sampling.CallTreeNode;
import com.torrenex.agent.tree.TransactionTreeVisitor;
import com.torrenex.cache.DatabaseManager;
import com.torrenex.core.sql.CursorDirection;
import com.torrenex.data.sampling.SampleCursor;
import com.torrenex.data.sampling.SampleCursorImpl;
import com.torrenex.data.sampling.SampleData;
import com.torrenex.data.sampling.SampleHistogramData;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.server.ServerMain;
import com.torrenex.server.TestServer;
import com.torrenex.snapshot.cache.VmRegistry;
import com.torrenex.snapshot.util.DbSchedule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * Sends sample batches, built as the agent builds them, to the sampler of a started server and
 * reads them back through the store; on H2 and, if one answers, on MySQL/MariaDB.
 */
@RunWith(Parameterized.class)
public class TransactionSamplerTest {
	private static final String T = "GET /orders";
	/**
	 * S is one second and MS one millisecond, both in nanoseconds. Tree times and the
	 * System.nanoTime starts of records are in nanoseconds.
	 */
	private static final long S = 1_000_000_000L, MS = 1_000_000L;

	@Parameterized.Parameters(name = "{0}")
	public static Object[] databases() {
		return new Object[] {"h2", "mysql"};
	}

	@Parameterized.Parameter
	public String db;

	/**
	 * The process id keeps runs that share one MySQL server on separate databases.
	 */
	private final String database = "torrenex_test_sampling_" + ProcessHandle.current().pid();
	private Runnable stop;
	private TransactionSampler sampler;
	private SampleStore store;
	private VmRegistry vms;
	private VM vm1, vm2, group1, group2;

	/**
	 * integrationTest is false only for the remote-sample test. sampleDays is 7, so purging drops
	 * the ten-day-old sample stored in the deletion test. vm1 and vm2 sit under different parents,
	 * and group1 and group2 are registered from those parents with true.
	 */
	private void start(boolean integrationTest) throws Exception {
		TestServer.newInstallDir();
		if (db.equals("mysql")) {
			Assume.assumeTrue("no MySQL/MariaDB on localhost", TestServer.useMysql());
			// A database of this run alone, as other runs may share the MySQL server.
			TestServer.set("externalDbUrl", TestServer.MYSQL_URL.replace("torrenex_test", database));
		}
		TestServer.set("integrationTest", integrationTest);
		TestServer.set("sampleDays", 7);
		stop = ServerMain.start();
		assertNotNull(stop);
		sampler = ServerMain.getInjector().getInstance(TransactionSampler.class);
		store = ServerMain.getInjector().getInstance(SampleStore.class);
		vms = ServerMain.getInjector().getInstance(VmRegistry.class);
		vm1 = vms.register(new VmIdentifier(VmType.NAMED, "a/vm1"), false);
		vm2 = vms.register(new VmIdentifier(VmType.NAMED, "b/vm2"), false);
		group1 = vms.register(vm1.getParentIdentifier(), true);
		group2 = vms.register(vm2.getParentIdentifier(), true);
	}

	@After
	public void stopServer() throws Exception {
		if (stop != null)
			stop.run();
		TestServer.clear();
		// The drop runs only when the server started. It connects through the shared MYSQL_URL,
		// not through this run's database.
		if (db.equals("mysql") && stop != null) {
			try (Connection connection = DriverManager.getConnection(TestServer.MYSQL_URL, "torrenex", "torrenex"); Statement stmt = connection.createStatement()) {
				stmt.execute("DROP DATABASE IF EXISTS " + database);
			}
		}
	}

	/**
	 * getOrCreateChild returns an existing child with the same class, method and line. Time is
	 * added in nanoseconds, so repeated calls on the same key add up.
	 */
	private static CallTreeNode node(CallTreeNode parent, String cls, String method, int line, long ms) {
		CallTreeNode node = (CallTreeNode) parent.getOrCreateChild(parent.newNode(cls, method, line));
		node.addTime(ms * MS);
		return node;
	}

	/**
	 * Only looks up the child, so it gives null when the tree has none.
	 */
	private static CallTreeNode child(TransactionTreeVisitor parent, String cls, String method, int line) {
		return (CallTreeNode) parent.getChild(new CallTreeNode().newNode(cls, method, line));
	}

	private static CallTreeNode tree(long ms) {
		CallTreeNode root = new CallTreeNode();
		node(root, "app.Servlet", "service", -1, ms);
		return root;
	}

	/**
	 * A sample as Sampler.finishSample makes it, started at that System.nanoTime.
	 */
	private static SampleRecord record(String name, TransactionType type, CallTreeNode tree, long nanoStart, CallerEntry... callers) {
		Map<CallerEntry, CallerEntry> symbols = new HashMap<>();
		for (CallerEntry caller : callers)
			symbols.put(caller, caller);
		return new SampleRecord(name, type.getId(), PolicyEventType.SLOW, nanoStart, tree, symbols, "detail of " + name);
	}

	private static SampleRecord record(String name, CallTreeNode tree, long nanoStart) {
		return record(name, TransactionType.TRANSACTION, tree, nanoStart);
	}

	/**
	 * Sends the samples as the agent does, serialized, from that VM.
	 */
	private void send(VM vm, long offset, SampleRecord... records) throws Exception {
		SampleBatch batch = new SampleBatch();
		batch.getSamples().addAll(Arrays.asList(records));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(batch);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			sampler.sample((SampleBatch) in.readObject(), vm, vms.register(vm.getParentIdentifier(), true), offset);
		}
	}

	/**
	 * Statements not starting with SELECT run as updates and return the affected row count. A
	 * SELECT returns the first column of its first row.
	 */
	private static long sql(String sql) throws Exception {
		try (Connection connection = DatabaseManager.getConnection(); Statement stmt = connection.createStatement()) {
			if (!sql.startsWith("SELECT"))
				return stmt.executeUpdate(sql);
			try (ResultSet resultSet = stmt.executeQuery(sql)) {
				resultSet.next();
				return resultSet.getLong(1);
			}
		}
	}

	private static SampleCursorImpl.Position position(SampleCursor cursor) {
		return ((SampleCursorImpl) cursor).getPosition();
	}

	/**
	 * There is no policy filter and the time is now. A null vm spans all VMs.
	 */
	private SampleCursorImpl cursor(String name, VM vm) {
		return (SampleCursorImpl) store.getSampleCursor(new TransactionInfo(name, TransactionType.TRANSACTION), null, vm, System.currentTimeMillis(), null);
	}

	@Test
	public void storesEachSampleOnceAndReadsItBack() throws Exception {
		start(true);
		CallTreeNode tree = new CallTreeNode();
		CallTreeNode service = node(tree, "app.Servlet", "service", -1, 2);
		node(service, "app.Dao", "query", 12, 3);
		node(service, "app.Dao", "query", 15, 1);
		long now = System.currentTimeMillis();
		// The sample started 2 s before now on the nanosecond clock, and its stored startTime must
		// land within 500 ms of now minus 2000.
		send(vm1, 100, record(T, TransactionType.TRANSACTION, tree, System.nanoTime() - 2 * S, new CallerEntry(1, "SELECT 1", 2, 500)));

		// A TRANSACTION sample with the SLOW policy lands in the row as transactionType 0 and
		// policyType 1, with both the VM and its group.
		assertEquals(1, sql("SELECT COUNT(*) FROM sampling_data WHERE transactionType=0 AND policyType=1 AND vmId=" + vm1.getId() + " AND groupId=" + group1.getId()));
		long startTime = sql("SELECT startTime FROM sampling_data");
		assertTrue(Math.abs(startTime - (now - 2000)) < 500);
		// A cursor over vm1, over its group or over no VM finds the same sample. vm2's cursor and
		// an ERROR-policy cursor find nothing.
		for (VM vm : new VM[] {vm1, group1, null})
			assertEquals(startTime, cursor(T, vm).getPosition().getTime());
		assertFalse(cursor(T, vm2).isDataAvailable());
		assertFalse(store.getSampleCursor(new TransactionInfo(T, TransactionType.TRANSACTION), PolicyEventType.ERROR, vm1, now, null).isDataAvailable());

		SampleData data = store.getSampleData(cursor(T, group1));
		service = child(data.getTree(), "app.Servlet", "service", -1);
		// The service node reads back as 6 ms: its own 2 plus its children's 3 and 1. The two
		// query calls stay apart because their lines differ.
		assertEquals(6 * MS, service.getTime());
		assertEquals(3 * MS, child(service, "app.Dao", "query", 12).getTime());
		assertEquals(1 * MS, child(service, "app.Dao", "query", 15).getTime());
		assertEquals(1, data.getPayloads().size());
		PayloadEntry payload = data.getPayloads().iterator().next();
		// The payload keeps the caller entry's description, count 2 and time 500, with no prefix.
		assertEquals("SELECT 1 2 500 null", payload.getDescription() + " " + payload.getCount() + " " + payload.getTime() + " " + payload.getPrefix());
		assertEquals("detail of " + T, data.getTransactionDetail());
	}

	/**
	 * The call node takes 1 ms and names each remote id it waits for.
	 */
	private static SampleRecord caller(String name, long... remoteIds) {
		CallTreeNode tree = new CallTreeNode();
		CallTreeNode call = node(tree, "app.Client", "call", 20, 1);
		for (long id : remoteIds)
			call.addRemoteId(id);
		return record(name, tree, System.nanoTime() - S);
	}

	private static SampleRecord remote(long id, long ms) {
		// The callee names its sample after the caller's owner id, the offset 100 in base 36, and the call id.
		return record(CallTreeNode.formatName("2s", Long.toString(id)), TransactionType.SAMPLE_REMOTE, tree(ms), System.nanoTime() - S, new CallerEntry(1, "SELECT r", 1, 100));
	}

	/**
	 * A callee's tree shows up under a ".remote_vm" node named after the callee VM, below the
	 * caller's call node. The call's own time stays at 1 ms.
	 */
	private CallTreeNode remoteVmNode(String name) {
		CallTreeNode call = child(store.getSampleData(cursor(name, vm1)).getTree(), "app.Client", "call", 20);
		assertEquals(1 * MS, call.getTime());
		return child(call, ".remote_vm", "b/vm2", 0);
	}

	@Test
	public void remoteSamplesAreAttachedToTheirCaller() throws Exception {
		Assume.assumeTrue("the 20 s wait runs once, on H2", db.equals("h2"));
		start(false);
		// Remotes 7 and 10 arrive before t1, so t1 is stored at once. t2 waits for remote 8 and t3
		// for remote 9, so only one row is stored until remote 8 comes.
		send(vm2, 200, remote(7, 4), remote(10, 4));
		send(vm1, 100, caller("t1", 7, 10));
		send(vm1, 100, caller("t2", 8), caller("t3", 9));
		assertEquals(1, sql("SELECT COUNT(*) FROM sampling_data"));
		send(vm2, 200, remote(8, 5));
		assertEquals(2, sql("SELECT COUNT(*) FROM sampling_data"));

		CallTreeNode remoteVm = remoteVmNode("t1");
		// The two 4 ms remote trees merge under one node, giving 8.
		assertEquals(8 * MS, remoteVm.getTime());
		assertEquals(8 * MS, child(remoteVm, "app.Servlet", "service", -1).getTime());
		List<String> payloads = new ArrayList<>();
		for (PayloadEntry payload : store.getSampleData(cursor("t1", vm1)).getPayloads())
			payloads.add(payload.getPrefix() + " " + payload.getDescription() + " " + payload.getCount());
		// Both remote payloads merge into one entry with count 2, prefixed with the callee VM's
		// path.
		assertEquals(Arrays.asList("b/vm2 SELECT r 2"), payloads);
		assertEquals(5 * MS, remoteVmNode("t2").getTime());
		// Remote samples that wait for a tree that never comes, each awaited by one caller: all expire
		// together, and finishing a remote sample finishes its caller, which is stored once.
		for (int id = 11; id <= 14; id++) {
			SampleRecord waiting = remote(id, 1);
			// Each waiting remote in turn waits for remote id 99, which is never sent.
			child(waiting.getTree(), "app.Servlet", "service", -1).addRemoteId(99);
			send(vm2, 200, waiting);
			send(vm1, 100, caller("w" + id, id));
		}

		// Polls for up to 45 s until seven rows exist. That is t1 and t2, then t3 and the four w
		// callers once their waits expire.
		long deadline = System.currentTimeMillis() + 45_000;
		while (sql("SELECT COUNT(*) FROM sampling_data") < 7 && System.currentTimeMillis() < deadline)
			Thread.sleep(200);
		synchronized (sampler) {
			assertEquals(7, sql("SELECT COUNT(*) FROM sampling_data"));
		}
		// t3 is stored without any remote node, since remote 9 never came.
		assertNull(remoteVmNode("t3"));
		assertEquals(0, sql("SELECT COUNT(*) FROM sampling_data WHERE transactionType=1"));
	}

	@Test
	public void cursorAveragesNamesAndHistogram() throws Exception {
		start(true);
		long t = System.nanoTime();
		// The T samples are two of 3 ms at minus 5 s, one of 6 ms at minus 2 s, and one of 1 ms
		// three hours back. "other" is a different name.
		send(vm1, 100, record(T, tree(3), t - 5 * S), record(T, tree(3), t - 5 * S), record(T, tree(6), t - 2 * S), record("other", tree(1), t - 2 * S),
				record(T, tree(1), t - 3 * 3600 * S));

		List<SampleCursor> cursors = new ArrayList<>();
		SampleCursor cursor = new SampleCursorImpl(T, TransactionType.TRANSACTION, null, vm1);
		// Stepping NEXT from an empty cursor yields T's samples oldest first: the three-hour-old
		// one, then the two at minus 5 s with equal time and rising id, then the one at minus 2 s.
		while ((cursor = store.nextCursor(cursor, CursorDirection.NEXT)).isDataAvailable())
			cursors.add(cursor);
		assertEquals(4, cursors.size());
		assertEquals(position(cursors.get(1)).getTime(), position(cursors.get(2)).getTime());
		assertTrue(position(cursors.get(1)).getId() < position(cursors.get(2)).getId() && position(cursors.get(2)).getTime() < position(cursors.get(3)).getTime());
		cursor = cursors.get(3);
		for (int i = 2; i >= 0; i--) {
			cursor = store.nextCursor(cursor, CursorDirection.PREVIOUS);
			assertEquals(position(cursors.get(i)).getId(), position(cursor).getId());
		}
		assertEquals(position(cursors.get(0)).getId(), position(store.nextCursor(cursor, CursorDirection.CURRENT)).getId());
		// Stepping PREVIOUS from the oldest sample finds no data.
		assertFalse(store.nextCursor(cursor, CursorDirection.PREVIOUS).isDataAvailable());

		long now = System.currentTimeMillis();
		// The last 10 s hold the samples of 3, 3 and 6 ms, which average (3 + 3 + 6) / 3 = 4 ms.
		// The three-hour-old sample is outside the window.
		CallTreeNode average = store.getAverageSamples(cursor(T, vm1), now - 10_000, now);
		assertEquals(4 * MS, child(average, "app.Servlet", "service", -1).getTime());
		assertEquals(4 * MS, average.getTime());
		assertEquals(new HashSet<>(Arrays.asList(new TransactionInfo(T, TransactionType.TRANSACTION), new TransactionInfo("other", TransactionType.TRANSACTION))),
				store.getSampleNames(group1, now - 4 * 3600_000, null));
		// Within the last 10 s, vm1 has SLOW samples under two names.
		assertEquals(2, store.getSampleNames(vm1, now - 10_000, PolicyEventType.SLOW).size());

		SampleHistogramData histogram = store.getSampleHistogram(cursor(T, vm1));
		int count = 0;
		for (SampleHistogramData.Entry entry : histogram.getEntries()) {
			// Each bucket starts on a whole hour. The buckets together count T's four samples and
			// span at least two hours, since one sample is three hours old.
			assertEquals(0, entry.getStart() % 3600_000);
			count += entry.getCount();
		}
		assertEquals(4, count);
		assertTrue(histogram.getEntries().size() >= 2);
	}

	@Test
	public void deletesPerVmAndGroupAndPurgesOldSamples() throws Exception {
		start(true);
		long t = System.nanoTime();
		// The second sample is 10 days old, beyond the 7 sampleDays, so purge removes it.
		send(vm1, 100, record(T, tree(1), t - S), record(T, tree(1), t - 10 * 24 * 3600 * S));
		send(vm2, 200, record(T, tree(1), t - S));
		assertEquals(3, sql("SELECT COUNT(*) FROM sampling_data"));
		DbSchedule.purge();
		assertEquals(2, sql("SELECT COUNT(*) FROM sampling_data"));
		try (Connection connection = DatabaseManager.getConnection()) {
			// Only vm2's row is left after deleting the samples of vm1 and group2 by VM. Deleting
			// by group for vm2 and group2 then empties the table.
			store.deleteVmSamples(connection, Arrays.asList(vm1, group2));
			assertEquals(1, sql("SELECT COUNT(*) FROM sampling_data WHERE vmId=" + vm2.getId()));
			store.deleteGroupSamples(connection, Arrays.asList(vm2, group2));
		}
		assertEquals(0, sql("SELECT COUNT(*) FROM sampling_data"));
	}

	@Test
	public void rowThatFailsToDecodeIsLoggedAndSkipped() throws Exception {
		start(true);
		long t = System.nanoTime();
		send(vm1, 100, record(T, tree(2), t - 2 * S), record(T, tree(4), t - S));
		// The newest row's content is replaced with two bytes that do not decode as a sample.
		sql("UPDATE sampling_data SET content=X'0102' WHERE id=" + sql("SELECT MAX(id) FROM sampling_data"));

		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		SampleData data;
		CallTreeNode average;
		try {
			// The cursor is set to now and lands on the broken newest row. Its data comes back
			// with an empty tree and a logged error.
			data = store.getSampleData(cursor(T, vm1));
			long now = System.currentTimeMillis();
			average = store.getAverageSamples(cursor(T, vm1), now - 10_000, now);
		} finally {
			System.setErr(err);
		}
		assertTrue(log.toString().contains("could not load sample data"));
		assertEquals(0, data.getTree().getChildCount());
		// Only the 2 ms sample decodes, so the 10 s average is 2 ms.
		assertEquals(2 * MS, average.getTime());
	}
}
