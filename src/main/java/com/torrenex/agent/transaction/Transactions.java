package com.torrenex.agent.transaction;

import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.runtime.logging.category.LogCategory;
import com.torrenex.agent.threads.SampleHandle;
import com.torrenex.agent.threads.ThreadInfo;
import com.torrenex.agent.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The hooks that instrumented @Instrumented methods call on entry and exit, and the naming of
 * their transactions. A finished transaction, with the probes' payloads of its thread, goes to
 * {@link TransactionCollector}. The hooks never throw into the monitored program.
 */
public final class Transactions {
	/**
	 * Ids given by register are indexes into this list, which never shrinks. Copy-on-write lets
	 * hooks on any thread read it without a lock while register appends.
	 */
	private static final List<Naming> namings = new CopyOnWriteArrayList<Naming>();
	/**
	 * One ThreadInfo per thread, created on the first hook that runs on that thread.
	 */
	private static final ThreadLocal<ThreadInfo> threadInfos = new ThreadLocal<ThreadInfo>() {
		@Override
		protected ThreadInfo initialValue() {
			return new ThreadInfo(Thread.currentThread());
		}
	};
	/**
	 * The innermost open transaction of this thread, or null outside any.
	 */
	private static final ThreadLocal<TransactionContext> current = new ThreadLocal<TransactionContext>();

	private Transactions() {
	}

	/**
	 * How an instrumented method names its transactions: the parts of its naming rules, joined
	 * without separator, or class.method without rules.
	 */
	public static class Naming {
		/**
		 * A part: a fixed text, or the index of the parameter whose toString it is.
		 */
		private static class Part {
			final String text;
			final int parameter;

			Part(String text, int parameter) {
				this.text = text;
				this.parameter = parameter;
			}
		}

		private final List<Part> parts = new CopyOnWriteArrayList<Part>();
		private final String className;
		private final String methodName;
		private boolean usesParameters;

		public Naming(String className, String methodName) {
			this.className = className;
			this.methodName = methodName;
		}

		public void addClass() {
			// Takes the class name as given to the constructor.
			parts.add(new Part(className, -1));
		}

		public void addText(String text) {
			parts.add(new Part(text, -1));
		}

		/**
		 * The parameter at that index, counted from 0.
		 */
		public void addParameter(int index) {
			parts.add(new Part(null, index));
			usesParameters = true;
		}

		/**
		 * Whether the hook needs the method's arguments.
		 */
		public boolean usesParameters() {
			return usesParameters;
		}

		/**
		 * Example: parts "GET ", parameter 0 and args {"/a"} give "GET /a".
		 */
		public String getName(Object[] args) {
			if (parts.isEmpty()) {
				return className + "." + methodName;
			}
			StringBuilder name = new StringBuilder();
			for (Part part : parts) {
				if (part.text != null) {
					name.append(part.text);
				} else if (args != null && part.parameter < args.length) {
					name.append(args[part.parameter]);
				}
			}
			return name.toString();
		}
	}

	/**
	 * Keeps the naming of an instrumented method and gives the id its hooks pass.
	 */
	public static synchronized int register(Naming naming) {
		namings.add(naming);
		// Synchronized so that the add and the size belong together and the id is this naming's
		// index.
		return namings.size() - 1;
	}

	/**
	 * Starts a transaction of the current thread; gives the handle to pass to exit, or null.
	 */
	public static Object enter(int namingId, Object[] args) {
		try {
			// An unknown id throws here, is logged, and gives null, so exit then does nothing.
			Naming naming = namings.get(namingId);
			TransactionInfo info = new TransactionInfo(naming.getName(args), TransactionType.TRANSACTION);
			TransactionContext parent = current.get();
			// the probes' payloads recorded before belong to the transaction this one runs in
			TransactionCollector.addPayloads(parent == null ? null : parent.getCollected());
			TransactionContext context = new TransactionContext(info, System.nanoTime(), parent);
			current.set(context);
			return threadInfos.get().begin(context);
		} catch (Throwable t) {
			// Level 0: logged even with the default log level.
			Log.logThrowable(LogCategory.TRANSACTIONS, 0, true, t);
			return null;
		}
	}

	/**
	 * Ends the transaction that enter started; thrown if the method ended with an exception.
	 */
	public static void exit(Object handle, boolean thrown) {
		// Null means enter failed, so there is no transaction to end.
		if (handle == null) {
			return;
		}
		try {
			long now = System.nanoTime();
			SampleHandle sampleHandle = (SampleHandle) handle;
			TransactionContext context = sampleHandle.getContext();
			// The parent is restored first, so the thread's nesting stays right even if a later
			// step throws.
			current.set(context.getParent());
			PolicyEventType type = threadInfos.get().end(sampleHandle, now, thrown);
			TransactionCollector.addPayloads(context.getCollected());
			// Example: started at 1000 ns and ended at 4000 ns gives 3000.
			TransactionCollector.add(context, type, now - context.getStartNanos());
		} catch (Throwable t) {
			Log.logThrowable(LogCategory.TRANSACTIONS, 0, true, t);
		}
	}
}
