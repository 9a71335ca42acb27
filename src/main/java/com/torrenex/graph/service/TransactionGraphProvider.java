/*
 * Builds a VM-level call graph for a transaction cursor and serves the tree and call-site data
 * behind its vertices and edges. buildGraph passes each loaded VM tree to GraphCollector. The
 * collector turns a tree's top-level call sites into caller-to-VM edges and its shown probe
 * payloads into VM-to-payload edges. buildGraph then prunes vertices that have no loaded tree, the
 * edges that touch them, and self-loops. The vertex and edge queries load trees for the callee
 * side through collectTree and filter them by the caller side's VMs from resolveVms. They either
 * keep the matching top-level nodes or total call sites with CallSiteCounter. Payload descriptions
 * map to short ids kept in provider-wide state that outlives each graph.
 */
package com.torrenex.graph.service;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.recording.TorrenexProbe;
import com.torrenex.agent.payload.CallerEntry;
import com.torrenex.agent.core.probes.callsites.CallSiteInfo;
import com.torrenex.agent.tree.TransactionTreeVisitor;
import com.torrenex.common.cursor.CallSiteCursor;
import com.torrenex.common.cursor.CallSiteStats;
import com.torrenex.common.cursor.TransactionCursorImpl;
import com.torrenex.data.graph.ContainerEdge;
import com.torrenex.data.graph.ContainerVertex;
import com.torrenex.data.graph.ContainerVertexType;
import com.torrenex.data.graph.TransactionGraph;
import com.torrenex.data.graph.TransactionVertex;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionData;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.data.vmdata.VM;
import com.torrenex.server.api.TransactionDataProvider;
import com.torrenex.sampling.TransactionLoader;
import com.torrenex.server.transactions.tree.LoadedTreeData;
import com.torrenex.snapshot.cache.VmRegistry;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * There is one instance, so shortIds and nextShortId are shared by every graph it builds, and
 * toShortId synchronizes access to them.
 */
@Singleton
public class TransactionGraphProvider implements TransactionDataProvider {
	
	@Inject
	VmRegistry vmRegistry;
	@Inject
	TransactionLoader transactionLoader;
	@Inject
	TransactionCursorFactory cursorFactory;

	/**
	 * Maps each full payload description to its short id; it is never cleared, so a description
	 * keeps the same id across graphs.
	 */
	private Map<String, String> shortIds = new HashMap<String, String>();
	private int nextShortId = 1;

	@Override
	public TransactionGraph buildGraph(TransactionCursor treeCursor) {
		final GraphCollector collector = new GraphCollector();
		// The loader hands trees to the collector, whose createTree and finishTree fill its
		// vertex, edge, member and loaded-VM collections.
		transactionLoader.loadAllTrees((TransactionCursorImpl) treeCursor, true, collector);
		// group vertices without member VMs and VM vertices without a loaded tree are dropped
		Set<String> emptyIds = new HashSet<String>();
		// Records the member count in the group's description (a group with 3 VMs reads "name (3
		// VMs)"); a group without members has no entry here and is dropped in the next pass.
		for (Map.Entry<ContainerVertex, Collection<Long>> vertexEntry : collector.groupMembers.asMap().entrySet()) {
			int size = vertexEntry.getValue().size();
			if (size > 0) {
				// The suffix is added only here, after loading, because getOrAddVertex rewrites
				// the description each time a non-null one is passed during collection.
				vertexEntry.getKey().description = new StringBuilder()
						.append(vertexEntry.getKey().description)
						.append(" (")
						.append(size)
						.append(" VMs)").toString();
			} else {
				emptyIds.add(vertexEntry.getKey().id);
			}
		}
		for (String id : emptyIds) {
			collector.vertexById.remove(id);
		}
		// Drops vertices that appeared only as callers, for example the vertex of a VM that called
		// into a loaded VM but got no tree of its own through createTree.
		for (Iterator<Map.Entry<String, ContainerVertex>> it = collector.vertexById.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, ContainerVertex> vertexEntry = it.next();
			if (vertexEntry.getValue().getVertexType() == ContainerVertexType.VM) {
				if (!collector.vmIds.contains(vertexEntry.getValue().getVMId())) {
					emptyIds.add(vertexEntry.getKey());
					it.remove();
				}
			} else if (vertexEntry.getValue().getVertexType() == ContainerVertexType.GROUP && !collector.groupMembers.containsKey(vertexEntry.getValue())) {
				// A group vertex created only as the caller side has no member with a loaded tree.
				emptyIds.add(vertexEntry.getKey());
				it.remove();
			}
		}
		// Edges and transaction vertices that refer to any dropped id are removed too, so the
		// returned graph has no dangling ids.
		if (!emptyIds.isEmpty()) {
			for (Iterator<ContainerEdge> it = collector.edgeByKey.keySet().iterator(); it.hasNext();) {
				ContainerEdge edge = it.next();
				if (emptyIds.contains(edge.startNode) || emptyIds.contains(edge.endNode)) {
					it.remove();
				}
			}
			for (Iterator<TransactionVertex> it = collector.txVertexByKey.keySet().iterator(); it.hasNext();) {
				TransactionVertex vertex = it.next();
				if (emptyIds.contains(vertex.getContainerVertex().id)) {
					it.remove();
				}
			}
		}
		// Removes self-loops, such as a call between two instances of one pool, since both
		// instances map to the pool's group vertex.
		for (Iterator<ContainerEdge> it = collector.edgeByKey.keySet().iterator(); it.hasNext();) {
			ContainerEdge edge = it.next();
			if (edge.startNode != null && edge.startNode.equals(edge.endNode)) {
				it.remove();
			}
		}
		return new TransactionGraph(
				collector.vertexById, 
				collector.edgeByKey.keySet(), 
				collector.txVertexByKey.keySet());
	}

	// maps payload identifiers to compact sequential ids
	private synchronized String toShortId(String fullId) {
		// A null description gets a null id.
		if (fullId == null) {
			return null;
		}
		String shortId = shortIds.get(fullId);
		if (shortId == null) {
			// Ids are issued as "1", "2" and so on, in the order descriptions are first seen.
			shortId = Integer.toString(nextShortId++);
			shortIds.put(fullId, shortId);
		}
		return shortId;
	}

	@Override
	public TransactionTreeData getTreeData(TransactionCursor cursor,
			ContainerVertex vertex) {
		// The world vertex stands for callers outside any known VM, so the tree is loaded for the
		// default VM and call-site nodes are dropped, leaving only the entry points, whose totals
		// the root takes.
		if (vertex.getVertexType() == ContainerVertexType.WORLD) {
			TransactionCursorImpl treeCursor = (TransactionCursorImpl) cursor;
			TransactionTree rootNode = new TransactionTree();
			// When getDefaultVm returns null, collectTree loads all trees instead.
			LoadedTreeData treeData = collectTree(rootNode, treeCursor, vmRegistry.getDefaultVm());
			for (Iterator<TransactionTree> it = rootNode.iterator(); it.hasNext();) {
				TransactionTree node = it.next();
				if (node.isExecutionSite()) {
					it.remove();
				}
			}
			rootNode.sumChildren();
			return new TreeDataAssembler(treeCursor, rootNode, new long[0], treeData.getVmCount(), treeData.getTreeCount(), null).assemble(true, true);
		}
		VM vm = vmRegistry.getVm(vertex.getVMId());
		if (vm != null) {
			// setVm acts on the copy, so the caller's cursor keeps its VM.
			TransactionCursorImpl treeCursor = ((TransactionCursorImpl) cursor).copy();
			treeCursor.setVm(vm);
			return cursorFactory.getTreeData(treeCursor, true, true);
		}
		// A vertex whose VM id is not registered yields null.
		return null;
	}

	@Override
	public TransactionData getData(TransactionCursor treeCursor, ContainerVertex vertex) {
		// The vertex is the callee side, with no caller restriction.
		return loadData(treeCursor, null, vertex, TransactionCursorImpl.Grouping.SINGLE);
	}

	@Override
	public TransactionTreeData getVmTreeData(TransactionCursor treeCursor, ContainerVertex vertex) {
		if (vertex.getVertexType().containsVms()) {
			// The vertex is the caller side and there is no callee, so loadData takes the
			// call-site branch over all loaded trees.
			return (TransactionTreeData) loadData(treeCursor, vertex, null, TransactionCursorImpl.Grouping.MISSING);
		}
		return null;
	}

	@Override
	public TransactionData getDataBetween(TransactionCursor treeCursor, ContainerVertex vertex1, ContainerVertex vertex2) {
		if (vertex1 == null || vertex2 == null) {
			return null;
		} else if (!vertex1.getVertexType().containsVms()) {
			return null;
		} else {
			return loadData(treeCursor, vertex1, vertex2, TransactionCursorImpl.Grouping.MISSING);
		}
	}

	/**
	 * vm1 is the caller side and vm2 the callee side; either may be null.
	 */
	private TransactionData loadData(TransactionCursor cursor, ContainerVertex vm1, ContainerVertex vm2, TransactionCursorImpl.Grouping loadMode) {
		VM vm = vm1 == null ? null : vmRegistry.getVm(vm1.getVMId());
		// A probe callee is answered from transaction data for that probe type, on the caller's VM
		// or, failing that, the cursor's own VM.
		if (vm2 != null && vm2.getVertexType() == ContainerVertexType.PROBE) {
			TransactionCursorImpl treeCursor = ((TransactionCursorImpl) cursor).copy();
			treeCursor.setVm(vm == null ? cursor.getVm() : vm);
			String description = vm2.description;
			if (vm2.id.length() == 2) {
				description = null;
			}
			return cursorFactory.getTransactionData(treeCursor,
					true, true,
					vm2.getProbe().getProbeType(), description);
		} else {
			// Loads the callee VM's trees (all trees when vm2 is null or unregistered), then sums
			// every execution-site node whose call site resolves to a VM in the caller's set, one
			// total per call site; the totals seed a CallSiteCursor grouped by loadMode.
			VM calleeVm = vm2 == null ? null : vmRegistry.getVm(vm2.getVMId());
			TransactionTree rootNode = new TransactionTree();
			collectTree(rootNode, (TransactionCursorImpl) cursor, calleeVm);
			CallSiteCounter counter = new CallSiteCounter(vm, cursor);
			rootNode.visit(counter);
			CallSiteCursor callSiteCursor = new CallSiteCursor(
					(TransactionCursorImpl) cursor, 
					counter.statsByCallSite, loadMode);
			// The VM set here is the caller's, or the cursor's own when vm1 is null or
			// unregistered.
			callSiteCursor.setVm(vm == null ? cursor.getVm() : vm);
			return cursorFactory.getTreeData(callSiteCursor, true, true);
		}
	}

	@Override
	public TransactionTreeData getTreeDataBetween(
			TransactionCursor cursor,
			ContainerVertex vm1, ContainerVertex vm2) {
		// vm1 and vm2 must not be null. The tree is loaded for the callee vm2, then top-level
		// nodes are kept only when their call site comes from vm1's VMs, and the root takes their
		// totals.
		VM vm = vmRegistry.getVm(vm2.getVMId());
		if (vm != null) {
			TransactionCursorImpl treeCursor = ((TransactionCursorImpl) cursor).copy();
			TransactionTree rootNode = new TransactionTree();
			LoadedTreeData treeData = collectTree(rootNode, treeCursor, vm);
			VM expectedVm = vmRegistry.getVm(vm1.getVMId());
			// expectedVms is null when vm1's VM is not registered.
			Set<VM> expectedVms = resolveVms(expectedVm, cursor);
			for (Iterator<TransactionTree> it = rootNode.iterator(); it.hasNext();) {
				TransactionTree node = it.next();
				VM nodeVm = findCallSiteVm(node);
				// With null expectedVms, only nodes whose call site has no VM stay. Otherwise, if
				// vm1 is pool P with members A and B, the set is {A, B, P}: a node called from B
				// stays, and one called from C or from no VM is dropped.
				if (expectedVms == null ? nodeVm != null : !expectedVms.contains(nodeVm)) {
					it.remove();
				}
			}
			rootNode.sumChildren();
			return new TreeDataAssembler(treeCursor, rootNode, new long[0], treeData.getVmCount(), treeData.getTreeCount(), null).assemble(true, true);
		}
		return null;
	}

	private VM findCallSiteVm(TransactionTree node) {
		// Only execution-site nodes carry a call site; the result is also null when the call
		// site's VM key is not registered.
		if (node.isExecutionSite()) {
			CallSiteInfo callSite = TransactionTree.getCallSite(node.getInfo());
			if (callSite != null) {
				return vmRegistry.getVmByKey(callSite.getVmKey());
			}
		}
		return null;
	}

	private LoadedTreeData collectTree(TransactionTree rootNode, TransactionCursorImpl treeCursor, VM vm) {
		TransactionLoader.TreeLoadBuilder treeLoadBuilder = new TransactionLoader.TreeLoadBuilder(rootNode);
		if (vm != null) {
			Set<VM> vms;
			// A group is expanded to its members through the loader; unlike resolveVms, the group
			// VM itself is not added.
			if (vm.isGroupNode()) {
				vms = transactionLoader.getGroupMembers(treeCursor, vm.getQualifiedIdentifier());
			} else {
				vms = Collections.singleton(vm);
			}
			transactionLoader.loadVmTrees(vms, treeCursor, true, treeLoadBuilder);
		} else {
			// A null VM means no restriction, so every tree for the cursor is loaded.
			transactionLoader.loadAllTrees(treeCursor, true, treeLoadBuilder);
		}
		return treeLoadBuilder.getTreeData();
	}

	/**
	 * Returns null for a null VM, which callers read as "no VM restriction". A group's set holds
	 * the group too, since a pool is the VM its instances' call sites resolve to.
	 */
	private Set<VM> resolveVms(VM potentialGroupNode, TransactionCursor baseCursor) {
		if (potentialGroupNode != null) {
			if (potentialGroupNode.isGroupNode()) {
				Set<VM> vms = transactionLoader.getGroupMembers(baseCursor, potentialGroupNode.getQualifiedIdentifier());
				vms.add(potentialGroupNode);
				return vms;
			} else {
				return Collections.singleton(potentialGroupNode);
			}
		}
		return null;
	}

	private class CallSiteCounter implements TransactionTreeVisitor.TreeVisitorCallbacks {

		private Set<VM> allowedVms;
		/**
		 * Count and time totals per distinct call site, keyed by CallSiteInfo equality; loadData
		 * reads them after the visit.
		 */
		Map<CallSiteInfo, CallSiteStats> statsByCallSite = new HashMap<CallSiteInfo, CallSiteStats>();

		private CallSiteCounter(VM vm, TransactionCursor baseCursor) {
			// A null set means call sites from any registered VM are counted.
			allowedVms = TransactionGraphProvider.this.resolveVms(vm, baseCursor);
		}

		@Override
		public void postVisit(TransactionTreeVisitor node) throws Exception {
			finishCallSite((TransactionTree) node);
		}

		public void finishCallSite(TransactionTree visitedNode) throws Exception {
		}

		@Override
		public boolean preVisit(TransactionTreeVisitor node) throws Exception {
			return countCallSite((TransactionTree) node);
		}

		public boolean countCallSite(TransactionTree visitedNode) throws Exception {
			if (visitedNode.isExecutionSite()) {
				CallSiteInfo callSite = TransactionTree.getCallSite(visitedNode.getInfo());
				if (callSite != null) {
					VM vm = vmRegistry.getVmByKey(callSite.getVmKey());
					// Call sites whose VM key is not registered are skipped, even when there is no
					// VM restriction.
					if (vm != null && (allowedVms == null || allowedVms.contains(vm))) {
						CallSiteStats stats = statsByCallSite.get(callSite);
						if (stats == null) {
							stats = new CallSiteStats(callSite);
							statsByCallSite.put(callSite, stats);
						}
						stats.addValues(visitedNode.getCount(), visitedNode.getTime());
					}
				}
			}
			return true;
		}
	}

	/**
	 * Builds the container graph while trees load, one VM tree at a time. createTree sets
	 * rootVertex and rootTree, and finishTree reads them, so calls must come in that order and one
	 * after the other.
	 */
	private class GraphCollector extends TransactionLoader.TreeVisitorBase {
		private TransactionTree rootTree;
		private ContainerVertex rootVertex;
		/**
		 * Container vertices by id; buildGraph prunes this map and passes it into the graph.
		 */
		private Map<String, ContainerVertex> vertexById = new HashMap<String, ContainerVertex>();
		/**
		 * Each edge is mapped to itself, so a lookup with the template returns the stored instance
		 * whose totals accumulate.
		 */
		private Map<ContainerEdge, ContainerEdge> edgeByKey = new HashMap<ContainerEdge, ContainerEdge>();
		private Map<TransactionVertex, TransactionVertex> txVertexByKey = new HashMap<TransactionVertex, TransactionVertex>();
		/**
		 * Templates are re-initialized for every lookup and are never stored, because a stored key
		 * that changed later would break the maps.
		 */
		private ContainerVertex vertexTemplate = new ContainerVertex();
		private ContainerEdge edgeTemplate = new ContainerEdge();
		/**
		 * Group vertex to the ids of VMs whose own trees were loaded under it; caller-side lookups
		 * add nothing here.
		 */
		private Multimap<ContainerVertex, Long> groupMembers = HashMultimap.create();
		private TransactionVertex txVertexTemplate = new TransactionVertex();
		/**
		 * Ids of VMs that got a tree; buildGraph keeps VM vertices only for these.
		 */
		private Set<Long> vmIds = new HashSet<Long>();

		private ContainerVertex getOrAddVertex(ContainerVertex match, String description,
				String groupId) {
			ContainerVertex vertex = vertexById.get(match.id);
			if (vertex == null) {
				vertex = new ContainerVertex(match.id);
				vertexById.put(vertex.id, vertex);
			}
			// A null description or groupId keeps the earlier value, so a lookup that passes nulls
			// leaves an existing vertex's name and group intact.
			if (description != null) {
				vertex.description = description;
			}
			if (groupId != null) {
				vertex.groupId = groupId;
			}
			return vertex;
		}

		private ContainerEdge getOrAddEdge(ContainerVertex startNode, ContainerVertex endNode) {
			ContainerEdge edge = edgeByKey
					.get(edgeTemplate.init(startNode.id, endNode.id));
			if (edge == null) {
				// A fresh instance is stored because edgeTemplate is re-initialized on the next
				// lookup.
				edge = new ContainerEdge().init(startNode.id, endNode.id);
				edgeByKey.put(edge, edge);
			}
			return edge;
		}

		private TransactionVertex getOrAddTxVertex(TransactionVertex match) {
			TransactionVertex vertex = txVertexByKey.get(match);
			if (vertex == null) {
				vertex = new TransactionVertex().init(
						match.getContainerVertex(), match.getTransactionName(),
						match.isCallSite());
				txVertexByKey.put(vertex, vertex);
			}
			return vertex;
		}

		@Override
		public TransactionTree createTree(long vmId, boolean detailed) {
			VM vm = vmRegistry.getVm(vmId);
			vmIds.add(vmId);
			// groupMember is true here, so this loaded VM counts toward its group's VM total.
			rootVertex = vertexForVm(vmId, vm, true);
			rootTree = new TransactionTree();
			return rootTree;
		}

		private ContainerVertex vertexForVm(long vmId, VM vm, boolean groupMember) {
			// A pooled VM's group is its parent pool, looked up by identifier.
			VM groupVm = vm != null && vm.getType() == VmType.POOLED ? vmRegistry.getVmByIdentifier(vm.getParentIdentifier()) : null;
			// A pool, the VM its instances' call sites resolve to, is its own group's vertex.
			if (vm != null && vm.getType() == VmType.POOL) {
				groupVm = vm;
			}
			// A pooled VM whose pool is not registered gets a vertex of its own.
			if (groupVm != null) {
				ContainerVertex vertex = getOrAddVertex(vertexTemplate.initGroup(groupVm.getId()), groupVm != null ? groupVm.getName() : null, groupVm != null ? groupVm.getGroupName() : null);
				if (groupMember) {
					// groupMembers is a HashMultimap, so a repeated vmId counts once.
					groupMembers.put(vertex, vmId);
				}
				return vertex;
			} else {
				return getOrAddVertex(vertexTemplate.initVM(vmId), vm != null ? vm.getName() : null, vm != null ?  vm.getGroupName() : null);
			}
		}

		@Override
		protected void finishTree(long vmId, boolean detailed) {
			rootTree.visit(new TransactionTreeVisitor.TreeVisitorCallbacks() {

				private boolean inRoot;

				public void endTree(TransactionTree visitedNode) throws Exception {
				}

				public boolean addTreeStats(TransactionTree visitedNode) throws Exception {
					// Each top-level node is an entry into this VM; its caller vertex is the
					// call-site VM's vertex, or the world vertex when no VM resolves.
					if (visitedNode.getParent() == rootTree) {
						VM vm = findCallSiteVm(visitedNode);
						ContainerVertex vertex;
						if (vm != null) {
							// groupMember is false, so a caller VM neither joins a group's member
							// count nor counts as loaded.
							vertex = vertexForVm(vm.getId(), vm, false);
							vertex.outgoingToVm = true;
							rootVertex.incomingFromVm = true;
						} else {
							vertex = getOrAddVertex(
									vertexTemplate.initWorld(), 
									null, null);
						}
						ContainerEdge edge = getOrAddEdge(vertex, rootVertex);
						edge.addValues(visitedNode.getCount(), visitedNode.getTime());
						// inRoot is never reset during the visit, so payloads are read from this
						// node and every node visited after it, but not from the root itself,
						// whose parent is not rootTree.
						inRoot = true;
					}
					if (inRoot) {
						for (CallerEntry payload : visitedNode.getPayloads()) {
							TorrenexProbe probe = TorrenexProbe.getByType(payload.getType());
							// Only probe types flagged for the graph produce vertices, one per
							// probe and short id of the payload description.
							if (probe != null && probe.isShowInGraph()) {
								ContainerVertex vertex = getOrAddVertex(
										vertexTemplate.initPayload(probe, toShortId(payload.getDescription())),
										probe.getVerboseGraphDescription(payload.getDescription()),
										null);
								vertex.incomingFromVm = true;
								ContainerEdge edge = getOrAddEdge(rootVertex, vertex);
								edge.addValues(payload.getCount(), payload.getTime());
							}
						}
					}
					return true;
				}

				@Override
				public void postVisit(TransactionTreeVisitor node)
						throws Exception {
					endTree((TransactionTree) node);
				}

				@Override
				public boolean preVisit(TransactionTreeVisitor node)
						throws Exception {
					return addTreeStats((TransactionTree) node);
				}
			});
			// Cleared so that a visit without a new createTree fails instead of reusing the
			// previous VM's tree.
			rootTree = null;
		}
	}
}
