package com.torrenex.graph.service;

import com.torrenex.common.cursor.TransactionCursorImpl;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.snapshot.cache.VmRegistry;

// Tree data of a tree the graph provider loaded itself: vmCount and treeCount are the VM and tree
// counts of its LoadedTreeData.
class TreeDataAssembler extends CursorResult {

  TreeDataAssembler(TransactionCursorImpl cursor, TransactionTree root, long[] intervalStarts, int vmCount, int treeCount, VmRegistry vmRegistry) {
    super(cursor, root, intervalStarts, vmCount, treeCount, vmRegistry);
  }

  TransactionTreeData assemble(boolean removeEmpty, boolean merge) {
    // Takes removeEmpty first and merge second, the order of getTreeData. getFlatTreeData takes
    // them the other way round.
    return getTreeData(removeEmpty, merge);
  }
}
