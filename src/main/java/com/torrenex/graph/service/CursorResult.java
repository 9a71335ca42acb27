/*
 * Builds the views the graph service returns from one loaded tree: the full tree, a flat hot spot
 * list, probe payload hot spots and the set of transactions. The views that change nodes work on a
 * copy of the shared root; the others only read it. Each result passes through init, which stamps
 * it with the VM count, tree count and interval starts. The private visit helper walks the nodes
 * through the tree visitor, calling a predicate before each node's children.
 */
package com.torrenex.graph.service;

import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.recording.TorrenexProbe;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.core.probes.callsites.CallSiteInfo;
import com.torrenex.agent.payload.CallerEntry;
import com.torrenex.agent.tree.TransactionTreeVisitor;
import com.torrenex.agent.tree.node.NodeStatus;
import com.torrenex.common.cursor.TransactionCursorImpl;
import com.torrenex.data.transactions.ProbeHotspots;
import com.torrenex.data.transactions.TransactionData;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.data.vmdata.VM;
import com.torrenex.sampling.TransactionLoader;
import com.torrenex.snapshot.cache.VmRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

// The tree loaded for a cursor and the views on it. With a VM registry, execution sites name the
// VM that called them.
class CursorResult {

  private final TransactionTree root;
  private final long[] intervalStarts;
  private final int vmCount;
  private final int treeCount;
  private final VmRegistry vmRegistry;

  CursorResult(TransactionCursorImpl cursor, TransactionTree root, long[] intervalStarts, int vmCount, int treeCount, VmRegistry vmRegistry) {
    this.root = root;
    // Duplicates are dropped and starts ordered: {120000, 60000, 60000} becomes {60000, 120000}.
    this.intervalStarts = Arrays.stream(intervalStarts).distinct().sorted().toArray();
    this.vmCount = vmCount;
    this.treeCount = treeCount;
    this.vmRegistry = vmRegistry;
  }

  TransactionTreeData getTreeData(boolean removeEmpty, boolean merge) {
    // Copying keeps the shared root unchanged by removeEmpty, sumChildren and setCaller; with
    // merge every copied node gets status NORMAL.
    final TransactionTree tree = root.copy(merge);
    if (removeEmpty) {
      tree.removeEmpty(true);
    }
    // The root of trees grouped per VM holds nothing itself: it shows their totals.
    if (tree.getCount() == 0 && tree.getTime() == 0) {
      tree.sumChildren();
    }
    if (vmRegistry != null) {
      visit(tree, new Predicate<TransactionTree>() {
        @Override
        public boolean test(TransactionTree node) {
          // Only execution sites whose info parses to a call site can name a caller; when the VM
          // is not in the registry the caller stays unset.
          final CallSiteInfo callSite = node.isExecutionSite() ? TransactionTree.getCallSite(node.getInfo()) : null;
          final VM vm = callSite != null ? vmRegistry.getVmByKey(callSite.getVmKey()) : null;
          if (vm != null) {
            // A pooled VM reports its pool path, so every instance of one pool shows the same
            // caller.
            node.setCaller(vm.getType() == VmType.POOLED ? TransactionLoader.getPoolPath(vm) : vm.getDisplayHierarchyPath());
          }
          return true;
        }
      });
    }
    return init(new TransactionTreeData(tree));
  }

  // The hot spots: each node with its own time (without its children's), merged by name, type and
  // status, largest first, each with the paths that led to it as its subtree.
  TransactionTreeData getFlatTreeData(boolean merge, boolean removeEmpty) {
    // Copying with merge makes nodes that differ only in status fall into one flat entry.
    final TransactionTree source = root.copy(merge);
    final TransactionTree flat = new TransactionTree();
    visit(source, new Predicate<TransactionTree>() {
      @Override
      public boolean test(TransactionTree node) {
        // The root and VM nodes are not hot spots, and the ancestor walk below stops at them too.
        if (node != source && !node.isVm()) {
          // Self time is the node's time less its children's: 100 with children of 30 and 50 gives
          // 20.
          long selfTime = node.getTime();
          for (TransactionTree child : node) {
            selfTime -= child.getTime();
          }
          // Entries are keyed by name, type and status, so one transaction reached by several
          // paths sums into one entry.
          TransactionTree entry = flat.getOrCreateChild(node);
          entry.addCount(node.getCount());
          entry.addTime(selfTime);
          // Builds the backtrace: for path A > B > C, C's entry gets child B and B gets child A,
          // each carrying C's count and self time.
          for (TransactionTree parent = node.getParent(); parent != source && !parent.isVm(); parent = parent.getParent()) {
            entry = entry.getOrCreateChild(parent);
            entry.addCount(node.getCount());
            entry.addTime(selfTime);
          }
        }
        return true;
      }
    });
    final List<TransactionTree> hotspots = new ArrayList<>();
    for (TransactionTree hotspot : flat) {
      // With removeEmpty, hot spots whose summed self time is zero or less are left out.
      if (!removeEmpty || hotspot.getTime() > 0) {
        hotspots.add(hotspot);
      }
    }
    hotspots.sort(new Comparator<TransactionTree>() {
      @Override
      public int compare(TransactionTree hotspot1, TransactionTree hotspot2) {
        // Larger time first.
        return Long.compare(hotspot2.getTime(), hotspot1.getTime());
      }
    });
    final TransactionTree result = new TransactionTree();
    for (TransactionTree hotspot : hotspots) {
      // Children are added in sorted order, and mergeFrom carries each hot spot's backtrace
      // subtree along.
      result.getOrCreateChild(hotspot).mergeFrom(hotspot);
    }
    // The result root gets the hot spot totals.
    result.sumChildren();
    return init(new TransactionTreeData(result));
  }

  ProbeHotspots getHotspots(int probeType, boolean merge, boolean removeEmpty) {
    // The cast holds because getTransactionData hands back the ProbeHotspots it built; a null name
    // takes every description.
    return (ProbeHotspots) getTransactionData(probeType, null, removeEmpty, merge);
  }

  // The payloads of the probe type, only those of that description (plain or as the graph shows
  // it) unless name is null.
  TransactionData getTransactionData(int probeType, String name, boolean removeEmpty, boolean merge) {
    final ProbeHotspots hotspots = new ProbeHotspots();
    // For an unknown probe type this is null and only the plain description can match a name.
    final TorrenexProbe probe = TorrenexProbe.getByType(probeType);
    // Only reads nodes, so the shared root is visited without copying; merge affects only the path
    // labels.
    visit(root, new Predicate<TransactionTree>() {
      @Override
      public boolean test(TransactionTree node) {
        for (CallerEntry payload : node.getPayloads()) {
          String description = payload.getDescription();
          if (payload.getType() == probeType && (name == null || name.equals(description) || probe != null && name.equals(probe.getVerboseGraphDescription(description)))
              && (!removeEmpty || payload.getCount() > 0 || payload.getTime() > 0)) {
            hotspots.add(description, path(node, merge), payload.getCount(), payload.getTime());
          }
        }
        return true;
      }
    });
    hotspots.sort();
    return init(hotspots);
  }

  private static String path(TransactionTree node, boolean merge) {
    final StringBuilder path = new StringBuilder();
    // Stops at the root, which has no name; for B under A with a status other than NORMAL and
    // merge false, the path is "A > B [status]".
    for (TransactionTree current = node; current != null && current.getName() != null; current = current.getParent()) {
      String name = current.getName();
      if (!merge && current.getStatus() != NodeStatus.NORMAL.getValue()) {
        name += " [" + NodeStatus.fromValue(current.getStatus()) + "]";
      }
      // Names are prepended, so the path runs from the top-level node down to this node.
      path.insert(0, path.length() == 0 ? name : name + " > ");
    }
    return path.toString();
  }

  /**
   * Collects TRANSACTION nodes at any depth; the set keeps one info per name in the order first
   * seen.
   */
  Set<TransactionInfo> getTransactionInfos() {
    final Set<TransactionInfo> infos = new LinkedHashSet<>();
    visit(root, new Predicate<TransactionTree>() {
      @Override
      public boolean test(TransactionTree node) {
        if (node.getType() == TransactionType.TRANSACTION) {
          infos.add(new TransactionInfo(node.getName(), node.getType()));
        }
        return true;
      }
    });
    return infos;
  }

  /**
   * Gives every view the same load statistics from the constructor.
   */
  private <T extends TransactionData> T init(T data) {
    data.setLoadStatistics(vmCount, treeCount, intervalStarts);
    return data;
  }

  private static void visit(TransactionTree tree, Predicate<TransactionTree> callback) {
    tree.visit(new TransactionTreeVisitor.TreeVisitorCallbacks() {

      @Override
      public boolean preVisit(TransactionTreeVisitor node) {
        // The predicate's result becomes preVisit's result; postVisit does nothing.
        return callback.test((TransactionTree) node);
      }

      @Override
      public void postVisit(TransactionTreeVisitor node) {
      }
    });
  }
}
