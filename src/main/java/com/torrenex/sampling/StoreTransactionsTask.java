package com.torrenex.sampling;

import com.torrenex.agent.data.CollectedTransactions;
import com.torrenex.agent.util.collections.primitive.LongConstants;
import com.torrenex.annotation.Instrumented;
import com.torrenex.annotation.NamingRule;
import com.torrenex.data.transactions.TransactionDataInterval;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.core.AbstractDbTask;
import com.torrenex.snapshot.extension.Extension;
import com.torrenex.snapshot.sampling.store.NodeWriter;
import com.torrenex.snapshot.sampling.store.StatementFactory;
import com.torrenex.snapshot.storage.names.NameRegistry;

import java.sql.Connection;
import java.sql.PreparedStatement;

class StoreTransactionsTask extends AbstractDbTask.ConnectionCallback {
    final CollectedTransactions unfinished;
    final TransactionLoader.StoreContext owner;

    StoreTransactionsTask(TransactionLoader.StoreContext owner, String str, CollectedTransactions unfinished) {
        super(str);
        this.owner = owner;
        this.unfinished = unfinished;
    }

    @Override
    @Instrumented(naming = @NamingRule(text = "store transactions"), group = "storeTransactions")
    public void execute(Connection connection) throws Exception {
        // Must run before any tree is written.
        owner.loader.prepareStore(owner.vm, owner.range, owner.info.getAgentState(), unfinished.getTransactionTree(), unfinished.getMetadata());

        // One name session serves all three inserts and is flushed only after the last.
        NameRegistry.IdResolverSession registry = owner.loader.nameRegistry.openSession(connection);

        PreparedStatement pstmt = StatementFactory.prepareInsert(
            connection,
            TransactionDataInterval.getRecordingInterval(),
            TransactionDataType.TRANSACTION);
        owner.loader.storeTree(
            unfinished.getTransactionTree(),
            new NodeWriter.Adapter(owner.loader.nameRegistry, registry, pstmt, owner.info.getConfig().getSettings().getOptions()),
            owner.transaction.getId(),
            false,
            owner.range,
            unfinished.getMetadata(),
            LongConstants.DEFAULT);
        pstmt.close();

        // End-user rows only when there are trees, so no empty statement is prepared.
        if (unfinished.getEndUserTrees().size() > 0) {
            pstmt = StatementFactory.prepareInsert(
                connection,
                TransactionDataInterval.getRecordingInterval(),
                TransactionDataType.END_USER);
            TransactionLoader.storeEndUserSamples(
                owner.loader,
                unfinished.getEndUserTrees().values(),
                registry,
                pstmt,
                owner.transaction.getId(),
                false,
                owner.range,
                unfinished.getMetadata(),
                LongConstants.DEFAULT);
            pstmt.close();
        }

        // Overdue rows only when the overdue tree has children.
        if (unfinished.getOverdueTree().getChildCount() > 0) {
            pstmt = StatementFactory.prepareInsert(connection, TransactionDataInterval.getRecordingInterval(), TransactionDataType.OVERDUE);
            owner.loader.storeTree(
                unfinished.getOverdueTree(),
                new NodeWriter.Adapter(owner.loader.nameRegistry, registry, pstmt, owner.info.getConfig().getSettings().getOptions()),
                owner.transaction.getId(),
                false,
                owner.range,
                unfinished.getMetadata(),
                LongConstants.DEFAULT);
            pstmt.close();
        }

        // Flushed after all inserts, so names from every tree go out together.
        registry.flush();

        Extension ext = owner.info.getAgentState().getExtension();
        // Listeners are told only after everything is written and flushed; without an extension,
        // nothing is notified.
        if (ext != null) {
            ext.getTransactionListener().onTransactionsStored(
                owner.policy,
                owner.transaction,
                owner.info.getConfig().getSettings().getOptions(),
                unfinished.getTransactionTree(),
                unfinished.getOverdueTree(),
                unfinished.getEndUserTrees().values(),
                owner.range,
                owner.vm,
                unfinished.getMetadata(),
                owner.loader);
            ext.getTreeListener().onTreesStored(
                unfinished.getTransactionTree(),
                unfinished.getOverdueTree(),
                owner.loader.vmRegistry,
                owner.range,
                System.nanoTime(),
                owner.transaction);
        }
    }
}
