/*
 * Tests SnapshotStore on a running server, once on the built-in database and once on
 * MySQL/MariaDB, through JUnit's Parameterized runner. A server is started only when the database
 * parameter changes; all tests of that run share it, and the @AfterClass hook stops it. Before
 * each test, two VMs are registered under a new path, and the group is looked up by their common
 * parent path, so tests don't see each other's snapshots. Histograms are filled inside a store
 * lookup, which gives class names their stored ids. Saved snapshots are then checked by id, time
 * order, VM and periodic flag.
 */
package com.torrenex.snapshot.cache;

import static com.torrenex.data.snapshot.SnapshotType.HEAP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrenex.agent.config.VmType;
import com.torrenex.cache.DatabaseManager;
import com.torrenex.core.sql.CursorDirection;
import com.torrenex.data.snapshot.HeapHistogram;
import com.torrenex.data.snapshot.Snapshot;
import com.torrenex.data.snapshot.SnapshotAvailableState;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.server.ServerMain;
import com.torrenex.server.TestServer;
import com.torrenex.snapshot.util.DbSchedule;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * The snapshot store of a started server, on the built-in database and on MySQL/MariaDB. Each test
 * works on two new VMs of a new group.
 */
@RunWith(Parameterized.class)
public class SnapshotStoreTest {
	/**
	 * Milliseconds in one day, used for the purge ages.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	@Parameterized.Parameters(name = "{0}")
	public static Object[] databases() {
		// Each value also names the run, so reports show which database failed.
		return new Object[] {"builtin", "mysql"};
	}

	@Parameterized.Parameter
	public String database;

	/**
	 * Database the shared server was started for; each test compares it with its own parameter to
	 * decide whether to restart.
	 */
	private static String running;
	private static Runnable stop;

	private SnapshotStore store;
	private VM group, vm, other;
	/**
	 * Base time one minute in the past, so t, t + 10 and t + 20 all lie before now.
	 */
	private final long t = System.currentTimeMillis() - 60_000;

	@Before
	public void startServer() throws Exception {
		// Restarts only when the database changes. stopServer clears all torrenex.* properties, so
		// newInstallDir and the MySQL settings must come after it.
		if (!database.equals(running)) {
			stopServer();
			TestServer.newInstallDir();
			if (database.equals("mysql")) {
				Assume.assumeTrue("no MySQL/MariaDB on localhost", TestServer.useMysql());
				// Overrides the URL useMysql set with a separate schema, keeping this data apart
				// from the torrenex_test database that ServerMainTest alters.
				TestServer.set("externalDbUrl", "jdbc:mysql://localhost:3306/torrenex_test_snapshot?createDatabaseIfNotExist=true");
			}
			stop = ServerMain.start();
			assertNotNull("server did not start", stop);
			// Recorded only after a successful start, so a skipped or failed start is tried again
			// by the next test.
			running = database;
		}
		store = ServerMain.getInjector().getInstance(SnapshotStore.class);
		VmRegistry vms = ServerMain.getInjector().getInstance(VmRegistry.class);
		// nanoTime makes each test's path unique on the shared server.
		String path = "snapshotTest" + System.nanoTime();
		vm = vms.register(new VmIdentifier(VmType.NAMED, path + "/a"), false);
		other = vms.register(new VmIdentifier(VmType.NAMED, path + "/b"), false);
		group = vms.getVmByIdentifier(new VmIdentifier(VmType.NAMED, path));
	}

	/**
	 * Also called from startServer when switching databases; resetting stop and running means a
	 * repeated call only clears the properties.
	 */
	@AfterClass
	public static void stopServer() {
		if (stop != null)
			stop.run();
		stop = null;
		running = null;
		TestServer.clear();
	}

	/**
	 * Entry i gets i + 1 instances and 16 × (i + 1) bytes; for example, the second class gets 2
	 * instances and 32 bytes. getId, called inside the store's lookup, supplies each class name's
	 * stored id.
	 */
	private HeapHistogram histogram(final String... classNames) {
		final HeapHistogram histogram = new HeapHistogram();
		store.executeLookup(new SnapshotStore.Lookup() {
			@Override
			public void run() throws SQLException {
				for (int i = 0; i < classNames.length; i++) {
					histogram.add(getId(classNames[i]), i + 1, 16 * (i + 1));
				}
			}
		});
		return histogram;
	}

	/**
	 * One line per entry (id, instances, bytes), so two histograms can be compared by content.
	 */
	private static String entries(HeapHistogram histogram) {
		StringBuilder text = new StringBuilder();
		for (HeapHistogram.Entry entry : histogram.getEntries())
			text.append(entry.getClassId()).append(' ').append(entry.getInstances()).append(' ').append(entry.getBytes()).append('\n');
		return text.toString();
	}

	private Snapshot save(VM vm, long time, boolean periodic) {
		// A one-class heap snapshot for the given VM, always under the test group.
		return store.save(vm, group, HEAP, time, periodic, histogram("java.lang.Object"));
	}

	private static List<Long> ids(Collection<Snapshot> snapshots) {
		List<Long> ids = new ArrayList<Long>();
		for (Snapshot snapshot : snapshots)
			ids.add(snapshot.getId());
		return ids;
	}

	@Test
	public void saveAndLoadWithNames() {
		HeapHistogram first = histogram("java.lang.String", "byte[]");
		HeapHistogram second = histogram("byte[]", "java.util.HashMap");
		// Only the first snapshot is periodic; both belong to the same VM, one millisecond apart.
		Snapshot saved = store.save(vm, group, HEAP, t, true, first);
		store.save(vm, group, HEAP, t + 1, false, second);
		HeapHistogram loaded = (HeapHistogram)store.load(saved);
		assertEquals(entries(first), entries(loaded));
		// Class names come back from the loaded histogram by the ids given at save time.
		assertEquals("java.lang.String", loaded.getClassName(first.getEntries().get(0).getClassId()));
		assertEquals("byte[]", loaded.getClassName(first.getEntries().get(1).getClassId()));
		// Time 0 with PREVIOUS is expected to give the latest snapshot, which here is second.
		Snapshot latest = store.getNearest(vm, HEAP, 0, CursorDirection.PREVIOUS);
		loaded = (HeapHistogram)store.load(latest);
		assertEquals(entries(second), entries(loaded));
		assertEquals("java.util.HashMap", loaded.getClassName(second.getEntries().get(1).getClassId()));
	}

	@Test
	public void rangeNearestAvailableAndGroupQueries() {
		Snapshot a1 = save(vm, t, true), a2 = save(vm, t + 10, true), a3 = save(vm, t + 20, false), b1 = save(other, t + 15, true);
		// The range map is keyed by time and holds a1 and a2, but not a3 at t + 20.
		assertEquals(Arrays.asList(t, t + 10), new ArrayList<Long>(store.getSnapshotsInRange(vm, HEAP, t, t + 20).keySet()));
		assertEquals(a2.getId(), store.getSnapshotsInRange(vm, HEAP, t, t + 20).get(t + 10).getId());
		// With time 0, NEXT is expected to give the newest snapshot.
		assertEquals(a3.getId(), store.getNearest(vm, HEAP, 0, CursorDirection.NEXT).getId());
		assertEquals(a1.getId(), store.getNearest(vm, HEAP, t + 10, CursorDirection.PREVIOUS).getId());
		assertEquals(a3.getId(), store.getNearest(vm, HEAP, t + 10, CursorDirection.NEXT).getId());
		assertEquals(a2.getId(), store.getNearest(vm, HEAP, t + 10, CursorDirection.CURRENT).getId());
		// No snapshot of this VM lies after t + 20, so the answer is null.
		assertNull(store.getNearest(vm, HEAP, t + 20, CursorDirection.NEXT));
		// At time 0, only an earlier snapshot counts as available; at t, the oldest, only a later
		// one; the group has none of its own.
		assertState(true, false, store.getAvailableState(vm, HEAP, 0));
		assertState(false, true, store.getAvailableState(vm, HEAP, t));
		assertState(true, true, store.getAvailableState(vm, HEAP, t + 10));
		assertState(false, false, store.getAvailableState(group, HEAP, 0));
		// Lists come newest first.
		assertEquals(Arrays.asList(a3.getId(), a2.getId(), a1.getId()), ids(store.getSnapshots(vm, HEAP, t, t + 20)));
		List<Snapshot> all = new ArrayList<Snapshot>(store.getSnapshots(group, HEAP, t, t + 20));
		// The group query merges both VMs, with b1 at t + 15 falling between a3 and a2.
		assertEquals(Arrays.asList(a3.getId(), b1.getId(), a2.getId(), a1.getId()), ids(all));
		assertEquals(Arrays.asList(vm, other, vm, vm), Arrays.asList(all.get(0).getVm(), all.get(1).getVm(), all.get(2).getVm(), all.get(3).getVm()));
		assertFalse(all.get(0).isPeriodic());
	}

	private static void assertState(boolean previous, boolean next, SnapshotAvailableState state) {
		assertEquals(previous, state.isPreviousAvailable());
		assertEquals(next, state.isNextAvailable());
	}

	@Test
	public void deleteAndLookup() throws Exception {
		Snapshot a1 = save(vm, t, true), a2 = save(vm, t + 10, true), b1 = save(other, t, true);
		// The unsaved snapshot with a null id is in the list as well, yet only a1 is removed.
		store.delete(Arrays.asList(a1, new Snapshot(null, vm, HEAP, true, t)));
		assertEquals(Arrays.asList(a2.getId(), b1.getId()), ids(store.getSnapshots(group, HEAP, t, t + 10)));
		try (Connection connection = DatabaseManager.getConnection()) {
			// Deleting by vm and group removes a2; deleting by parent other leaves b1, and
			// deleting by parent group removes it.
			store.deleteByVm(connection, Arrays.asList(vm, group));
			assertEquals(Arrays.asList(b1.getId()), ids(store.getSnapshots(group, HEAP, t, t + 10)));
			store.deleteByParent(connection, Arrays.asList(other));
			assertEquals(1, store.getSnapshots(group, HEAP, t, t + 10).size());
			store.deleteByParent(connection, Arrays.asList(group));
			assertTrue(store.getSnapshots(group, HEAP, t, t + 10).isEmpty());
		}
		// The same name twice within one lookup gets the same id, and a different name gets
		// another id.
		HeapHistogram names = histogram("java.lang.Object", "java.lang.Thread", "java.lang.Object");
		assertEquals(names.getEntries().get(0).getClassId(), names.getEntries().get(2).getClassId());
		assertTrue(names.getEntries().get(0).getClassId() != names.getEntries().get(1).getClassId());
	}

	@Test
	public void purgeKeepsHeapMonthsTimes31Days() {
		long now = System.currentTimeMillis();
		// With heap retention of months × 31 days, the 90-day-old snapshot must survive the purge
		// and the 100-day-old one must not.
		save(vm, now - 100 * DAY, true);
		Snapshot kept = save(vm, now - 90 * DAY, true);
		DbSchedule.purge();
		assertEquals(Arrays.asList(kept.getId()), ids(store.getSnapshots(vm, HEAP, 0, now)));
	}

	@Test
	public void dataThatFailsToLoadGivesNullAndLogsAnError() throws Exception {
		Snapshot snapshot = save(vm, t, true);
		// Version 99 is written straight into the row, so the stored data can no longer be read.
		try (Connection connection = DatabaseManager.getConnection(); PreparedStatement stmt = connection.prepareStatement("UPDATE snapshot SET version=? WHERE id=?")) {
			stmt.setInt(1, 99);
			stmt.setLong(2, snapshot.getId());
			stmt.executeUpdate();
		}
		// System.err is swapped so the logged error can be checked; finally restores it even when
		// the assertion fails.
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			assertNull(store.load(snapshot));
		} finally {
			System.setErr(err);
		}
		assertTrue(log.toString(), log.toString().contains("could not load snapshot"));
	}
}
