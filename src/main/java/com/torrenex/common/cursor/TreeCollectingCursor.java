package com.torrenex.common.cursor;

import com.torrenex.agent.core.probes.callsites.CallSiteInfo;
import com.torrenex.agent.tree.TransactionTreeVisitor;
import com.torrenex.data.transactions.TransactionTree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * A cursor that also receives each stored tree of the VMs in its VM or group, one by one, with
 * the names of their call sites.
 */
public class TreeCollectingCursor extends TransactionCursorImpl {
	public interface CallSiteNameResolver {
		String resolveName(CallSiteInfo callSite);
	}

	private final boolean detailed;
	/**
	 * Returned as is, so callers see trees added later.
	 */
	private final List<TransactionTree> trees = new ArrayList<>();
	private final Map<CallSiteInfo, String> callSiteNames = new LinkedHashMap<>();

	/**
	 * detailed: whether the trees keep their call sites.
	 */
	public TreeCollectingCursor(TransactionCursorImpl base, boolean detailed) {
		super(base);
		// Only stored here; the trees are not filtered by it.
		this.detailed = detailed;
	}

	public boolean isDetailed() {
		return detailed;
	}

	/**
	 * Keeps the tree, and the name of each call site of its nodes, asked of the resolver once per
	 * call site.
	 */
	public void addTree(final CallSiteNameResolver resolver, TransactionTree tree) {
		// Added before names are resolved, so if the resolver throws, the tree stays with its
		// names incomplete.
		trees.add(tree);
		// If the resolver returns null, nothing is stored and the same call site is asked again
		// later.
		final Function<CallSiteInfo, String> resolve = new Function<CallSiteInfo, String>() {
			@Override
			public String apply(CallSiteInfo callSite) {
				return resolver.resolveName(callSite);
			}
		};
		tree.visit(new TransactionTreeVisitor.TreeVisitorCallbacks() {
			@Override
			public boolean preVisit(TransactionTreeVisitor node) {
				// Every node is cast to TransactionTree. A call site seen in many nodes or trees
				// is resolved once.
				for (CallSiteInfo callSite : ((TransactionTree) node).getCallSites())
					callSiteNames.computeIfAbsent(callSite, resolve);
				// True so that every node of the tree is visited.
				return true;
			}

			@Override
			public void postVisit(TransactionTreeVisitor node) {
			}
		});
	}

	/**
	 * The trees received, in the order they came.
	 */
	public List<TransactionTree> getTrees() {
		return trees;
	}

	/**
	 * The name of each call site of the trees received, in the order first seen.
	 */
	public Map<CallSiteInfo, String> getCallSiteNames() {
		return callSiteNames;
	}
}
