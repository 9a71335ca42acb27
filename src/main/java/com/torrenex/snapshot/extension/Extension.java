/*
 * Defines the two listeners an extension supplies, one for stored transactions and one for stored
 * trees. Both receive the trees just stored, the store transaction and the range. The transaction
 * listener also gets the policy, the write options, the VM, the metadata and the loader. The tree
 * listener gets the VM registry and a nanoTime value.
 */
package com.torrenex.snapshot.extension;

import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.vmdata.VM;
import com.torrenex.sampling.TransactionLoader;
import com.torrenex.snapshot.cache.VmRegistry;
import com.torrenex.snapshot.sampling.store.NodeWriter;

import java.util.Collection;
import java.util.Map;

/**
 * An extension installed for an agent (AgentInfo.AgentState.getExtension), told about the
 * transactions stored for it. None is installed by default.
 */
public interface Extension {
	TransactionListener getTransactionListener();

	TreeListener getTreeListener();

	interface TransactionListener {
		void onTransactionsStored(String policy, TransactionLoader.StoreTransaction transaction, NodeWriter.Options options, TransactionTree transactionTree,
				TransactionTree overdueTree, Collection<TransactionTree> endUserTrees, TransactionLoader.Range range, VM vm, Map<String, String> metadata,
				TransactionLoader loader);
	}

	interface TreeListener {
		void onTreesStored(TransactionTree transactionTree, TransactionTree overdueTree, VmRegistry vmRegistry, TransactionLoader.Range range, long nanoTime,
				TransactionLoader.StoreTransaction transaction);
	}
}
