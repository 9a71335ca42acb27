/*
 * Runs the transaction fixture against MySQL/MariaDB, started with true rather than false, and
 * checks the latest and previous cursors, tree data, the group graph and a tree-collecting cursor
 * over stored data. When TestServer.useMysql() is false, the Assume in class setup marks the test
 * as skipped instead of failed.
 */
package com.torrenex.graph;

import static com.torrenex.graph.TransactionFixture.*;
import static org.junit.Assert.assertEquals;

import com.torrenex.agent.config.VmType;
import com.torrenex.agent.core.probes.callsites.CallSiteInfo;
import com.torrenex.agent.tree.node.NodeStatus;
import com.torrenex.common.cursor.TransactionCursorImpl;
import com.torrenex.common.cursor.TreeCollectingCursor;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.graph.service.TransactionCursorFactory;
import com.torrenex.graph.service.TransactionGraphProvider;
import com.torrenex.server.TestServer;
import com.torrenex.snapshot.cache.VmRegistry;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Storing, browsing and the graph on MySQL/MariaDB (database torrenex_test_tx), skipped without one.
 */
public class TransactionsMysqlTest {
	@BeforeClass
	public static void startServer() throws Exception {
		Assume.assumeTrue(TestServer.useMysql());
		TransactionFixture.start(true);
	}

	@AfterClass
	public static void stopServer() {
		TransactionFixture.stop();
	}

	@Test
	public void storeBrowseAndGraph() throws Exception {
		TransactionCursorFactory factory = injector.getInstance(TransactionCursorFactory.class);
		TransactionCursor hour = factory.createLatestCursor(web1, TransactionTreeInterval.HOUR, TransactionDataType.TRANSACTION);
		// The latest minute cursor for web1 starts at T2, and stepping back twice from it reaches
		// OLD, as the check two lines down shows.
		assertEquals(T2, factory.createLatestCursor(web1, TransactionTreeInterval.MINUTE, TransactionDataType.TRANSACTION).getStartTime());
		// The hour cursor over web1 sees all 8 GET /orders requests.
		assertEquals(8, find(factory.getTreeData(hour, false, true).getTransactionTree(), "GET /orders", NodeStatus.NORMAL).getCount());
		assertEquals(OLD, factory.previous(factory.previous(factory.createLatestCursor(web1, TransactionTreeInterval.MINUTE, TransactionDataType.TRANSACTION))).getStartTime());
		TransactionCursor group = factory.createLatestCursor(shop, TransactionTreeInterval.HOUR, TransactionDataType.TRANSACTION);
		// A cursor over the whole shop group gives the same web1-to-pool edge count of 4 as the
		// in-memory graph test.
		assertEquals(4, injector.getInstance(TransactionGraphProvider.class).buildGraph(group).getEdge("V" + web1.getId(), "G" + pool.getId()).getCount());
		// a tree-collecting cursor on the group gets the trees of its VMs only (web1 twice, both pool
		// VMs), not those of a VM of another group, and the names of their call sites
		store(injector.getInstance(VmRegistry.class).register(new VmIdentifier(VmType.NAMED, PREFIX + "x/web1"), false), web1(T2, PREFIX + "x"));
		TreeCollectingCursor collecting = new TreeCollectingCursor((TransactionCursorImpl) group, true);
		// The returned tree data is not used. The call is made only so that the collecting cursor
		// fills its trees and call-site names.
		factory.getTreeData(collecting, false, true);
		assertEquals(4, collecting.getTrees().size());
		assertEquals(Map.of(new CallSiteInfo(VmType.NAMED, PREFIX + "/web1", "inventory"), "inventory", new CallSiteInfo(VmType.POOLED, PREFIX + "/pool", "peer"), "peer"),
				collecting.getCallSiteNames());
	}
}
