/*
 * Builds and moves time-window cursors over stored transaction data, and turns a cursor into tree,
 * hotspot and transaction results. Cursor positioning asks the TransactionLoader for the earliest
 * or latest stored time in a range and snaps start times to the interval. createCursorAt,
 * reposition and next compare against, or fall back to, the cursor placed by initLatestCursor. In
 * dev mode, daily data and data older than ServerSettings.DEV_MODE_MAX_AGE are marked DEV_MODE
 * instead of being shown. Every result method goes through buildResult, which loads VM trees into
 * one TransactionTree through a visitor and, for call-site cursors, recounts or prunes that tree
 * before wrapping it in a CursorResult.
 */
package com.torrenex.graph.service;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.core.data.times.collect.ArrayLongSink;
import com.torrenex.agent.core.data.times.collect.LongSink;
import com.torrenex.agent.core.probes.callsites.CallSiteInfo;
import com.torrenex.agent.payload.CallerEntry;
import com.torrenex.agent.tree.TransactionTreeVisitor;
import com.torrenex.agent.tree.node.NodeStatus;
import com.torrenex.common.cursor.Availability;
import com.torrenex.common.cursor.CallSiteCursor;
import com.torrenex.common.cursor.CallSitePathCursor;
import com.torrenex.common.cursor.CallSiteStats;
import com.torrenex.common.cursor.TransactionCursorImpl;
import com.torrenex.common.cursor.TreeCollectingCursor;
import com.torrenex.common.settings.ServerSettings;
import com.torrenex.core.sql.CursorDirection;
import com.torrenex.data.transactions.EndUserData;
import com.torrenex.data.transactions.ProbeHotspots;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionData;
import com.torrenex.data.transactions.TransactionDataInterval;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.vmdata.VM;
import com.torrenex.server.api.TransactionCursorService;
import com.torrenex.sampling.TransactionLoader;
import com.torrenex.snapshot.cache.VmRegistry;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@Singleton
public class TransactionCursorFactory implements TransactionCursorService {

  /**
   * TreeCollector also reads this field directly to look up VMs, and reads dataService directly to
   * get call-site names.
   */
  @Inject
  VmRegistry vmProvider;
  @Inject
  TransactionLoader dataService;
  @Inject
  ServerSettings settings;

  @Override
  public TransactionCursor createCursorAt(VM vm, TransactionTreeInterval interval, TransactionDataType type, long time) {
    // A null VM means the registry's default VM. createLatestCursor and reposition apply the same
    // default.
    if (vm == null) {
      vm = this.vmProvider.getDefaultVm();
    }
    // The latest cursor is both the fallback result and the reference for the distance comparison
    // below.
    final TransactionCursorImpl cursor = (TransactionCursorImpl) createLatestCursor(vm, interval, type);
    final TransactionDataInterval dataInterval = TransactionDataInterval.getInterval(interval, false);
    // In dev mode, daily data is never looked up: the latest cursor is returned, marked DEV_MODE.
    if (dataInterval == TransactionDataInterval.DAY && this.settings.isDevMode()) {
      cursor.setAvailability(Availability.DEV_MODE);
      return cursor;
    }
    // Snap the requested time to the start of its data bucket before searching stored times.
    final long floorTime = dataInterval.getFloorStartTime(time);
    final NearestTime nearestTime = findNearestStart(vm, dataInterval, type, floorTime);
    // With no usable stored time on either side, return the latest cursor. It is flagged DEV_MODE
    // only when candidates existed but were dropped for age.
    if (nearestTime.time == null) {
      if (nearestTime.tooOld) {
        cursor.setAvailability(Availability.DEV_MODE);
      }
      return cursor;
    }
    // The latest cursor wins only when it is strictly closer to the floored time; on a tie the
    // stored time is used. E.g. floorTime 1000, latest start 1300, nearest 800: 300 < 200 is
    // false, so a cursor at 800 is built.
    if (TransactionCursorFactory.timeDistance(cursor.getStartTime(), floorTime) < TransactionCursorFactory.timeDistance(nearestTime.time,
        floorTime)) {
      return cursor;
    }
    // A fresh cursor rather than a copy of the latest one, so the latest flag and availability set
    // on that cursor are not carried over.
    final TransactionCursorImpl result = new TransactionCursorImpl();
    result.setDataType(type);
    result.setVm(vm);
    result.setGroupNode(vm.isGroupNode());
    result.setInterval(interval);
    result.setStartTime(nearestTime.time);
    return result;
  }

  /**
   * Absolute difference of two times; e.g. (5, 3) and (3, 5) both give 2.
   */
  private static long timeDistance(long time1, long time2) {
    if (time1 > time2) {
      return time1 - time2;
    }
    return time2 - time1;
  }

  // Finds the stored time closest to the given time; in dev mode, times that are too old are dropped
  private NearestTime findNearestStart(final VM vm, final TransactionDataInterval dataInterval, final TransactionDataType type,
      long time) {
    final NearestTime result = new NearestTime();
    final long curTime = System.currentTimeMillis();
    // above holds the latest stored time between 0 and time; below holds the earliest stored time
    // between time and now.
    Long above = this.dataService.queryTime("MAX", 0, time, dataInterval, type, vm);
    Long below = this.dataService.queryTime("MIN", time, curTime, dataInterval, type, vm);
    // In dev mode, either candidate older than DEV_MODE_MAX_AGE is discarded and tooOld is
    // recorded, even if the other candidate survives.
    if (this.settings.isDevMode()) {
      if (above != null && (curTime - above) > ServerSettings.DEV_MODE_MAX_AGE) {
        result.tooOld = true;
        above = null;
      }
      if (below != null && (curTime - below) > ServerSettings.DEV_MODE_MAX_AGE) {
        result.tooOld = true;
        below = null;
      }
    }
    if (above == null && below == null) {
      result.time = null;
    }
    else if (above == null) {
      result.time = below;
    }
    else if (below == null) {
      result.time = above;
    }
    else if (time - above < below - time) {
      result.time = above;
    }
    else {
      result.time = below;
    }
    return result;
  }

  /**
   * Result of findNearestStart. time is null when nothing usable was found; tooOld tells whether a
   * candidate was dropped for age in dev mode.
   */
  private static class NearestTime {

    Long time;
    boolean tooOld;
  }

  @Override
  public TransactionCursor createLatestCursor(VM vm, TransactionTreeInterval interval, TransactionDataType type) {
    if (vm == null) {
      vm = this.vmProvider.getDefaultVm();
    }
    final TransactionCursorImpl cursor = new TransactionCursorImpl();
    cursor.setVm(vm);
    cursor.setGroupNode(vm.isGroupNode());
    cursor.setInterval(interval);
    cursor.setDataType(type);
    return initLatestCursor(cursor);
  }

  private TransactionCursor initLatestCursor(TransactionCursorImpl newCursor) {
    newCursor.setLatest(true);
    final long curMillis = System.currentTimeMillis();
    final TransactionTreeInterval interval = newCursor.getInterval();
    // Uses the data interval chosen with the flag true, together with the data type's current
    // check type, to find the newest stored time up to now.
    final TransactionDataInterval dataInterval = TransactionDataInterval.getInterval(interval, true);
    final Long beginMillis = this.dataService.queryTime("MAX", 0, System.currentTimeMillis(), dataInterval,
        newCursor.getDataType().getCurrentCheckType(), newCursor.getVm());
    if (beginMillis == null) {
      newCursor.setAvailability(Availability.FALSE);
    }
    else {
      // Place the window so it ends where the newest bucket ends: start = newest - extent + bucket
      // length. E.g. newest 10000, extent 3000 and bucket 1000 give start 8000, covering up to
      // 11000.
      newCursor.setStartTime(beginMillis - interval.getTimeExtent() + dataInterval.getMillis());
    }
    final long intervalTime = interval.getTimeExtent();
    // This staleness check also runs when no data was found, using whatever start the cursor
    // already held. A start more than two extents (three for MINUTE) before now moves the window
    // to end at now and marks it unavailable. E.g. extent 3000, now 20000: 13000 + 6000 < 20000,
    // so start becomes 17000.
    if (newCursor.getStartTime() + (interval == TransactionTreeInterval.MINUTE ? 3 : 2) * intervalTime < curMillis) {
      newCursor.setStartTime(curMillis - intervalTime);
      newCursor.setAvailability(Availability.FALSE);
    }
    return newCursor;
  }

  @Override
  public TransactionCursor reposition(TransactionCursor oldCursorInterface, VM newVm, TransactionTreeInterval newInterval) {
    final TransactionCursorImpl oldCursor = (TransactionCursorImpl) oldCursorInterface;
    if (newVm == null) {
      newVm = this.vmProvider.getDefaultVm();
    }
    // The latest cursor is the result when the old cursor was latest, and it is also the upper
    // bound for the new start below.
    final TransactionCursorImpl latest = (TransactionCursorImpl) createLatestCursor(newVm, newInterval, oldCursor.getDataType());
    final boolean devMode = this.settings.isDevMode();
    if (oldCursor.isLatest()) {
      return latest;
    }
    // On the copy, only start, VM, group flag, interval and, in some branches, availability are
    // changed.
    final TransactionCursorImpl newCursor = oldCursor.copy();
    long newStartTime = oldCursor.getStartTime();
    if (newInterval != oldCursor.getInterval()) {
      // Shrinking the interval keeps the end of the old window: start moves forward by the extent
      // difference. E.g. start 0, old extent 3600, new extent 600: new start 3000, so the window
      // still ends at 3600. Growing or equal extents floor the start to the new interval.
      if (newInterval.getTimeExtent() < oldCursor.getInterval().getTimeExtent()) {
        newStartTime += oldCursor.getInterval().getTimeExtent() - newInterval.getTimeExtent();
      }
      else {
        newStartTime = newInterval.getFloorStartTime(newStartTime);
      }
      final TransactionDataInterval dataInterval = TransactionDataInterval.getInterval(newInterval, false);
      // When stored buckets are as long as the window, snap to a stored start within half an
      // extent. Otherwise the window is unavailable, or DEV_MODE if candidates were dropped for
      // age. E.g. extent 600, start 3000, stored 3200: 200 < 300, so it snaps to 3200.
      if (dataInterval.isSameLength(newInterval)) {
        newCursor.setAvailability(Availability.FALSE);
        final NearestTime  nearestTime = findNearestStart(newVm, dataInterval, newCursor.getDataType(), newStartTime);
        if (nearestTime.time != null) {
          final long timeDistance = nearestTime.time > newStartTime ? nearestTime.time - newStartTime : newStartTime - nearestTime.time;
          if (timeDistance < newInterval.getTimeExtent() / 2) {
            newStartTime = nearestTime.time;
            newCursor.setAvailability(Availability.TRUE);
          }
        }
        if (nearestTime.tooOld && !newCursor.getAvailability().isAvailable()) {
          newCursor.setAvailability(Availability.DEV_MODE);
        }
      }
      else {
        // With shorter buckets, the window is available when any stored time falls between its
        // start and its end plus one.
        newCursor.setAvailability(this.dataService.queryTime("MIN", newStartTime, newStartTime + newInterval.getTimeExtent() + 1, dataInterval,
            newCursor.getDataType(), newVm) != null ? Availability.TRUE : Availability.FALSE);
      }
      // Fall back to latest when the new start reaches the latest window. Also fall back when
      // nothing is available here and the latest start is not after the old start.
      if (newStartTime >= latest.getStartTime()
          || !newCursor.getAvailability().isAvailable() && latest.getStartTime() <= oldCursor.getStartTime()) {
        return latest;
      }
      // Dev mode never shows daily data, overriding the availability found above.
      if (devMode && dataInterval == TransactionDataInterval.DAY) {
        newCursor.setAvailability(Availability.DEV_MODE);
      }
    }
    // Applies to every non-latest repositioning, whether or not the interval changed.
    if (devMode && System.currentTimeMillis() - newStartTime > ServerSettings.DEV_MODE_MAX_AGE) {
      newCursor.setAvailability(Availability.DEV_MODE);
    }
    newCursor.setStartTime(newStartTime);
    newCursor.setVm(newVm);
    newCursor.setGroupNode(newVm.isGroupNode());
    newCursor.setInterval(newInterval);
    return newCursor;
  }

  /**
   * Returns Long.MAX_VALUE when no stored time lies between startTime and now.
   */
  private long findEarliestAfter(long startTime, final VM vm, final TransactionDataInterval dataInterval, final TransactionDataType type) {
    final Long beginMillis = this.dataService.queryTime("MIN", startTime, System.currentTimeMillis(), dataInterval, type, vm);
    return beginMillis != null ? beginMillis : Long.MAX_VALUE;
  }

  @Override
  public TransactionCursor next(TransactionCursor cursorInterface) {
    final TransactionCursorImpl cursor = (TransactionCursorImpl) cursorInterface;
    // Filtered cursors and cursors without a VM cannot be stepped; callers get
    // IllegalArgumentException.
    if (cursor.getFilterType() != TransactionCursor.FilterType.NONE || cursor.getVm() == null) {
      throw new IllegalArgumentException();
    }
    final TransactionCursorImpl latestCursor = (TransactionCursorImpl) createLatestCursor(cursor.getVm(),
        cursor.getInterval(), cursor.getDataType());
    if (cursor.isLatest()) {
      return latestCursor;
    }
    long startTime;
    // With same-length buckets, the next stored time after the current start begins the next
    // window. Otherwise search from the next interval start and floor the hit back to an interval
    // boundary.
    final TransactionDataInterval dataInterval = TransactionDataInterval.getInterval(cursorInterface.getInterval(), false);
    if (dataInterval.isSameLength(cursor.getInterval())) {
      startTime = findEarliestAfter(cursor.getStartTime() + 1, cursor.getVm(), dataInterval, cursor.getDataType());
    } else {
      long nextStart = cursor.getInterval().getNextStartTime(cursor.getStartTime());
      long foundTime = findEarliestAfter(nextStart, cursor.getVm(), dataInterval, cursor.getDataType());
      startTime = cursor.getInterval().getFloorStartTime(foundTime);
    }
    // Accept only a real hit before the latest window's start. A result of 0, no hit, or anything
    // at or beyond the latest start yields the latest cursor instead.
    if (startTime != 0 && startTime != Long.MAX_VALUE && startTime < latestCursor.getStartTime()) {
      final TransactionCursorImpl newCursor = cursor.copy();
      newCursor.setLatest(false);
      newCursor.setAvailability(Availability.TRUE);
      newCursor.setStartTime(startTime);
      return newCursor.withDirection(CursorDirection.NEXT, cursor);
    }
    return latestCursor.withDirection(CursorDirection.NEXT, cursor);
  }

  /**
   * Returns 0 when nothing is stored up to endTime; previous treats 0 as no window found.
   */
  private long findLatestBefore(long endTime, final VM vm, final TransactionDataInterval dataInterval, final TransactionDataType type) {
    final Long lastMillis = this.dataService.queryTime("MAX", 0, endTime, dataInterval, type, vm);
    return lastMillis != null ? lastMillis : 0;
  }

  @Override
  public TransactionCursor previous(TransactionCursor cursorInterface) {
    final TransactionCursorImpl cursor = (TransactionCursorImpl) cursorInterface;
    if (cursor.getFilterType() != TransactionCursor.FilterType.NONE || cursor.getVm() == null) {
      throw new IllegalArgumentException();
    }

    final long startTime;
    final TransactionDataInterval dataInterval = TransactionDataInterval.getInterval(cursorInterface.getInterval(), false);

    if (dataInterval.isSameLength(cursor.getInterval())) {
      // Search strictly before the current start, so the current window is not found again.
      startTime = findLatestBefore(cursor.getStartTime() - 1, cursor.getVm(), dataInterval, cursor.getDataType());
    } else {
      long previousStart;

      // A latest cursor's start is derived from the newest bucket, not aligned to the interval, so
      // flooring it already gives an earlier boundary. Only an already aligned start steps back a
      // whole interval.
      if (cursor.isLatest()) {
        previousStart = cursor.getInterval().getFloorStartTime(cursor.getStartTime());
        if (previousStart == cursor.getStartTime()) {
          previousStart = cursor.getInterval().getPreviousStartTime(cursor.getStartTime());
        }
      } else {
        previousStart = cursor.getInterval().getPreviousStartTime(cursor.getStartTime());
      }
      // Search up to the last millisecond of that previous window and floor the hit, so data
      // anywhere in the window maps to its start.
      final long foundTime = findLatestBefore(previousStart + cursor.getInterval().getTimeExtent() - 1,
            cursor.getVm(), dataInterval, cursor.getDataType());

      startTime = cursor.getInterval().getFloorStartTime(foundTime);
    }

    final TransactionCursorImpl newCursor = cursor.copy();
    newCursor.setStartTime(startTime);
    // The cursor stays unavailable unless a stored time was found. In dev mode, a found time older
    // than DEV_MODE_MAX_AGE becomes DEV_MODE instead of available.
    newCursor.setAvailability(Availability.FALSE);

    if (startTime != 0) {
      if (this.settings.isDevMode() && System.currentTimeMillis() - startTime > ServerSettings.DEV_MODE_MAX_AGE) {
        newCursor.setAvailability(Availability.DEV_MODE);
      }
      else {
        newCursor.setAvailability(Availability.TRUE);
      }
    }
    newCursor.setLatest(false);
    return newCursor.withDirection(CursorDirection.PREVIOUS, cursor);
  }

  @Override
  public TransactionTreeData getTreeData(TransactionCursor cursor, boolean removeEmpty, boolean merge) {
    final CursorResult result = buildResult(cursor);
    if (result == null) {
      return null;
    }
    return result.getTreeData(removeEmpty, merge);
  }

  @Override
  public TransactionTreeData getFlatTreeData(TransactionCursor cursor, boolean merge, boolean removeEmpty) {
    final CursorResult result = buildResult(cursor);
    if (result == null) {
      return null;
    }
    return result.getFlatTreeData(merge, removeEmpty);
  }

  @Override
  public ProbeHotspots getHotspots(TransactionCursor cursor, boolean merge, int probeType) {
    final CursorResult result = buildResult(cursor);
    if (result == null) {
      return null;
    }
    return result.getHotspots(probeType, merge, true);
  }

  public TransactionData getTransactionData(TransactionCursorImpl cursor, boolean removeEmpty, boolean merge, int probeType, String name) {
    final CursorResult result = buildResult(cursor);
    if (result == null) {
      return null;
    }
    return result.getTransactionData(probeType, name, removeEmpty, merge);
  }

  @Override
  public Set<TransactionInfo> getTransactionInfos(TransactionCursor cursor) {
    // No null check is needed here: buildResult returns a CursorResult on every path, an empty one
    // for unavailable cursors.
    return buildResult(cursor).getTransactionInfos();
  }

  private CursorResult buildResult(TransactionCursor cursorInterface) {
    final TransactionCursorImpl cursor = (TransactionCursorImpl) cursorInterface;
    final TransactionTree root = new TransactionTree();
    // A null or unavailable cursor skips loading and gets the empty result at the end.
    if (cursor != null && cursor.getAvailability().isAvailable()) {
      // Tree-collecting cursors receive their per-VM trees first, through TreeCollector, before
      // the shared tree is built.
      if (cursor instanceof TreeCollectingCursor) {
        collectTrees((TreeCollectingCursor) cursor);
      }
      // One sink serves every tree and time, since getSink ignores its arguments.
      final LongSink sink = new ArrayLongSink();
      TransactionLoader.TreeVisitorBase visitor = new TransactionLoader.TreeVisitorBase() {

        @Override
        public TransactionTree createTree(long vmId, boolean detailed) {
          // With per-VM grouping, each VM gets its own child under the root, found by name so
          // repeated trees merge. VMs that cannot be resolved from their id go under
          // "<unknown>".
          if (cursor.getGrouping().isPerVm()) {
            final VM vm = TransactionCursorFactory.this.vmProvider.getVm(vmId);
            String vmName = "<unknown>";
            if (vm != null) {
              // Non-pooled VMs outside GROUP grouping are labelled by hierarchy path. Pooled VMs,
              // and every VM under GROUP grouping, use the loader's group display name.
              if (cursor.getGrouping() != TransactionCursorImpl.Grouping.GROUP && vm.getType() != VmType.POOLED) {
                vmName = vm.getDisplayHierarchyPath();
              }
              else {
                vmName = TransactionLoader.getGroupDisplayName(vm);
              }
            }
            return root.getOrCreateChild(new TransactionTree(vmName, TransactionType.VM, NodeStatus.NORMAL.getValue()));
          }
          return root;
        }

        @Override
        protected LongSink getSink(long time, boolean detailed) {
          return sink;
        }
      };

      // This stays false except for a single group VM, and a group result gets no VM registry.
      boolean isGroup = false;
      if (cursor instanceof CallSiteCursor) {
        // Only VMs whose call-site keys resolve are loaded. The tree is then recounted from the
        // call-site statistics, and root matches are kept apart when grouping is MISSING.
        final Set<VM> vms = resolveVms(((CallSiteCursor) cursor).getCallSiteStats().values());
        this.dataService.loadVmTrees(vms, cursor, true, visitor);

        markCallSites(root, ((CallSiteCursor) cursor).getCallSiteStats().values(),
            cursor.getGrouping() == TransactionCursorImpl.Grouping.MISSING);
      } else if(cursor instanceof CallSitePathCursor) {
        this.dataService.loadAllTrees(cursor, true, visitor);

        // Path cursors return here with the filtered tree. isGroup is still false, so the registry
        // is passed along.
        TransactionTree pathRoot = filterTree(root, ((CallSitePathCursor)cursor).getCallSites());
        if(cursor.getDataType().isRemoveEmpty()) {
          pathRoot.removeEmpty(true);
        }
        if (visitor.getLoadStatistics() != null) {
          return new CursorResult(cursor, pathRoot, sink.getValues(), visitor.getLoadStatistics().getVmCount(),
                  visitor.getLoadStatistics().getTreeCount(), isGroup ? null : this.vmProvider);
        }
        return new CursorResult(cursor, pathRoot, sink.getValues(), 0, 0, null);
      }
      else if (cursor.getVm() != null) {
        // Plain cursors load only the trees of their own VM.
        this.dataService.loadVmTrees(Collections.singleton(cursor.getVm()), cursor, false, visitor);
        if (cursor.getDataType().isRemoveEmpty()) {
          root.removeEmpty(true);
        }
        isGroup = cursor.getVm().isGroupNode();
      }
      // Without load statistics, the result gets zero VM and tree counts and no registry.
      if (visitor.getLoadStatistics() != null) {
        return new CursorResult(cursor, root, sink.getValues(), visitor.getLoadStatistics().getVmCount(),
            visitor.getLoadStatistics().getTreeCount(), isGroup ? null : this.vmProvider);
      }
      return new CursorResult(cursor, root, sink.getValues(), 0, 0, null);
    }
    return new CursorResult(new TransactionCursorImpl(), root, new long[0], 0, 0, null);
  }

  // Replaces the counts and times in the tree with those of the matching call sites
  private void markCallSites(final TransactionTree root,
      final Collection<CallSiteStats> callSites, boolean countUnknown) {
    // The separate node exists only when countUnknown is set. It is created before the visit and
    // is the one node the visit leaves uncleared.
    final TransactionTree callWithoutTx = countUnknown ? root.getOrCreateChild(new TransactionTree(
      "Calls without transaction", TransactionType.CALL_WITHOUT_TRANSACTION, NodeStatus.NORMAL.getValue())) : null;
    root.visit(new TransactionTreeVisitor.TreeVisitorCallbacks() {

      public boolean visitNode(TransactionTree tree) throws Exception {
        // Every other node, root included, is cleared on entry, so only call-site statistics
        // remain afterwards.
        if (tree != callWithoutTx) {
          tree.clear();
        }
        else {
          return true;
        }
        if (tree.getCallSites() != null) {
          for (CallSiteStats stats : callSites) {
            if (tree.getCallSites().contains(stats.getCallSite())) {
              // Statistics matching the root's own call sites go to the separate node when it
              // exists, so they are not counted on the root.
              if (tree == root && callWithoutTx != null) {
                callWithoutTx.addCount(stats.getCount());
                callWithoutTx.addTimeRecursive(stats.getTime());
              } else {
                tree.addCount(stats.getCount());
                tree.addTimeRecursive(stats.getTime());
              }
            }
          }
        }
        return true;
      }

      public void leaveNode(TransactionTree parent) throws Exception {
      }

      @Override
      public void postVisit(TransactionTreeVisitor node) throws Exception {
        leaveNode((TransactionTree) node);
      }

      @Override
      public boolean preVisit(TransactionTreeVisitor node) throws Exception {
        return visitNode((TransactionTree) node);
      }
    });
  }

  // Builds a tree from the VM nodes and the subtrees below the given call sites
  private TransactionTree filterTree(TransactionTree root, Collection<CallSiteInfo> callSites) {
    // Call sites are matched by their string form against each node's info.
    final Set<String> callSitesInfos = new HashSet<>();
    for(CallSiteInfo callSite: callSites) {
      callSitesInfos.add(callSite.toString());
    }
    final TransactionTree pathRoot = new TransactionTree();
    root.visit(new TransactionTreeVisitor.TreeVisitorCallbacks() {
      // depth counts the matched nodes currently entered; cur is the node in the new tree that
      // copies are attached under.
      int depth = 0;
      TransactionTree cur = pathRoot;

      public boolean visitNode(TransactionTree tree) throws Exception {
        // A node is copied when it is inside a matched subtree or is a VM node. A matched node at
        // depth 0 is not copied itself: its call sites go onto cur and its children attach to cur.
        // E.g. VM a > X (matched) > Y gives pathRoot > a > Y, with X's call sites on a.
        if (depth > 0 || tree.isVm()) {
          cur = cur.getOrCreateChild(tree);
          cur.addTime(tree.getTime());
          cur.addCount(tree.getCount());
          for (CallerEntry payload : tree.getPayloads()) {
            cur.addPayload(payload);
          }
          copyCallSites(tree);
        }
        if (callSitesInfos.contains(tree.getInfo())) {
          if (depth == 0) {
            copyCallSites(tree);
          }
          depth++;
        }
        return true;
      }

      private void copyCallSites(TransactionTree tree) {
        // Root and VM nodes contribute no call sites.
        if (tree != root && !tree.isVm()) {
          cur.addCallSites(tree.getCallSites());
        }
      }

      // Undo visitNode in reverse order: decrement depth first, then pop only where visitNode
      // pushed. A matched depth-0 node returns to depth 0, so it pops nothing, just as it pushed
      // nothing on entry.
      public void leaveNode(TransactionTree tree) throws Exception {
        if (callSitesInfos.contains(tree.getInfo())) {
          depth--;
        }
        if (depth > 0 || tree.isVm()) {
          cur = cur.getParent();
        }
      }

      @Override
      public void postVisit(TransactionTreeVisitor node) throws Exception {
        leaveNode((TransactionTree) node);
      }

      @Override
      public boolean preVisit(TransactionTreeVisitor node) throws Exception {
        return visitNode((TransactionTree) node);
      }
    });
    return pathRoot;
  }

  @Override
  public EndUserData getEndUserData(TransactionCursor cursor) {
    return this.dataService.getEndUserData(cursor);
  }

  private void collectTrees(TreeCollectingCursor cursor) {
    // A group node loads all trees and lets TreeCollector pick the included VMs; a single VM loads
    // only its own trees.
    TreeCollector callback = new TreeCollector(this, cursor.getVm().getQualifiedIdentifier(), cursor);
    if (cursor.getVm().isGroupNode()) {
      this.dataService.loadAllTrees(cursor, cursor.isDetailed(), callback);
    } else {
      this.dataService.loadVmTrees(Collections.singleton(cursor.getVm()), cursor, cursor.isDetailed(), callback);
    }
  }

  /**
   * Call sites whose VM key does not resolve to a VM are skipped.
   */
  private Set<VM> resolveVms(Collection<CallSiteStats> callSites) {
    final Set<VM> result = new HashSet<>();
    for (CallSiteStats callSite : callSites) {
      final VM vmFilter = this.vmProvider.getVmByKey(callSite.getCallSite().getVmKey());
      if (vmFilter != null) {
        result.add(vmFilter);
      }
    }
    return result;
  }

}
