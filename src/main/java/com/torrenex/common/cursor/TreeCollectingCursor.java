package com.torrenex.common.cursor;

import com.torrenex.agent.core.probes.callsites.CallSiteInfo;
import com.torrenex.data.transactions.TransactionTree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A cursor that also receives each stored tree of the VMs in its VM or group, one by one, with
 * the names of their call sites.
 */
public class TreeCollectingCursor extends TransactionCursorImpl {
	public interface CallSiteNameResolver {
		String resolveName(CallSiteInfo callSite);
	}

	private final boolean detailed;
	private final List<TransactionTree> trees = new ArrayList<>();
	private final Map<CallSiteInfo, String> callSiteNames = new LinkedHashMap<>();

	/**
	 * detailed: whether the trees keep their call sites.
	 */
	public TreeCollectingCursor(TransactionCursorImpl base, boolean detailed) {
		super(base);
		this.detailed = detailed;
	}

	public boolean isDetailed() {
		return detailed;
	}

	public void addTree(CallSiteNameResolver resolver, TransactionTree tree) {
		trees.add(tree);
		tree.visit(new TransactionTree.TreeVisitorCallbacks() {
			@Override
			public boolean preVisit(com.torrenex.agent.tree.TransactionTreeVisitor node) {
				for (CallSiteInfo callSite : ((TransactionTree) node).getCallSites())
					callSiteNames.computeIfAbsent(callSite, resolver::resolveName);
				return true;
			}

			@Override
			public void postVisit(com.torrenex.agent.tree.TransactionTreeVisitor node) {
			}
		});
	}

	public List<TransactionTree> getTrees() {
		return trees;
	}

	public Map<CallSiteInfo, String> getCallSiteNames() {
		return callSiteNames;
	}
}
