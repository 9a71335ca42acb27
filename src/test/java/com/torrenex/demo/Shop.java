package com.torrenex.demo;

import com.torrenex.agent.sampling.Sampler;
import com.torrenex.agent.data.SampleBatch;
import com.torrenex.annotation.Instrumented;
import com.torrenex.annotation.MetricInfo;
import com.torrenex.annotation.NamingRule;
import com.torrenex.annotation.NamingRule.NamingRuleType;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A small program to run with the agent: orders named by their item, some slow, a checkout that
 * runs past the overdue time, a failing payment, a started process and a telemetry of the orders
 * placed. Argument: the seconds to run. It prints "done &lt;orders&gt; pending &lt;largest pending batch&gt;".
 */
public class Shop {
	private static final AtomicLong orders = new AtomicLong();
	private static volatile long sink;

	@MetricInfo(value = "Shop Orders", line = "Placed")
	public static long getOrders() {
		return orders.get();
	}

	@Instrumented(naming = {@NamingRule(text = "order "), @NamingRule(value = NamingRuleType.PARAMETER)})
	static void order(String item, long millis) throws InterruptedException {
		// Half the time is CPU work and half is sleep: a lamp's 700 ms gives 350 ms of each.
		Pricing.compute(millis / 2);
		Thread.sleep(millis / 2);
		orders.incrementAndGet();
	}

	@Instrumented
	static void checkout(long millis) {
		Pricing.compute(millis);
	}

	/**
	 * Named from the class name followed by ".pay".
	 */
	@Instrumented(naming = {@NamingRule(value = NamingRuleType.CLASS), @NamingRule(text = ".pay")})
	static void pay(int amount) {
		if (amount < 0)
			throw new IllegalArgumentException("negative");
	}

	/**
	 * A class with ProGuard's short names: AgentTest's mapping file names it com.example.Till, a ring.
	 */
	static class a {
		@Instrumented
		static void a(String[] command) throws Exception {
			new ProcessBuilder(command).start().waitFor();
		}
	}

	static class Pricing {
		static void compute(long millis) {
			// millis * 1_000_000 is the end in nanoseconds. Each round allocates and adds to a
			// volatile field, so the loop does real work until the end.
			long end = System.nanoTime() + millis * 1_000_000;
			while (System.nanoTime() < end)
				sink += System.identityHashCode(new Object());
		}
	}

	public static void main(String[] args) throws Exception {
		long end = System.currentTimeMillis() + Long.parseLong(args[0]) * 1000;
		// pendingBatch is private, so it is read by reflection.
		Field pending = Sampler.class.getDeclaredField("pendingBatch");
		pending.setAccessible(true);
		int maxPending = 0;
		// Started before the loop and joined at the end, so its 2.5 s run completes even when the
		// run is shorter.
		Thread overdue = new Thread(new Runnable() {
			public void run() {
				checkout(2500);
			}
		}, "overdue");
		overdue.start();
		a.a(new String[] {"true"});
		for (int i = 0; System.currentTimeMillis() < end; i++) {
			// Even rounds order a book at 20 ms, odd rounds a lamp at 700 ms.
			order(i % 2 == 0 ? "book" : "lamp", i % 2 == 0 ? 20 : 700);
			checkout(5);
			try {
				// Every third round, starting with the first, pays -1 and fails.
				pay(i % 3 == 0 ? -1 : 1);
			} catch (IllegalArgumentException e) {
				// expected
			}
			// Read under the transmit lock, so the pending batch does not change while its size is
			// taken.
			synchronized (Sampler.getInstance().getTransmitLock()) {
				SampleBatch batch = (SampleBatch) pending.get(Sampler.getInstance());
				maxPending = Math.max(maxPending, batch == null ? 0 : batch.getSamples().size());
			}
		}
		overdue.join();
		System.out.println("done " + orders.get() + " pending " + maxPending);
	}
}
