package com.torrenex.data.transactions;

import com.torrenex.data.vmdata.VM;

/**
 * A position in the stored transaction data: a VM, an interval and the interval's start.
 */
public interface TransactionCursor {
	VM getVm();

	TransactionTreeInterval getInterval();

	long getStartTime();
}
