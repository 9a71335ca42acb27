package com.torrenex.data.transactions;

import com.torrenex.data.vmdata.VM;

/**
 * A position in the stored transaction data: a VM, an interval and the interval's start.
 */
public interface TransactionCursor {
	/**
	 * What a cursor is restricted to beyond its VM; only unfiltered cursors step with next and
	 * previous.
	 */
	enum FilterType {
		NONE, CALL_SITES, CALL_SITE_PATH
	}

	VM getVm();

	TransactionTreeInterval getInterval();

	/**
	 * Together with the interval, this fixes where the cursor stands.
	 */
	long getStartTime();
}
