/*
 * Serves the owner's captured tree for every load request, whatever the id, and records each
 * handled transaction's start time in the owner before the base class handles it.
 */
package com.torrenex.sampling;

import com.torrenex.data.transactions.TransactionTree;

class StoredTreeView extends TransactionLoader.TreeVisitorBase {
    final TransactionLoader.TreeCapture owner;

    StoredTreeView(TransactionLoader.TreeCapture owner) {
        this.owner = owner;
    }

    @Override
    public TransactionTree loadTree(long treeId, boolean merged) {
        return owner.tree;
    }

    @Override
    public void handleTransaction(long id, boolean overdue, long start, long duration) throws Exception {
        owner.time = start;
        super.handleTransaction(id, overdue, start, duration);
    }
}
