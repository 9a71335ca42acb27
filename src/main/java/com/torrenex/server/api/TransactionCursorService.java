package com.torrenex.server.api;

import com.torrenex.data.transactions.EndUserData;
import com.torrenex.data.transactions.ProbeHotspots;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.vmdata.VM;

/**
 * Browses the stored transaction data of a VM or group.
 */
public interface TransactionCursorService {
	TransactionCursor createCursorAt(VM vm, TransactionTreeInterval interval, TransactionDataType type, long time);

	TransactionTreeData getTreeData(TransactionCursor cursor, boolean removeEmpty, boolean merge);

	TransactionTreeData getFlatTreeData(TransactionCursor cursor, boolean merge, boolean removeEmpty);

	ProbeHotspots getHotspots(TransactionCursor cursor, boolean removeEmpty, int limit);

	EndUserData getEndUserData(TransactionCursor cursor);
}
