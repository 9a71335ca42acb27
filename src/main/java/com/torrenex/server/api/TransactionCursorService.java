/*
 * Declares how cursors over stored transaction data are made and used. A cursor is created for a
 * VM or group, an interval and a data type, either at a time or at the latest data. It is then
 * moved with next, previous or reposition, and the getters take a cursor as their input.
 */
package com.torrenex.server.api;

import com.torrenex.data.transactions.EndUserData;
import com.torrenex.data.transactions.ProbeHotspots;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.vmdata.VM;

import java.util.Set;

/**
 * Browses the stored transaction data of a VM or group.
 */
public interface TransactionCursorService {
	TransactionCursor createCursorAt(VM vm, TransactionTreeInterval interval, TransactionDataType type, long time);

	TransactionCursor createLatestCursor(VM vm, TransactionTreeInterval interval, TransactionDataType type);

	TransactionCursor reposition(TransactionCursor cursor, VM newVm, TransactionTreeInterval newInterval);

	TransactionCursor next(TransactionCursor cursor);

	TransactionCursor previous(TransactionCursor cursor);

	TransactionTreeData getTreeData(TransactionCursor cursor, boolean removeEmpty, boolean merge);

	/**
	 * The two flags come in the opposite order from getTreeData: merge first, then removeEmpty.
	 */
	TransactionTreeData getFlatTreeData(TransactionCursor cursor, boolean merge, boolean removeEmpty);

	/**
	 * The payloads of the probe with that probe type (TorrenexProbe.getProbeType()).
	 */
	ProbeHotspots getHotspots(TransactionCursor cursor, boolean merge, int probeType);

	Set<TransactionInfo> getTransactionInfos(TransactionCursor cursor);

	EndUserData getEndUserData(TransactionCursor cursor);
}
