/*
 * Writes one batch of collected transaction data over a single database connection: the main
 * transaction tree first, then the end-user trees and the overdue tree when they have content,
 * each through its own insert statement for its data type and the current recording interval. All
 * three writes share one name-resolver session from the loader's name registry, which is flushed
 * once after the last write. If the agent state has an extension, it is then told about the stored
 * trees.
 */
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
    /**
     * The collected data whose trees and metadata are written and later passed to the listeners.
     */
    final CollectedTransactions collected;
    /**
     * Supplies the loader, VM, range, agent info, transaction and policy used throughout execute.
     */
    final TransactionLoader.StoreContext owner;

    StoreTransactionsTask(TransactionLoader.StoreContext owner, String message, CollectedTransactions collected) {
        super(message);
        this.owner = owner;
        this.collected = collected;
    }

    @Override
    @Instrumented(naming = @NamingRule(text = "store transactions"), group = "storeTransactions")
    public void execute(Connection connection) throws Exception {
        // Called before any session or statement is opened, with the same tree and metadata that
        // are written below.
        owner.loader.prepareStore(owner.vm, owner.range, owner.info.getAgentState(), collected.getTransactionTree(), collected.getMetadata());

        // One session is handed to every writer below and flushed only at the end, so it must stay
        // open until all trees are written.
        NameRegistry.IdResolverSession session = owner.loader.nameRegistry.openSession(connection);

        // The variable is reused for each data type, but each statement is closed before the next
        // is prepared.
        PreparedStatement pstmt = StatementFactory.prepareInsert(
            connection,
            TransactionDataInterval.getRecordingInterval(),
            TransactionDataType.TRANSACTION);
        // The transaction id, the false flag, the range and LongConstants.DEFAULT are passed the
        // same way in all three store calls, so the three trees are written with matching
        // settings.
        owner.loader.storeTree(
            collected.getTransactionTree(),
            new NodeWriter.Adapter(owner.loader.nameRegistry, session, pstmt, owner.info.getConfig().getSettings().getOptions()),
            owner.transaction.getId(),
            false,
            owner.range,
            collected.getMetadata(),
            LongConstants.DEFAULT);
        pstmt.close();

        // An empty end-user map writes nothing and opens no statement.
        if (collected.getEndUserTrees().size() > 0) {
            pstmt = StatementFactory.prepareInsert(
                connection,
                TransactionDataInterval.getRecordingInterval(),
                TransactionDataType.END_USER);
            // The static helper takes the loader explicitly and reuses the shared session with the
            // END_USER statement.
            TransactionLoader.storeEndUserTrees(
                owner.loader,
                collected.getEndUserTrees().values(),
                session,
                pstmt,
                owner.transaction.getId(),
                false,
                owner.range,
                collected.getMetadata(),
                LongConstants.DEFAULT);
            pstmt.close();
        }

        // The overdue tree is written only when its root has children, so a childless root opens
        // no statement.
        if (collected.getOverdueTree().getChildCount() > 0) {
            pstmt = StatementFactory.prepareInsert(connection, TransactionDataInterval.getRecordingInterval(), TransactionDataType.OVERDUE);
            owner.loader.storeTree(
                collected.getOverdueTree(),
                new NodeWriter.Adapter(owner.loader.nameRegistry, session, pstmt, owner.info.getConfig().getSettings().getOptions()),
                owner.transaction.getId(),
                false,
                owner.range,
                collected.getMetadata(),
                LongConstants.DEFAULT);
            pstmt.close();
        }

        // Flushed once, after the last write and before any extension is notified.
        session.flush();

        // With no extension the task ends here; otherwise the transaction listener runs first, and
        // the tree listener gets System.nanoTime() at the time of the call.
        Extension ext = owner.info.getAgentState().getExtension();
        if (ext != null) {
            ext.getTransactionListener().onTransactionsStored(
                owner.policy,
                owner.transaction,
                owner.info.getConfig().getSettings().getOptions(),
                collected.getTransactionTree(),
                collected.getOverdueTree(),
                collected.getEndUserTrees().values(),
                owner.range,
                owner.vm,
                collected.getMetadata(),
                owner.loader);
            ext.getTreeListener().onTreesStored(
                collected.getTransactionTree(),
                collected.getOverdueTree(),
                owner.loader.vmRegistry,
                owner.range,
                System.nanoTime(),
                owner.transaction);
        }
    }
}
