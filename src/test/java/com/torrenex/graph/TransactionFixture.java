/*
 * Starts a test server with a fresh install directory and a free port, registers the test VMs, and
 * stores transaction data built the way an agent collects it. Each data set goes through Java
 * serialization before TransactionLoader.store. Everything lives in static fields that start sets
 * and that tests in this package read, so start must come before any access and stop after, and
 * only one fixture can be active at a time. With mysql set, an external database is used, VM names
 * carry PREFIX, and no admin user is inserted.
 */
package com.torrenex.graph;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.inject.Injector;
import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.recording.TorrenexProbe;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.core.probes.callsites.CallSiteInfo;
import com.torrenex.agent.data.CollectedTransactions;
import com.torrenex.agent.payload.CallerEntry;
import com.torrenex.agent.tree.node.NodeStatus;
import com.torrenex.cache.DatabaseManager;
import com.torrenex.data.transactions.TransactionDataInterval;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.sampling.TransactionLoader;
import com.torrenex.server.ServerMain;
import com.torrenex.server.TestServer;
import com.torrenex.snapshot.cache.VmRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.PreparedStatement;
import java.util.HexFormat;

/**
 * A started server with stored transactions, built as an agent builds them: web1 (group shop),
 * called from outside, calls the pool shop/pool (two VMs) through INVENTORY, at T1 and T2 and once
 * two days ago (OLD); the pool VMs at T2, the first also called by the second (peer).
 */
public class TransactionFixture {
	/**
	 * M is the start of the current minute. T1 and T2 are the two whole minutes before it, and OLD
	 * is exactly two days before M.
	 */
	static final long M = TransactionDataInterval.MINUTE.getFloorStartTime(System.currentTimeMillis());
	static final long T1 = M - 120_000;
	static final long T2 = M - 60_000;
	static final long OLD = M - 2 * 86_400_000L;
	static final CallSiteInfo INVENTORY = new CallSiteInfo(VmType.NAMED, "shop/web1", "inventory");
	/**
	 * Depends on the time modulo 100000, for example shop4217, so names differ between runs.
	 */
	static final String PREFIX = "shop" + System.nanoTime() % 100000;

	/**
	 * Null until the server starts; stop checks for that.
	 */
	static Runnable stop;
	static Injector injector;
	static String api;
	/**
	 * shop and pool are a group and a pool that registration creates; they are looked up, not
	 * registered.
	 */
	static VM shop, web1, pool, p1, p2, idle, stale;

	static void start(boolean mysql) throws Exception {
		TestServer.newInstallDir();
		int port = TestServer.freePort();
		TestServer.set("httpPort", port);
		// The web UI and the API share one port, which also forms the api base URL.
		TestServer.set("apiPort", port);
		if (mysql) {
			TestServer.set("externalDbUrl", "jdbc:mysql://localhost:3306/torrenex_test_tx?createDatabaseIfNotExist=true");
		}
		stop = ServerMain.start();
		assertNotNull(stop);
		injector = ServerMain.getInjector();
		api = "http://localhost:" + port + "/api";
		String prefix = mysql ? PREFIX : "shop";
		VmRegistry registry = injector.getInstance(VmRegistry.class);
		web1 = registry.register(new VmIdentifier(VmType.NAMED, prefix + "/web1"), false);
		p1 = registry.register(new VmIdentifier(VmType.POOLED, prefix + "/pool"), false);
		// Registering the same pooled name twice gives two separate VMs of one pool.
		p2 = registry.register(new VmIdentifier(VmType.POOLED, prefix + "/pool"), false);
		idle = registry.register(new VmIdentifier(VmType.NAMED, prefix + "/idle"), false);
		stale = registry.register(new VmIdentifier(VmType.NAMED, prefix + "/stale"), false);
		// No data is stored for batch; web1's tree refers to it through an execution site.
		registry.register(new VmIdentifier(VmType.POOLED, prefix + "/batch"), false);
		shop = registry.getVmByIdentifier(new VmIdentifier(VmType.NAMED, prefix));
		pool = registry.getVmByIdentifier(new VmIdentifier(VmType.POOL, prefix + "/pool"));
		for (long start : new long[] {OLD, T1, T2}) {
			store(web1, web1(start, prefix));
		}
		// p1 gets the incoming peer site; p2 records the outgoing call to the pool instead.
		store(p1, pooled(T2, prefix, true));
		store(p2, pooled(T2, prefix, false));
		// stale holds only data two days old, so it has nothing recent.
		store(stale, web1(OLD, prefix));
		// The stored hash is "s1$" followed by the hex SHA-256 digest.
		String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest("s1secret".getBytes(StandardCharsets.UTF_8)));
		if (!mysql) {
			try (java.sql.Connection connection = DatabaseManager.getConnection();
					PreparedStatement stmt = connection.prepareStatement("INSERT INTO users (loginName, passwordHash) VALUES ('admin', ?)")) {
				stmt.setString(1, "s1$" + hash);
				stmt.executeUpdate();
			}
		}
	}

	static void stop() {
		// If start failed before the server came up, stop is null and only TestServer.clear runs.
		if (stop != null)
			stop.run();
		TestServer.clear();
	}

	static CollectedTransactions web1(long start, String prefix) {
		CallSiteInfo inventory = new CallSiteInfo(VmType.NAMED, prefix + "/web1", "inventory");
		// One minute of data, from start to start + 60,000.
		CollectedTransactions collected = new CollectedTransactions(start, start + 60_000);
		// The normal GET /orders (count 3, time 3000) carries a JPA payload, a call site into the
		// pool, and a child OrderService.list (2000) with a MongoDB payload.
		TransactionTree orders = node(collected.getTransactionTree(), "GET /orders", TransactionType.TRANSACTION, NodeStatus.NORMAL, 3, 3000);
		orders.addPayload(new CallerEntry(TorrenexProbe.JPA.getProbeType(), "SELECT o FROM Order o", 2, 1000));
		orders.addCallSite(inventory);
		node(orders, "OrderService.list", TransactionType.TRANSACTION, NodeStatus.NORMAL, 3, 2000)
				.addPayload(new CallerEntry(TorrenexProbe.MONGODB.getProbeType(), "find orders", 1, 500));
		// Same name but status SLOW, so it is checked separately from the normal node.
		node(collected.getTransactionTree(), "GET /orders", TransactionType.TRANSACTION, NodeStatus.SLOW, 1, 5000);
		// Execution-site nodes are named by CallSiteInfo.toString, the same text the tests look
		// up.
		node(collected.getTransactionTree(), new CallSiteInfo(VmType.POOLED, prefix + "/batch", "job").toString(), TransactionType.EXECUTION_SITE, NodeStatus.NORMAL, 1, 100);
		node(collected.getTransactionTree(), new CallSiteInfo(VmType.NAMED, prefix + "/idle", "x").toString(), TransactionType.EXECUTION_SITE, NodeStatus.NORMAL, 1, 100);
		// The overdue entry has count 0 and only a time of 9000.
		node(collected.getOverdueTree(), "GET /report", TransactionType.TRANSACTION, NodeStatus.NORMAL, 0, 9000);
		node(collected.addEndUserTree("Chrome"), "page /orders", TransactionType.TRANSACTION, NodeStatus.NORMAL, 2, 800);
		// The Chrome root gets its own count and time on top of its child page node.
		collected.getEndUserTrees().get("Chrome").addCount(2);
		collected.getEndUserTrees().get("Chrome").addTime(800);
		collected.putMetadata("agentVersion", "1.0");
		return collected;
	}

	static CollectedTransactions pooled(long start, String prefix, boolean calledByPeer) {
		CollectedTransactions collected = new CollectedTransactions(start, start + 60_000);
		// The inventory site at the root marks calls arriving from web1, with Inventory.check
		// beneath it.
		TransactionTree site = node(collected.getTransactionTree(), new CallSiteInfo(VmType.NAMED, prefix + "/web1", "inventory").toString(), TransactionType.EXECUTION_SITE,
				NodeStatus.NORMAL, 2, 1500);
		TransactionTree check = node(site, "Inventory.check", TransactionType.TRANSACTION, NodeStatus.NORMAL, 2, 1500);
		check.addPayload(new CallerEntry(TorrenexProbe.MONGODB.getProbeType(), "find stock", 2, 600));
		if (calledByPeer) {
			node(collected.getTransactionTree(), new CallSiteInfo(VmType.POOLED, prefix + "/pool", "peer").toString(), TransactionType.EXECUTION_SITE, NodeStatus.NORMAL, 1, 50);
		} else {
			check.addCallSite(new CallSiteInfo(VmType.POOLED, prefix + "/pool", "peer"));
		}
		return collected;
	}

	static TransactionTree node(TransactionTree parent, String name, TransactionType type, NodeStatus status, long count, long time) {
		// Count and time are added to the returned node, not set.
		TransactionTree node = parent.getOrCreateChild(new TransactionTree(name, type, status.getValue()));
		node.addCount(count);
		node.addTime(time);
		return node;
	}

	// as they arrive from an agent: serialized
	static void store(VM vm, CollectedTransactions collected) throws Exception {
		// Writing and reading the data back puts it through Java serialization, as data from an
		// agent would be.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(collected);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			// store must accept each data set.
			assertTrue(injector.getInstance(TransactionLoader.class).store(vm, (CollectedTransactions) in.readObject()));
		}
	}

	/**
	 * Searches only direct children and returns the first match on both name and status, or null.
	 */
	static TransactionTree find(TransactionTree tree, String name, NodeStatus status) {
		for (TransactionTree child : tree) {
			if (child.getName().equals(name) && child.getStatus() == status.getValue())
				return child;
		}
		return null;
	}
}
