/*
 * Runs a background thread that checks every 10 seconds whether at least OPTIMIZE_DAYS have passed
 * since the last run and the local time lies in the nightly window. It then prefers to wait until
 * the transaction queue is empty, but optimizes anyway once TRY_DAYS more have passed. A run
 * issues "optimize table" for fixed tables, one transaction table per interval and data type, and
 * each DataTable table, each through withConnection. Because lastRunNanos starts at construction
 * time, the first run comes no sooner than OPTIMIZE_DAYS after startup, and the two counters feed
 * DatabaseManager's metrics.
 */
package com.torrenex.cache;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.annotation.Instrumented;
import com.torrenex.annotation.NamingRule;
import com.torrenex.core.AbstractDbTask;
import com.torrenex.core.Config;
import com.torrenex.data.transactions.TransactionDataInterval;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.model.tables.DataTable;
import com.torrenex.processing.store.TransactionStore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Calendar;

@Singleton
public class DatabaseOptimizer extends AbstractDbTask implements Runnable {
	/**
	 * Threshold after which tables are optimized.
	 */
	private static final long OPTIMIZE_DAYS = Config.getInt("dbOptimizeDays", 15);

	/**
	 * Minutes past midnight after which optimization is tried.
	 */
	private static final long START_MINUTES = Config.getInt("dbOptimizeStartMinutes", 135); // 2:15

	/**
	 * Minutes after the start time after which no optimization is attempted any longer.
	 */
	private static final long TIME_FRAME_MINUTES = Config.getInt("dbOptimizeTimeFrame", 240); // 4 hours

	/**
	 * Additional days to wait for an empty transaction queue before optimizing anyway.
	 */
	private static final long TRY_DAYS = Config.getInt("dbOptimizeTryDays", 3);

	/**
	 * Nanosecond units for comparing System.nanoTime differences against day and minute
	 * thresholds.
	 */
	private static final long NANOS_PER_SECOND = 1_000_000_000;
	private static final long NANOS_PER_MINUTE = 60 * NANOS_PER_SECOND;
	private static final long NANOS_PER_HOUR = 60 * NANOS_PER_MINUTE;
	private static final long NANOS_PER_DAY = 24 * NANOS_PER_HOUR;

	/**
	 * Volatile because the metric getters read these counters from other threads.
	 */
	private volatile long optimizationCount = 0;
	private volatile long errorCount = 0;
	/**
	 * Written only by the optimizer thread after construction.
	 */
	private long lastRunNanos = System.nanoTime();

	@Inject
	private TransactionStore transactionStore;

	public void start() {
		new Thread(this, "database-optimizer").start();
	}

	@Override
	public void run() {
		// The loop never ends; any error is logged and the next 10-second check goes on.
		while (true) {
			try {
				Thread.sleep(10_000); // every 10 seconds
				long now = System.nanoTime();
				if (now - lastRunNanos >= OPTIMIZE_DAYS * NANOS_PER_DAY) {
					Calendar calendar = Calendar.getInstance();
					// Local wall-clock time in minutes, for example 2:15 gives 135.
					int minutesAfterMidnight = 60 * calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE);
					// Bounds are inclusive; with defaults the window runs from minute 135 to 375,
					// that is 2:15 to 6:15.
					if (minutesAfterMidnight >= START_MINUTES && minutesAfterMidnight <= START_MINUTES + TIME_FRAME_MINUTES) {
						// see if we can rather wait for the queue to run empty before optimizing
						// but wait for at most TRY_DAYS days
						if (transactionStore.getQueue().isEmpty() || now - lastRunNanos >= (OPTIMIZE_DAYS + TRY_DAYS) * NANOS_PER_DAY) {
							// either queue is empty or timeout of TRY_DAYS has been hit 
							optimizeAll(now);
						}
					}
				}
			} catch (Throwable e) {
				LOG.error("error in db optimizer", e);
			}
		}
	}

	@Instrumented
	private void optimizeAll(long now) {
		// Backdating by the window length keeps the whole window open on the due day: a run at
		// 6:00 records 2:00, so 15 days later the threshold is passed before 2:15.
		lastRunNanos = now - TIME_FRAME_MINUTES * NANOS_PER_MINUTE;
		boolean result = true;

		// optimizeTable is called before the && so that a failed table does not skip the remaining
		// ones.
		result = optimizeTable("inbox") && result;
		result = optimizeTable("sampling_data") && result;
		result = optimizeTable("alert") && result;
		result = optimizeTable("threshold_violation") && result;
		result = optimizeTable("snapshot_file") && result;
		result = optimizeTable("snapshot") && result;
		for (TransactionDataInterval interval : TransactionDataInterval.values()) {
			for (TransactionDataType dataType : TransactionDataType.values()) {
				// One table for each interval and data type pair.
				result = optimizeTable(interval.getTableName(dataType)) && result;
			}
		}
		for (DataTable dataTable : DataTable.all()) {
			result = optimizeTable(dataTable.getTableName()) && result;
		}

		// errorCount counts runs with at least one failed table, not failed tables.
		if (!result) {
			++errorCount;
		}
		++optimizationCount;
	}

	private boolean optimizeTable(String table) {
		try {
			long start = System.nanoTime();
			LOG.info("optimizing " + table);
			optimizeTableSql(table);
			// Duration is reported in whole seconds, truncated.
			LOG.info("optimizing " + table + " finished in " + ((System.nanoTime() - start) / NANOS_PER_SECOND) + " s");
			return true;
		} catch (Throwable e) {
			LOG.error("error optimizing " + table, e);
			return false;
		}
	}

	/**
	 * Names each call from the class, the literal text and the table parameter, so every table is
	 * timed on its own.
	 */
	@Instrumented(naming = {
			@NamingRule(NamingRule.NamingRuleType.CLASS),
			@NamingRule(text = ".optimizeTable(\""),
			@NamingRule(NamingRule.NamingRuleType.PARAMETER),
			@NamingRule(text = "\")")
	})
	private void optimizeTableSql(String tableName) throws Exception {
		withConnection(new ConnectionCallback() {
			@Override
			public void execute(Connection con) throws Exception {
				// The table name is part of the statement text, since JDBC parameters cannot stand
				// for table names.
				PreparedStatement stmt = con.prepareStatement("optimize table " + tableName);
				stmt.execute();
				stmt.close();
			}
		});
	}

	public long getOptimizationCount() {
		return optimizationCount;
	}

	public long getErrorCount() {
		return errorCount;
	}

}
