package com.torrenex.graph.service;

import com.torrenex.agent.core.probes.callsites.CallSiteInfo;
import com.torrenex.common.cursor.TreeCollectingCursor;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.sampling.TransactionLoader;

import java.sql.SQLException;

// Collects the trees of the VMs included in the cursor's VM and hands them to the cursor
class TreeCollector extends TransactionLoader.TreeVisitorBase {

  TransactionTree tree;
  final VmIdentifier identifier;
  final TreeCollectingCursor cursor;
  final TransactionCursorFactory factory;

  TreeCollector(TransactionCursorFactory factory, VmIdentifier identifier,
                TreeCollectingCursor cursor) {
    this.factory = factory;
    this.identifier = identifier;
    this.cursor = cursor;
  }

  @Override
  public TransactionTree createTree(long vmId, boolean detailed) {
    // Reset for every tree, so finishTree skips trees of VMs not included in the identifier or not
    // found by id.
    this.tree = null;
    final VM vm = this.factory.vmProvider.getVm(vmId);
    if (vm != null && vm.isIncluded(this.identifier)) {
      this.tree = new TransactionTree();
    }
    return this.tree;
  }

  @Override
  protected void finishTree(long vmId, boolean detailed) throws SQLException {
    if(this.tree != null) {
      // Call-site names are looked up through the factory's loader only when the cursor resolves
      // them.
      this.cursor.addTree(new TreeCollectingCursor.CallSiteNameResolver() {
        @Override
        public String resolveName(CallSiteInfo id) {
          return factory.dataService.getCallSiteName(id, false);
        }
      }, this.tree);
    }
  }
}
