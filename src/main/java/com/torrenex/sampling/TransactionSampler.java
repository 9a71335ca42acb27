/*
 * Joins sampled call trees with the trees sampled in the remote VMs that their nodes called. The
 * nodes of each incoming sample list remote ids; each key built from one is looked up in
 * recentTrees, and a found tree is grafted under a remote-VM child of that node. A missing tree is
 * registered in pendingByKey, and the sample waits in unfinishedSamples with a count of missing
 * trees. A finished remote sample is cached and grafted into every waiting sample, and each
 * waiting sample is finished once its count reaches zero; finished non-remote samples go to the
 * SampleStore. A background thread running every 10 s finishes samples that waited too long and
 * drops old cached trees; the maps are touched only from synchronized methods.
 */
package com.torrenex.sampling;

import com.common.core.lifecycle.Initializable;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.torrenex.agent.payload.CallerEntry;
import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.data.SampleBatch;
import com.torrenex.agent.data.SampleRecord;
import com.torrenex.agent.sampling.CallTreeNode;
import com.torrenex.agent.tree.TransactionTreeVisitor;
import com.torrenex.agent.util.collections.primitive.LongList;
import com.torrenex.data.vmdata.VM;
import com.torrenex.snapshot.cache.VmRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@Singleton
public class TransactionSampler implements Initializable {
    @Inject
    VmRegistry vmRegistry;

    @Inject
    SampleStore storage;

    /**
     * When true, postConstruct starts no thread, so expiry never runs and stop returns at once.
     */
    @Inject
    @Named("integrationTest")
    boolean integrationTest;

    /**
     * Remote sample trees kept for later attachment, keyed by their remote key
     */
    private Map<String, CachedTree> recentTrees = new HashMap<>();

    /**
     * Remote key mapped to the local samples and nodes waiting for the remote sample with that
     * key; the list is removed when that remote sample finishes, and refs are dropped when their
     * sample expires.
     */
    private Map<String, List<SampleRef>> pendingByKey = new HashMap<>();

    /**
     * Samples still missing remote trees, keyed by the record itself, with their remaining count;
     * entries leave when the sample is finished.
     */
    private Map<SampleRecord, UnfinishedState> unfinishedSamples = new HashMap<>();

    private SamplerThread samplerThread;

    /**
     * Used only to build the ".remote_vm" lookup node passed to getOrCreateChild.
     */
    private CallTreeNode keyFactory = new CallTreeNode();

    @Override
    public void postConstruct() {
        if (integrationTest) {
            return;
        }
        samplerThread = new SamplerThread();
        samplerThread.start();
    }

    // finishes samples that waited more than 20 s for remote trees and drops cached remote trees older than 10 min
    private synchronized void evictExpired() {
        // Ages come from long division and so are truncated to whole seconds: a wait of 20.9 s
        // gives 20 and does not expire, while 21.0 s gives 21 and does.
        long ts = System.nanoTime();
        Map<SampleRecord, UnfinishedState> expiredSamples = new HashMap<>();
        for (Map.Entry<SampleRecord, UnfinishedState> u : unfinishedSamples.entrySet()) {
            double age = (ts - u.getValue().storeTime) / 1000 / 1000 / 1000;
            if (age > 20) {
                expiredSamples.put(u.getKey(), u.getValue());
            }
        }
        for (Map.Entry<SampleRecord, UnfinishedState> u : expiredSamples.entrySet()) {
            // Finished from a copy because finishSample removes entries from unfinishedSamples,
            // which would break iteration over it. A caller that an expired remote sample of this
            // copy already finished is no longer unfinished and is skipped.
            if (unfinishedSamples.containsKey(u.getKey())) {
                finishSample(u.getValue().vm, u.getValue().group, u.getKey(), ts);
            }
        }
        // Refs of expired samples are removed, so a remote sample that arrives later no longer
        // grafts into a sample that is already stored; lists left empty are removed too.
        Iterator<List<SampleRef>> pendingIter = pendingByKey.values().iterator();
        while (pendingIter.hasNext()) {
            List<SampleRef> pending = pendingIter.next();
            Iterator<SampleRef> refIter = pending.iterator();
            while (refIter.hasNext()) {
                SampleRef ref = refIter.next();
                if (expiredSamples.containsKey(ref.sample)) {
                    refIter.remove();
                }
            }
            if (pending.size() == 0) {
                pendingIter.remove();
            }
        }
        // Cached remote trees expire once they are more than 600 whole seconds old, using the same
        // truncation.
        Iterator<CachedTree> recentIter = recentTrees.values().iterator();
        while (recentIter.hasNext()) {
            double age = (ts - recentIter.next().storeTime) / 1000 / 1000 / 1000;
            if (age > 10 * 60) {
                recentIter.remove();
            }
        }
    }

    /**
     * Waiting state of one local sample; storeTime is a nanoTime value, and vm and group are kept
     * so that a later finish can pass them to storage.
     */
    private static class UnfinishedState {
        /**
         * Decremented in finishSample each time one of the awaited remote samples arrives.
         */
        int missingRemoteTrees;
        final long storeTime;
        final VM vm;
        final VM group;

        private UnfinishedState(int missingRemoteTrees, long storeTime, VM vm, VM group) {
            this.missingRemoteTrees = missingRemoteTrees;
            this.storeTime = storeTime;
            this.vm = vm;
            this.group = group;
        }

        @Override
        public String toString() {
            return "UnfinishedState{" +
                "missingRemoteTrees=" + missingRemoteTrees +
                ", storeTime=" + storeTime +
                '}';
        }
    }

    /**
     * A finished remote sample kept so that local samples arriving later can graft it; storeTime
     * is the nanoTime value passed to finishSample.
     */
    private static class CachedTree {
        SampleRecord sample;
        long storeTime;

        private CachedTree(SampleRecord sample, long storeTime) {
            this.sample = sample;
            this.storeTime = storeTime;
        }
    }

    public synchronized void sample(SampleBatch sampleBatch, final VM vm, final VM group, long offset) {
        long ts = System.currentTimeMillis();
        // Remote keys are built from this offset in base 36 plus the call id, e.g. offset 100
        // gives suffix "2s".
        final String suffix = Long.toString(offset, 36);

        for (final SampleRecord sample : sampleBatch.getSamples()) {
            // Converts the nanosecond offset within the batch into wall-clock millis: with a batch
            // nanoTime of 5,000,000,000 and a sample nanoTime of 3,000,000,000, the start is 2000
            // ms before ts.
            sample.setStartTime(ts - (sampleBatch.getNanoTime() - sample.getNanoTime()) / 1000 / 1000);
            // This name labels the remote-VM node when this sample is later grafted into a
            // caller's tree.
            sample.setVmName(vm.getType() == VmType.POOLED ? TransactionLoader.getPoolPath(vm) : vm.getDisplayHierarchyPath());

            // Grafting is deferred until the walk ends, so the visited tree gains no children
            // mid-walk.
            final List<PendingSample> pendingList = new ArrayList<>();
            // A one-element array, because the anonymous visitor cannot assign a captured local.
            final int[] missingRemoteTrees = new int[1];

            sample.getTree().visit(new TransactionTreeVisitor.TreeVisitorCallbacks() {
                public boolean collect(CallTreeNode node) throws Exception {
                    LongList remoteIds = node.getRemoteIds();
                    for (int i = 0; i < remoteIds.size(); ++i) {
                        long remoteId = remoteIds.get(i);
                        String key = CallTreeNode.remoteKey(suffix, remoteId);
                        // On a hit the graft is queued; on a miss the count rises and a ref is
                        // registered, so two nodes calling the same key give two refs.
                        CachedTree cached = recentTrees.get(key);
                        if (cached != null) {
                            pendingList.add(new PendingSample(sample, node, cached.sample));
                        } else {
                            ++missingRemoteTrees[0];

                            List<SampleRef> pending = pendingByKey.get(key);
                            if (pending == null) {
                                pending = new ArrayList<>(3);
                                pendingByKey.put(key, pending);
                            }
                            pending.add(new SampleRef(sample, node));
                        }
                    }
                    return true;
                }

                public void finish(CallTreeNode node) throws Exception {
                }

                @Override
                public void postVisit(TransactionTreeVisitor node) throws Exception {
                    finish((CallTreeNode) node);
                }

                @Override
                public boolean preVisit(TransactionTreeVisitor node) throws Exception {
                    return collect((CallTreeNode) node);
                }
            });

            for (PendingSample p : pendingList) {
                attachRemoteTree(p.sample, p.node, p.remoteSample);
            }

            // A sample with nothing missing is finished right away; otherwise it waits with its
            // count and a nanoTime stamp.
            if (missingRemoteTrees[0] == 0) {
                finishSample(vm, group, sample, System.nanoTime());
                continue;
            }

            unfinishedSamples.put(sample, new UnfinishedState(missingRemoteTrees[0], System.nanoTime(), vm, group));
        }
    }

    /**
     * Removing the sample first means that any path reaching it later, such as expiry or a ref
     * being counted down, sees it as finished.
     */
    private void finishSample(VM vm, VM group, SampleRecord sample, long ts) {
        unfinishedSamples.remove(sample);
        if (sample.getTypeId() == TransactionType.SAMPLE_REMOTE.getId()) {
            // Removing the list means each ref is grafted once.
            List<SampleRef> pending = pendingByKey.remove(sample.getRemoteKey());
            if (pending != null) {
                for (SampleRef p : pending) {
                    attachRemoteTree(p.sample, p.node, sample);

                    // When the sample is no longer unfinished, the graft still happens but nothing
                    // is counted; when its count reaches 2, this arrival leaves 1, and the next
                    // one finishes it recursively, possibly caching it in turn if it is itself
                    // remote.
                    UnfinishedState waiting = unfinishedSamples.get(p.sample);
                    if (waiting != null) {
                        --waiting.missingRemoteTrees;
                        if (waiting.missingRemoteTrees == 0) {
                            finishSample(waiting.vm, waiting.group, p.sample, ts);
                        }
                    }
                }
            }
            // The remote sample stays cached after grafting, so later samples with the same key
            // still receive it until the 10-minute eviction.
            recentTrees.put(sample.getRemoteKey(), new CachedTree(sample, ts));
        } else {
            // Only non-remote samples reach storage.
            storage.storeSample(vm, group, sample);
        }
    }

    // merges a remote tree into an existing remote VM node
    private static class TreeMerger implements TransactionTreeVisitor.TreeVisitorCallbacks {
        /**
         * current follows the target node matching the visited source node; root is the source
         * tree's root.
         */
        private CallTreeNode current, root;

        private TreeMerger(CallTreeNode current, CallTreeNode root) {
            this.current = current;
            this.root = root;
        }

        /**
         * The root maps onto the existing remote VM node itself, so only its time is added;
         * descendants are matched or created by key and their times summed.
         */
        public boolean enterNode(CallTreeNode node) throws Exception {
            if (node != root) {
                current = (CallTreeNode) current.getOrCreateChild(node);
            }
            current.addTime(node.getTime());
            return true;
        }

        /**
         * Moving back up keeps current at the visitor's depth; because root is skipped on enter
         * and on exit, current never climbs above the remote-VM node.
         */
        public void exitNode(CallTreeNode node) {
            if (node != root) {
                current = (CallTreeNode) current.getParent();
            }
        }

        @Override
        public void postVisit(TransactionTreeVisitor node) throws Exception {
            exitNode((CallTreeNode) node);
        }

        @Override
        public boolean preVisit(TransactionTreeVisitor node) throws Exception {
            return enterNode((CallTreeNode) node);
        }
    }

    private void attachRemoteTree(SampleRecord sample, CallTreeNode node, SampleRecord remoteSample) {
        // The lookup node is keyed by the remote VM name, so two remote samples from the same VM
        // under one node share a child and their times are merged.
        CallTreeNode remoteVm = (CallTreeNode) node.getOrCreateChild(keyFactory.newNode(".remote_vm", remoteSample.getVmName(), 0));
        // An empty target takes a plain copy; otherwise times are merged into the children
        // already there.
        if (remoteVm.getChildCount() == 0) {
            remoteVm.copyFrom(remoteSample.getTree());
        } else {
            remoteSample.getTree().visit(new TreeMerger(remoteVm, remoteSample.getTree()));
        }

        // The remote sample's callers are added to the local sample, tagged with the remote VM
        // name.
        for (CallerEntry entry : remoteSample.getCallers(null)) {
            sample.addCaller(entry, remoteSample.getVmName());
        }
    }

    /**
     * A cached remote sample found during the walk, grafted onto its node after the walk ends.
     */
    private static class PendingSample {
        SampleRecord sample;
        CallTreeNode node;
        SampleRecord remoteSample;

        public PendingSample(SampleRecord sample, CallTreeNode node, SampleRecord remoteSample) {
            this.sample = sample;
            this.node = node;
            this.remoteSample = remoteSample;
        }
    }

    private class SamplerThread extends Thread {
        public SamplerThread() {
            super("sampling_handler");
        }

        @Override
        public void run() {
            // The loop ends only when the thread is interrupted; an interrupt arriving during
            // evictExpired makes the next sleep throw at once.
            for (;;) {
                try {
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException e) {
                    break;
                }

                try {
                    evictExpired();
                } catch (Throwable e) {
                    // Errors are logged and the loop goes on, so one failed pass does not stop
                    // later expiry.
                    VmRegistry.LOG.error("error", e);
                }
            }
        }
    }

    /**
     * Interrupts the expiry thread and waits up to 10 s for it; when the thread was never started,
     * it returns at once.
     */
    public void stop() {
        if (samplerThread == null) {
            return;
        }
        VmRegistry.LOG.info("closing sampler");
        samplerThread.interrupt();
        try {
            samplerThread.join(10000);
        } catch (InterruptedException e) {
            VmRegistry.LOG.error("waiting for sampler thread", e);
        }
        VmRegistry.LOG.info("sampler closed");
    }

    /**
     * A local sample and the node where a not-yet-arrived remote tree is to be grafted.
     */
    private static class SampleRef {
        SampleRecord sample;
        CallTreeNode node;

        public SampleRef(SampleRecord sample, CallTreeNode node) {
            this.sample = sample;
            this.node = node;
        }
    }
}
