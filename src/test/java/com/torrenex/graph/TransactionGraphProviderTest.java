/*
 * Builds a transaction graph once per class from the fixture's last-hour cursor and checks its
 * vertices and edges, plus the data the provider returns for single vertices and for pairs of
 * vertices. Class setup starts the fixture, gets the provider and a cursor from the injector,
 * builds the graph and picks out three vertices that every test then reads. The graph, cursor and
 * vertices are static and shared by all tests. Teardown stops the fixture.
 */
package com.torrenex.graph;

import static com.torrenex.graph.TransactionFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrenex.agent.tree.node.NodeStatus;
import com.torrenex.data.graph.ContainerEdge;
import com.torrenex.data.graph.ContainerVertex;
import com.torrenex.data.graph.TransactionGraph;
import com.torrenex.data.transactions.ProbeHotspots;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.graph.service.TransactionCursorFactory;
import com.torrenex.graph.service.TransactionGraphProvider;

import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The graph of the last hour and the data behind its vertices and edges.
 */
public class TransactionGraphProviderTest {
	private static TransactionGraphProvider provider;
	private static TransactionCursor cursor;
	private static TransactionGraph graph;
	private static ContainerVertex web1Vertex, poolVertex, jpaVertex;

	@BeforeClass
	public static void startServer() throws Exception {
		TransactionFixture.start(false);
		provider = injector.getInstance(TransactionGraphProvider.class);
		// The first argument is null, and the graph built from this cursor then holds both web1
		// and the pool group, as buildGraph checks.
		cursor = injector.getInstance(TransactionCursorFactory.class).createLatestCursor(null, TransactionTreeInterval.HOUR, TransactionDataType.TRANSACTION);
		graph = provider.buildGraph(cursor);
		// Vertex ids are a letter prefix plus the registry id: "V" for a single VM and "G" for a
		// pool group.
		web1Vertex = graph.getVertex("V" + web1.getId());
		poolVertex = graph.getVertex("G" + pool.getId());
		// The JPA vertex has no id known in advance, so it is found by its description prefix. If
		// it is missing, get() throws and the whole class fails in setup.
		jpaVertex = graph.getVertices().stream().filter(vertex -> vertex.description.startsWith("JPA: ")).findFirst().get();
	}

	@AfterClass
	public static void stopServer() {
		TransactionFixture.stop();
	}

	@Test
	public void buildGraph() {
		// The vertex with id "W" is shown through toString and every other vertex through its
		// description. The TreeSet sorts them, so the expected text does not depend on the order
		// the graph returns.
		assertEquals("[JPA: SELECT o FROM Order o, MongoDB: find orders, MongoDB: find stock, W null, pool (2 VMs), web1]",
				new TreeSet<>(graph.getVertices().stream().map(vertex -> vertex.id.equals("W") ? vertex.toString() : vertex.description).collect(Collectors.toList())).toString());
		assertEquals("shop", web1Vertex.groupId);
		ContainerEdge world = graph.getEdge("W", web1Vertex.id);
		// Eight requests come in from outside, with 16000 in total, so each averages 2000.
		assertEquals(8, world.getCount());
		assertEquals(16000, world.getTime());
		assertEquals(4, graph.getEdge(web1Vertex.id, poolVertex.id).getCount());
		assertEquals(4, graph.getEdge(web1Vertex.id, jpaVertex.id).getCount());
		// There are five edges in all, and the next line checks that none of them starts and ends
		// at the same vertex.
		assertEquals(5, graph.getEdges().size());
		assertTrue(graph.getEdges().stream().noneMatch(edge -> edge.startNode.equals(edge.endNode)));
	}

	@Test
	public void dataOfVerticesAndEdges() {
		TransactionTree web1Tree = provider.getTreeData(cursor, web1Vertex).getTransactionTree();
		assertEquals(8, find(web1Tree, "GET /orders", NodeStatus.NORMAL).getCount());
		TransactionTree worldTree = provider.getTreeData(cursor, graph.getVertex("W")).getTransactionTree();
		assertEquals("[GET /orders]", worldTree.getChildren().stream().map(node -> ((TransactionTree) node).getName()).collect(Collectors.toList()).toString());
		ProbeHotspots jpa = (ProbeHotspots) provider.getData(cursor, jpaVertex);
		assertEquals(4, jpa.getHotspots().get(0).count);
		// The VM tree of web1 holds only 4 of the 8 GET /orders requests that getTreeData counted,
		// with 3000 of time.
		TransactionTree calls = provider.getVmTreeData(cursor, web1Vertex).getTransactionTree();
		assertEquals(4, find(calls, "GET /orders", NodeStatus.NORMAL).getCount());
		assertEquals(3000, find(calls, "GET /orders", NodeStatus.NORMAL).getTime());
		TransactionTree between = ((TransactionTreeData) provider.getDataBetween(cursor, web1Vertex, poolVertex)).getTransactionTree();
		assertEquals(4, find(between, "GET /orders", NodeStatus.NORMAL).getCount());
		// The hotspot of the edge from the pool to the "MongoDB: find stock" vertex is looked up
		// by description, because that vertex's id is not known.
		assertEquals(1200, ((ProbeHotspots) provider.getDataBetween(cursor, poolVertex, graph.getVertices().stream()
				.filter(vertex -> "MongoDB: find stock".equals(vertex.description)).findFirst().get())).getHotspots().get(0).time);
		TransactionTree entries = provider.getTreeDataBetween(cursor, web1Vertex, poolVertex).getTransactionTree();
		// Between web1 and the pool, only the INVENTORY entry is kept, and it is reached 4 times.
		assertEquals(1, entries.getChildCount());
		assertEquals(4, find(entries, INVENTORY.toString(), NodeStatus.NORMAL).getCount());
		assertEquals(1, provider.getTreeDataBetween(cursor, graph.getVertex("W"), web1Vertex).getTransactionTree().getChildCount());
		// unknown VM, null vertex
		assertNull(provider.getTreeData(cursor, new ContainerVertex().initVM(999_999)));
		assertNull(provider.getDataBetween(cursor, null, web1Vertex));
	}

	@Test
	public void filteredTreesTotalTheirKeptNodes() {
		assertRoot(8, 16000, provider.getTreeData(cursor, graph.getVertex("W")));
		assertRoot(4, 3000, provider.getTreeDataBetween(cursor, web1Vertex, poolVertex));
		assertRoot(8, 16000, provider.getTreeDataBetween(cursor, graph.getVertex("W"), web1Vertex));
		// A pool vertex paired with itself keeps the single 50-unit Inventory.check call that
		// poolCallsFromItsSecondInstance also finds.
		assertRoot(1, 50, provider.getTreeDataBetween(cursor, poolVertex, poolVertex));
	}

	/**
	 * Checks only the root of the returned tree. Its count and time must equal the totals of the
	 * nodes the filter kept.
	 */
	private static void assertRoot(long count, long time, TransactionTreeData data) {
		assertEquals(count, data.getTransactionTree().getCount());
		assertEquals(time, data.getTransactionTree().getTime());
	}

	@Test
	public void poolCallsFromItsSecondInstance() {
		TransactionTree calls = provider.getVmTreeData(cursor, poolVertex).getTransactionTree();
		assertEquals(1, calls.getChildCount());
		TransactionTree check = find(find(calls, INVENTORY.toString(), NodeStatus.NORMAL), "Inventory.check", NodeStatus.NORMAL);
		assertEquals(1, check.getCount());
		assertEquals(50, check.getTime());
		// getDataBetween with the same pool vertex at both ends returns the pool's calls to
		// itself, which here is one INVENTORY entry.
		TransactionTree between = ((TransactionTreeData) provider.getDataBetween(cursor, poolVertex, poolVertex)).getTransactionTree();
		assertEquals(1, between.getChildCount());
		assertEquals(50, find(find(between, INVENTORY.toString(), NodeStatus.NORMAL), "Inventory.check", NodeStatus.NORMAL).getTime());
	}
}
