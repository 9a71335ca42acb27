/*
 * Checks that ProbeInstaller rewrites a class's bytecode so an interceptor's annotated handlers
 * run on entry, on normal exit and on exception of the matched methods. The test registers
 * TestInterceptor's sites, points HookBridge at a dispatcher, instruments Target's class bytes,
 * defines them in a fresh loader and calls them by reflection. It then compares the call log in
 * order. Sites are static, so they are cleared before and after.
 */
package com.torrenex.agent.probe;

import static org.junit.Assert.assertEquals;

import com.torrenex.agent.core.instrument.MethodPatternRule;
import com.torrenex.agent.core.shared.config.probes.PatternRule;
import com.torrenex.agent.core.shared.config.probes.ProbeCatalog;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ProbeInstrumentationTest {
	public static class Target {
		public int twice(int x, String s) {
			if (x < 0) {
				throw new IllegalArgumentException("neg");
			}
			return 2 * x;
		}

		public static void noop(long l) {
		}
	}

	public static class TestInterceptor extends Interceptor {
		final List<String> calls = new ArrayList<>();

		@Override
		public ProbeCatalog createProcessConfig() {
			return ProbeCatalog.create("Test");
		}

		@Override
		public PatternRule[] getInstrumentedMethods() {
			// Each rule gives class, method name and JVM descriptor. withArgs(1) passes the String
			// parameter to the "h" handlers, and withArgs(0) passes the long to the "v" handler.
			return new PatternRule[] { new MethodPatternRule(Target.class.getName(), "twice", "(ILjava/lang/String;)I", 0).withHandler("h").withArgs(1),
					new MethodPatternRule(Target.class.getName(), "noop", "(J)V", 0).withHandler("v").withArgs(0) };
		}

		@Handler(value = "h", at = Handler.ENTRY)
		public void in(Class<?> c, Object o, String s) {
			calls.add("in " + c.getName().endsWith("Target") + " " + (o != null) + " " + s);
		}

		@Handler("h")
		public void out(int r, Class<?> c, Object o, String s) {
			calls.add("out " + r + " " + s);
		}

		@Handler(value = "h", at = Handler.ERROR)
		public void err(Throwable t, Class<?> c, Object o) {
			calls.add("err " + t.getMessage());
		}

		@Handler("v")
		public void exit(Class<?> c, Object o, long l) {
			calls.add("noop " + (o == null) + " " + l);
		}
	}

	@Test
	public void hooksAreCalledOnEntryExitAndException() throws Exception {
		TestInterceptor ti = new TestInterceptor();
		ProbeInstaller.sites.clear();
		ProbeInstaller.addSites(ti);
		HookBridge.target = new ProbeInstaller.Dispatcher();
		String name = Target.class.getName();
		byte[] bytes;
		try (InputStream in = Target.class.getResourceAsStream("/" + name.replace('.', '/') + ".class")) {
			// instrument returns rewritten bytes. Defining them in a new child loader gives a
			// second Target class, separate from the one already loaded, so the hooks apply only
			// to that copy.
			bytes = ProbeInstaller.instrument(in.readAllBytes(), getClass().getClassLoader());
		}
		Class<?> c = new ClassLoader(getClass().getClassLoader()) {
			Class<?> define() {
				return defineClass(name, bytes, 0, bytes.length);
			}
		}.define();
		Object target = c.getDeclaredConstructor().newInstance();
		Method twice = c.getMethod("twice", int.class, String.class);
		assertEquals(6, twice.invoke(target, 3, "a"));
		try {
			// The original exception still reaches the caller after the error hook, wrapped by
			// reflection in InvocationTargetException.
			twice.invoke(target, -1, "b");
		} catch (InvocationTargetException e) {
			assertEquals("neg", e.getCause().getMessage());
		}
		c.getMethod("noop", long.class).invoke(null, 42L);
		// The failing call logs entry and error but no exit line.
		assertEquals(Arrays.asList("in true true a", "out 6 a", "in true true b", "err neg", "noop true 42"), ti.calls);
		ProbeInstaller.sites.clear();
	}
}
