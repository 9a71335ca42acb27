package com.torrenex.snapshot.util;

import com.torrenex.core.AbstractDbTask;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Purges the rows of registered tables once they are older than the days their provider gives.
 * Time columns hold milliseconds since the epoch.
 */
public final class DbSchedule {
	public interface DaysProvider {
		int getDays();
	}

	/**
	 * A provider whose size is the number of days kept.
	 */
	public abstract static class Task implements DaysProvider {
		public abstract int getSize();

		@Override
		public int getDays() {
			return getSize();
		}
	}

	/**
	 * 86,400,000 milliseconds.
	 */
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	private static final Map<String, String> timeColumns = new ConcurrentHashMap<>();
	/**
	 * Keyed by table, so registering a table again replaces both its column and its provider.
	 */
	private static final Map<String, DaysProvider> providers = new ConcurrentHashMap<>();
	private static final Purger purger = new Purger();

	private DbSchedule() {
	}

	public static void register(String table, String timeColumn, DaysProvider provider) {
		timeColumns.put(table, timeColumn);
		providers.put(table, provider);
	}

	public static void schedule(String table, String timeColumn, Task task) {
		register(table, timeColumn, task);
	}

	/**
	 * Purges now, then every hour, in a daemon thread.
	 */
	public static void start() {
		// A daemon thread, so the purger never keeps the VM alive on its own.
		ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "db-purger");
				thread.setDaemon(true);
				return thread;
			}
		});
		// Fixed delay: each run starts an hour after the previous one ended, so runs never
		// overlap.
		executor.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				purge();
			}
		}, 0, 1, TimeUnit.HOURS);
	}

	/**
	 * Deletes the rows that are older than the days kept, table by table.
	 */
	public static void purge() {
		for (Map.Entry<String, DaysProvider> entry : providers.entrySet()) {
			// The days are read on every run and multiplied in long. With 7 days the cutoff is now
			// minus 604,800,000 ms, and only rows strictly older are deleted.
			purger.purge(entry.getKey(), timeColumns.get(entry.getKey()), System.currentTimeMillis() - entry.getValue().getDays() * DAY_MILLIS);
		}
	}

	private static class Purger extends AbstractDbTask {
		void purge(String table, String timeColumn, long before) {
			execute(new ConnectionCallback("could not purge " + table) {
				@Override
				public void execute(Connection connection) throws Exception {
					try (PreparedStatement stmt = connection.prepareStatement("DELETE FROM " + table + " WHERE " + timeColumn + "<?")) {
						stmt.setLong(1, before);
						int rows = stmt.executeUpdate();
						// Logs only when rows were deleted.
						if (rows > 0)
							LOG.info("purged " + rows + " rows from " + table);
					}
				}
			});
		}
	}
}
