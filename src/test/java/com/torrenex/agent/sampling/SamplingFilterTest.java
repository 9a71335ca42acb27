/*
 * Tests SamplingFilter rules set through torrenex.agent.* system properties, and the call trees
 * that ThreadSample builds with them. A fixed five-frame stack is recorded twice, and the
 * single-child path from the root is read back as class.method:line names. The names kept, their
 * order and their line numbers show how each mode ignores, compacts or keeps frames. Properties
 * are cleared after each test so settings do not carry over.
 */
package com.torrenex.agent.sampling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrenex.agent.AgentSettings;
import com.torrenex.agent.sampling.Sampler.FrameFilter;
import com.torrenex.agent.tree.TransactionTreeVisitor;

import org.junit.After;
import org.junit.Test;

/**
 * The sampling filter's rules, set as agent settings, and the call trees they give.
 */
public class SamplingFilterTest {
	/**
	 * The innermost frame comes first, as in a thread's stack trace: Thread.sleep is called by
	 * Pool.get, which is called by Pool.take, and so on up to App.main.
	 */
	private static final StackTraceElement[] STACK = {frame("java.lang.Thread", "sleep", -1), frame("com.shop.lib.Pool", "get", 7), frame("com.shop.lib.Pool", "take", 9),
			frame("com.shop.App", "run", 10), frame("com.shop.App", "main", 5)};

	private static StackTraceElement frame(String cls, String method, int line) {
		return new StackTraceElement(cls, method, "F.java", line);
	}

	@After
	public void clear() {
		for (String key : System.getProperties().stringPropertyNames())
			if (key.startsWith("torrenex.agent."))
				System.clearProperty(key);
	}

	private static SamplingFilter filter(String mode, String include, String ignore) {
		// Each call overwrites all three properties, so the settings read next reflect only this
		// filter.
		System.setProperty("torrenex.agent.samplingMode", mode);
		System.setProperty("torrenex.agent.include", include);
		System.setProperty("torrenex.agent.ignore", ignore);
		return SamplingFilter.create(AgentSettings.getSamplingOptions(), false);
	}

	/**
	 * The tree of two samples of the same stack, as a line of class.method:line names from the root.
	 */
	private static String tree(SamplingFilter filter) {
		ThreadSample sample = new ThreadSample(0, null, null);
		CallTreeNode proto = new CallTreeNode();
		// Two recordings of 1,000,000 each, yet the leaf check below expects 1,000,000, not
		// 2,000,000.
		sample.recordSample(filter, STACK, 1_000_000, proto);
		sample.recordSample(filter, STACK, 1_000_000, proto);
		StringBuilder path = new StringBuilder();
		TransactionTreeVisitor node = sample.getCallTree();
		// Descends while a node has exactly one child, stopping at a leaf or a branch.
		while (node.getChildCount() == 1) {
			node = node.getChildren().iterator().next();
			CallTreeNode n = (CallTreeNode) node;
			// A node's line is the line in its caller's frame. In the full tree, App.run shows 5
			// (main's frame line), and the root main shows -1.
			path.append(n.getClassName()).append('.').append(n.getMethodName()).append(':').append(n.getLine()).append(' ');
		}
		assertEquals(1_000_000, ((CallTreeNode) node).getTime());
		return path.toString().trim();
	}

	@Test
	public void exclusiveFilter() {
		SamplingFilter filter = filter("exclusive", "", "com.shop.lib.");
		assertTrue(filter.crossVm);
		// Listed prefixes are ignored, a JDK class is compacted, and the agent's own package is
		// ignored without being listed.
		assertEquals(FrameFilter.UNFILTERED, filter.classify("com.shop.App"));
		assertEquals(FrameFilter.IGNORE, filter.classify("com.shop.lib.Pool"));
		assertEquals(FrameFilter.COMPACT, filter.classify("java.lang.Thread"));
		assertEquals(FrameFilter.IGNORE, filter.classify("com.torrenex.agent.Agent"));
		// With com.shop.lib. ignored, the path stops after App.run.
		assertEquals("com.shop.App.main:-1 com.shop.App.run:5", tree(filter));
		// With nothing ignored, every frame appears in caller order, each carrying its caller's
		// line: take gets run's 10, get gets take's 9, and sleep gets get's 7.
		assertEquals("com.shop.App.main:-1 com.shop.App.run:5 com.shop.lib.Pool.take:10 com.shop.lib.Pool.get:9 java.lang.Thread.sleep:7", tree(filter("exclusive", "", "")));
	}

	@Test
	public void finishedSampleWasLastSeenAtItsEnd() {
		ThreadSample sample = new ThreadSample(5, null, null);
		sample.finish(9);
		// A sample finished at 9 returns 9 from recordSample regardless of the stack and time
		// passed.
		assertEquals(9, sample.recordSample(filter("exclusive", "", ""), STACK, 0, new CallTreeNode()));
	}

	@Test
	public void inclusiveFilter() {
		SamplingFilter filter = filter("inclusive", "com.shop.lib.:com.torrenex.", "");
		assertEquals(FrameFilter.UNFILTERED, filter.classify("com.shop.lib.Pool"));
		assertEquals(FrameFilter.COMPACT, filter.classify("com.shop.App"));
		// com.torrenex.agent. stays ignored even though com.torrenex. is included, while
		// com.torrenex.demo is kept.
		assertEquals(FrameFilter.IGNORE, filter.classify("com.torrenex.agent.Agent"));
		assertEquals(FrameFilter.UNFILTERED, filter.classify("com.torrenex.demo.Shop"));
		assertEquals("com.shop.App.main:-1 com.shop.lib.Pool.take:-1 com.shop.lib.Pool.get:9 java.lang.Thread.sleep:7", tree(filter));
	}
}
