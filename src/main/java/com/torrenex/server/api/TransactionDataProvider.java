package com.torrenex.server.api;

import com.torrenex.data.graph.ContainerVertex;
import com.torrenex.data.graph.TransactionGraph;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionData;
import com.torrenex.data.transactions.TransactionTreeData;

/**
 * The transaction graph of a cursor's interval and the data behind its vertices and edges.
 */
public interface TransactionDataProvider {
	TransactionGraph buildGraph(TransactionCursor cursor);

	/**
	 * The tree of a VM or group vertex, or for the world vertex the entry points called from
	 * outside any VM; null for an unknown VM.
	 */
	TransactionTreeData getTreeData(TransactionCursor cursor, ContainerVertex vertex);

	/**
	 * For a payload vertex its probe hot spots (ProbeHotspots).
	 */
	TransactionData getData(TransactionCursor cursor, ContainerVertex vertex);

	/**
	 * The trees of the vertex's VMs with the counts and times of the calls they made to other VMs.
	 */
	TransactionTreeData getVmTreeData(TransactionCursor cursor, ContainerVertex vertex);

	/**
	 * The data of the edge from vertex1 to vertex2: the caller's trees weighted by the calls, or for
	 * a payload vertex the payload's hot spots; null if a vertex is null.
	 */
	TransactionData getDataBetween(TransactionCursor cursor, ContainerVertex vertex1, ContainerVertex vertex2);

	/**
	 * The callee's (vertex2) entry points called from vertex1.
	 */
	TransactionTreeData getTreeDataBetween(TransactionCursor cursor, ContainerVertex vertex1, ContainerVertex vertex2);
}
