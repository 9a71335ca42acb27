/*
 * Runs against the server and data set from TransactionFixture on the built-in database. It checks
 * how stored trees land in the per-interval tables, how TransactionCursorFactory builds and moves
 * cursors, and what tree, hotspot, end-user and probe data it returns per VM and per group. It
 * also checks that the REST API serves the same data as JSON, XML and text. All tests share one
 * server and one data set, created once in class setup and stopped after the last test, so no test
 * may change stored data.
 */
package com.torrenex.graph;

import static com.torrenex.graph.TransactionFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrenex.agent.config.recording.TorrenexProbe;
import com.torrenex.agent.tree.node.NodeStatus;
import com.torrenex.cache.DatabaseManager;
import com.torrenex.common.cursor.Availability;
import com.torrenex.common.cursor.TransactionCursorImpl;
import com.torrenex.data.transactions.EndUserData;
import com.torrenex.data.transactions.ProbeHotspots;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionDataInterval;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.vmdata.VM;
import com.torrenex.graph.service.TransactionCursorFactory;
import com.torrenex.sampling.TransactionLoader;
import com.torrenex.server.TestServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Transactions on the built-in database: storing, the cursors, the data and the REST endpoints.
 */
public class TransactionCursorFactoryTest {
	/**
	 * Taken from the server's injector once the fixture has started it.
	 */
	private static TransactionCursorFactory factory;

	@BeforeClass
	public static void startServer() throws Exception {
		TransactionFixture.start(false);
		factory = injector.getInstance(TransactionCursorFactory.class);
	}

	@AfterClass
	public static void stopServer() {
		TransactionFixture.stop();
	}

	private static long count(String sql) throws Exception {
		try (java.sql.Connection connection = DatabaseManager.getConnection(); Statement stmt = connection.createStatement(); ResultSet resultSet = stmt.executeQuery(sql)) {
			// Meant for single-value aggregate queries. COUNT and MAX always return one row, so
			// next() is not checked.
			resultSet.next();
			return resultSet.getLong(1);
		}
	}

	/**
	 * The cast gives access to isLatest, getStartTime and getAvailability.
	 */
	private static TransactionCursorImpl latest(VM vm, TransactionTreeInterval interval, TransactionDataType type) {
		return (TransactionCursorImpl) factory.createLatestCursor(vm, interval, type);
	}

	@Test
	public void storesEachTreeOncePerIntervalTable() throws Exception {
		for (TransactionDataInterval interval : TransactionDataInterval.values()) {
			// Six stores of transaction trees: web1 three times, then p1, p2 and stale. Overdue
			// and end-user trees exist only in web1's data, so web1 three times plus stale gives
			// 4.
			assertEquals(6, count("SELECT COUNT(*) FROM " + interval.getTableName(TransactionDataType.TRANSACTION)));
			assertEquals(4, count("SELECT COUNT(*) FROM " + interval.getTableName(TransactionDataType.OVERDUE)));
			assertEquals(4, count("SELECT COUNT(*) FROM " + interval.getTableName(TransactionDataType.END_USER)));
			// Every stored start time is floored to its interval, so in the hour table each is a
			// multiple of 3,600,000.
			assertEquals(0, count("SELECT COUNT(*) FROM " + interval.getTableName(TransactionDataType.TRANSACTION) + " WHERE MOD(startTime, " + interval.getMillis() + ")<>0"));
		}
		// Names are stored once, however many trees use them.
		assertEquals(1, count("SELECT COUNT(*) FROM transaction_names WHERE name='GET /orders'"));
		assertEquals(1, count("SELECT COUNT(*) FROM transaction_names WHERE name='find stock'"));
		// The highest id is the last tree stored: stale's copy of web1's data at OLD. Its root has
		// four children (normal and slow GET /orders, plus two execution sites) with counts
		// 3+1+1+1 = 6.
		long id = count("SELECT MAX(id) FROM transaction_transaction_hour");
		TransactionLoader.TreeCapture capture = injector.getInstance(TransactionLoader.class).loadStoredTree(TransactionDataInterval.HOUR, TransactionDataType.TRANSACTION, id);
		assertEquals(TransactionTreeInterval.HOUR.getFloorStartTime(OLD), capture.time);
		assertEquals(6, capture.tree.getCount());
		assertEquals(4, capture.tree.getChildCount());
		// An id past the last one yields null rather than an exception.
		assertNull(injector.getInstance(TransactionLoader.class).loadStoredTree(TransactionDataInterval.HOUR, TransactionDataType.TRANSACTION, id + 1));
	}

	@Test
	public void cursorsMoveOverTheStoredIntervals() {
		TransactionCursorImpl latest = latest(web1, TransactionTreeInterval.MINUTE, TransactionDataType.TRANSACTION);
		assertTrue(latest.isLatest());
		assertEquals(T2, latest.getStartTime());
		assertEquals(Availability.TRUE, latest.getAvailability());
		// The latest hour cursor starts 59 minutes before T2, so together with T2's own minute it
		// spans 60 minutes.
		assertEquals(T2 - 3_540_000, latest(web1, TransactionTreeInterval.HOUR, TransactionDataType.TRANSACTION).getStartTime());
		// previous skips the empty minutes between stored data: T2 goes to T1, then to OLD, then
		// to an unavailable cursor.
		TransactionCursorImpl previous = (TransactionCursorImpl) factory.previous(latest);
		assertEquals(T1, previous.getStartTime());
		TransactionCursorImpl old = (TransactionCursorImpl) factory.previous(previous);
		assertEquals(OLD, old.getStartTime());
		TransactionCursorImpl none = (TransactionCursorImpl) factory.previous(old);
		assertEquals(Availability.FALSE, none.getAvailability());
		assertEquals(T1, factory.next(old).getStartTime());
		// next from the latest cursor stays latest instead of moving past it.
		assertTrue(((TransactionCursorImpl) factory.next(previous)).isLatest());
		assertTrue(((TransactionCursorImpl) factory.next(latest)).isLatest());
		// A time inside OLD's minute gives the cursor that starts at OLD.
		assertEquals(OLD, factory.createCursorAt(web1, TransactionTreeInterval.MINUTE, TransactionDataType.TRANSACTION, OLD + 10_000).getStartTime());
		// Repositioning to the hour interval floors OLD to its hour.
		TransactionCursorImpl hour = (TransactionCursorImpl) factory.reposition(old, web1, TransactionTreeInterval.HOUR);
		assertEquals(TransactionTreeInterval.HOUR.getFloorStartTime(OLD), hour.getStartTime());
		assertEquals(Availability.TRUE, hour.getAvailability());
		assertTrue(((TransactionCursorImpl) factory.reposition(latest, shop, TransactionTreeInterval.HOUR)).isLatest());
		// no data, and data too old to be the latest
		TransactionCursorImpl idleCursor = latest(idle, TransactionTreeInterval.MINUTE, TransactionDataType.TRANSACTION);
		// idle has no data, and stale has only OLD, which is too old to be its latest.
		assertEquals(Availability.FALSE, idleCursor.getAvailability());
		assertEquals(Availability.FALSE, latest(stale, TransactionTreeInterval.MINUTE, TransactionDataType.TRANSACTION).getAvailability());
		// An unavailable cursor still returns a tree, with an empty root.
		assertEquals(0, factory.getTreeData(idleCursor, false, false).getTransactionTree().getChildCount());
		TestServer.set("devMode", true);
		try {
			// In dev mode, cursors on older data report DEV_MODE instead of TRUE or FALSE; the
			// third cursor here lands on OLD.
			assertEquals(Availability.DEV_MODE, ((TransactionCursorImpl) factory.createCursorAt(web1, TransactionTreeInterval.DAY, TransactionDataType.TRANSACTION, OLD)).getAvailability());
			assertEquals(Availability.DEV_MODE, ((TransactionCursorImpl) factory.createCursorAt(stale, TransactionTreeInterval.MINUTE, TransactionDataType.TRANSACTION, OLD)).getAvailability());
			assertEquals(Availability.DEV_MODE, ((TransactionCursorImpl) factory.previous(previous)).getAvailability());
		} finally {
			// The flag is removed as the system property torrenex.devMode, so later tests run
			// without it.
			System.clearProperty("torrenex.devMode");
		}
	}

	@Test
	public void dataPerVmAndGroup() {
		TransactionCursor minute = latest(web1, TransactionTreeInterval.MINUTE, TransactionDataType.TRANSACTION);
		TransactionTree tree = factory.getTreeData(minute, false, false).getTransactionTree();
		assertEquals(3, find(tree, "GET /orders", NodeStatus.NORMAL).getCount());
		// The third flag merges status variants: the normal and slow GET /orders become one node,
		// so the 4 root children become 3.
		assertEquals(3, factory.getTreeData(minute, false, true).getTransactionTree().getChildCount());
		TransactionCursor hour = latest(web1, TransactionTreeInterval.HOUR, TransactionDataType.TRANSACTION);
		// The hour window holds T1 and T2, each with 3 normal plus 1 slow, giving 8.
		assertEquals(8, find(factory.getTreeData(hour, false, true).getTransactionTree(), "GET /orders", NodeStatus.NORMAL).getCount());
		TransactionTree hotspots = factory.getFlatTreeData(minute, false, false).getTransactionTree();
		TransactionTree first = hotspots.iterator().next();
		assertEquals("GET /orders", first.getName());
		assertEquals(5000, first.getTime());
		// In the flat tree a hotspot's children are its callers: OrderService.list's 2000 is
		// attributed to GET /orders.
		assertEquals(2000, find(find(hotspots, "OrderService.list", NodeStatus.NORMAL), "GET /orders", NodeStatus.NORMAL).getTime());
		ProbeHotspots jpa = factory.getHotspots(minute, false, TorrenexProbe.JPA.getProbeType());
		assertEquals(1, jpa.getHotspots().size());
		assertEquals(2, jpa.getHotspots().get(0).count);
		assertEquals("GET /orders", jpa.getHotspots().get(0).caller.get(0).transaction);
		List<String> names = new ArrayList<>();
		for (TransactionInfo info : factory.getTransactionInfos(hour))
			names.add(info.getName());
		// Only the two named transactions are listed, not the execution-site nodes.
		assertEquals("[GET /orders, OrderService.list]", names.toString());
		EndUserData endUser = factory.getEndUserData(latest(web1, TransactionTreeInterval.HOUR, TransactionDataType.END_USER));
		assertEquals("Chrome", endUser.getEndUsers().get(0).name);
		// T1 and T2 each add 2 to the Chrome root, giving 4 for the hour.
		assertEquals(4, endUser.getEndUsers().get(0).count);
		// the group: one node per VM, the pool's two VMs under one
		TransactionCursor group = latest(shop, TransactionTreeInterval.HOUR, TransactionDataType.TRANSACTION);
		TransactionTree groupTree = factory.getTreeData(group, false, true).getTransactionTree();
		// One child for web1 and one for the pool, which holds p1 and p2 under a single node.
		assertEquals(2, groupTree.getChildCount());
		TransactionTree poolNode = find(groupTree, "shop/pool", NodeStatus.NORMAL);
		// p1 and p2 each store the inventory site with count 2, giving 4 in the pool node.
		assertEquals(4, find(poolNode, INVENTORY.toString(), NodeStatus.NORMAL).getCount());
		ProbeHotspots mongo = factory.getHotspots(group, true, TorrenexProbe.MONGODB.getProbeType());
		assertEquals("find stock", mongo.getHotspots().get(0).description);
		// "find stock" is stored with 600 by each of p1 and p2, giving 1200.
		assertEquals(1200, mongo.getHotspots().get(0).time);
		assertEquals(3, mongo.getVmCount());
		TransactionTree p1Tree = factory.getTreeData(latest(p1, TransactionTreeInterval.MINUTE, TransactionDataType.TRANSACTION), true, true).getTransactionTree();
		assertEquals("shop/web1", find(p1Tree, INVENTORY.toString(), NodeStatus.NORMAL).getCaller());
		TransactionTree overdue = factory.getFlatTreeData(latest(web1, TransactionTreeInterval.HOUR, TransactionDataType.OVERDUE), false, false).getTransactionTree();
		// T1 and T2 each store 9000 for GET /report, giving 18000 in the hour.
		assertEquals(18000, find(overdue, "GET /report", NodeStatus.NORMAL).getTime());
	}

	private static String get(String path, String accept) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(api + path).openConnection();
		connection.setRequestProperty("Accept", accept);
		// The credentials are those of the admin user the fixture inserts into the users table.
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes(StandardCharsets.UTF_8)));
		// The path is the failure message, so a non-200 response names the endpoint that failed.
		assertEquals(path, 200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void restEndpoints() throws Exception {
		String json = get("/transactions/callTree?vm=shop/web1&interval=minute", "application/json");
		// The minute view keeps the slow GET /orders as its own node with count 1 and time 5000.
		assertTrue(json, json.contains("\"name\":\"GET /orders\",\"type\":\"TRANSACTION\",\"status\":\"SLOW\",\"count\":1,\"time\":5000"));
		assertTrue(json, json.contains("\"cursorStart\":" + T2));
		String merged = get("/transactions/callTree?vm=shop/web1&interval=minute&mergePolicies=true", "application/json");
		// Merging adds normal and slow: counts 3+1 = 4 and times 3000+5000 = 8000.
		assertTrue(merged, merged.contains("\"name\":\"GET /orders\",\"type\":\"TRANSACTION\",\"status\":\"NORMAL\",\"count\":4,\"time\":8000"));
		String xml = get("/transactions/callTree?group=shop&removeOrigins=false", "application/xml");
		assertTrue(xml, xml.contains("<name>shop/pool</name>"));
		// %23 is the URL encoding of '#', addressing the pool VM named shop/pool#1. The text
		// format writes nested fields as dotted keys, each followed by a comma and the value.
		String text = get("/transactions/hotSpots?vm=shop/pool%231&interval=minute", "text/plain");
		assertTrue(text, text.contains("tree.node.0.name,Inventory.check"));
		assertTrue(get("/transactions/overdue?vm=shop/web1", "application/xml").contains("<name>GET /report</name>"));
		String endUser = get("/transactions/endUser?group=shop", "text/plain");
		assertTrue(endUser, endUser.contains("endUser.endUsers.0.name,Chrome"));
		String probe = get("/probeHotSpots/jpa?group=shop&interval=minute", "application/json");
		// The minute view holds only T2's JPA payload from web1: count 2, time 1000.
		assertTrue(probe, probe.contains("\"description\":\"SELECT o FROM Order o\",\"count\":2,\"time\":1000"));
	}
}
