package com.torrenex.data.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The graph of VMs, pool groups, the world and probe payloads that called each other in a cursor's
 * interval.
 */
public class TransactionGraph {
	private final Map<String, ContainerVertex> vertices;
	private final Collection<ContainerEdge> edges;

	public TransactionGraph(Map<String, ContainerVertex> vertices, Collection<ContainerEdge> edges, Collection<TransactionVertex> transactionVertices) {
		// The copies keep insertion order and shield the graph from later changes to the given map
		// and collection.
		this.vertices = new LinkedHashMap<>(vertices);
		this.edges = new ArrayList<>(edges);
	}

	public Collection<ContainerVertex> getVertices() {
		return vertices.values();
	}

	/**
	 * The vertex of that id, or null.
	 */
	public ContainerVertex getVertex(String id) {
		return vertices.get(id);
	}

	public Collection<ContainerEdge> getEdges() {
		// Returns the graph's own list, so changes to it change the graph.
		return edges;
	}

	/**
	 * The edge between the two vertex ids, or null.
	 */
	public ContainerEdge getEdge(String startNode, String endNode) {
		for (ContainerEdge edge : edges) {
			// A linear scan that matches only the vertex ids. It gives null when there is no such
			// edge.
			if (edge.equals(new ContainerEdge().init(startNode, endNode)))
				return edge;
		}
		return null;
	}
}
