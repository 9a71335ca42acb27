/*
 * Turns the agent settings into running probes: start builds every catalog probe and keeps the
 * pattern rules of the enabled ones as Site entries, then install rewrites the classes those rules
 * name. Each rewritten method packs the hook value, class, receiver and captured arguments into an
 * Object[] and calls HookBridge.call with site index * 3 + hook kind. Dispatcher decodes that
 * number into a Site and hook method and maps the array onto the method's parameters. The site
 * list is shared by the bytecode written at transform time and the dispatcher at run time, so its
 * order must stay fixed after instrumenting.
 */
package com.torrenex.agent.probe;

import com.torrenex.agent.AgentSettings;
import com.torrenex.agent.config.recording.TorrenexProbe;
import com.torrenex.agent.core.Environment;
import com.torrenex.agent.core.ProbeRequest;
import com.torrenex.agent.core.control.config.ConfigNode;
import com.torrenex.agent.core.probe.data.ProbeData;
import com.torrenex.agent.core.probe.data.ProbeDefinition;
import com.torrenex.agent.core.probe.model.MetricRule;
import com.torrenex.agent.core.probe.runtime.Probe;
import com.torrenex.agent.core.shared.config.probes.PatternRule;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.ObjIntConsumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

/**
 * Starts the probe core in the agent: creates the probes of the catalog, enables those named by
 * the agent setting "probes" (ids of TorrenexProbe separated by ':', or "all"), instruments the
 * methods of their rules and samples their telemetries every second. The probe snapshot is
 * written to the setting "probeSnapshot" (default torrenex-probes.snapshot) when the program ends
 * or {@link #saveSnapshot(File)} is called.
 */
public class ProbeInstaller {
	/**
	 * The probes: their id and interceptor.
	 */
	private static final Object[][] CATALOG = { { TorrenexProbe.PROCESSES, "com.torrenex.agent.mongodb.ProcessInterceptor" },
			{ TorrenexProbe.JPA, "com.torrenex.agent.eclipselink.EclipseLinkProbe" },
			{ TorrenexProbe.MONGODB, "com.torrenex.agent.mongodb.MongoInterceptor" } };

	/**
	 * A rule of an enabled probe with its interceptor and its hook methods (entry, exit, error).
	 */
	static final class Site {
		final PatternRule rule;
		final Interceptor interceptor;
		/**
		 * Indexed by Handler.ENTRY, EXIT and ERROR; a null slot means the rule has no hook there
		 * and callHook emits no call for it.
		 */
		final Method[] hooks = new Method[3];
		/**
		 * 1 when the hook at that index takes the value as its first parameter, that is, it has a
		 * first parameter and it is not Class; 0 otherwise.
		 */
		final int[] resultParams = new int[3];

		Site(PatternRule rule, Interceptor interceptor) {
			this.rule = rule;
			this.interceptor = interceptor;
		}
	}

	/**
	 * A site's position here is the number compiled into instrumented code, so entries must not
	 * move once classes are transformed; copy-on-write lets the dispatcher read it without
	 * locking.
	 */
	static final List<Site> sites = new CopyOnWriteArrayList<Site>();
	/**
	 * Per-thread reentrancy flag, held in a one-element array so it can be flipped in place
	 * without another ThreadLocal lookup.
	 */
	private static final ThreadLocal<boolean[]> busy = new ThreadLocal<boolean[]>() {
		@Override
		protected boolean[] initialValue() {
			return new boolean[1];
		}
	};
	private static volatile boolean installed;

	public static synchronized void install(Instrumentation inst) {
		// The flag is set before any work, so install runs at most once even if this attempt
		// fails.
		if (installed) {
			return;
		}
		installed = true;
		try {
			start(AgentSettings.getString("probes", ""));
			// With no enabled rules nothing is instrumented and neither the sampler nor the
			// snapshot hook is started.
			if (sites.isEmpty()) {
				return;
			}
			// The bridge must be reachable from the boot loader and its target set before any
			// transformed class can run; until then HookBridge.call just returns.
			bootstrapBridge(inst);
			HookBridge.target = new Dispatcher();
			// java.base calls the bridge; the hooks read the fields of its streams.
			inst.redefineModule(Object.class.getModule(), Collections.singleton(HookBridge.class.getModule()), Collections.emptyMap(),
					Collections.singletonMap("java.io", Collections.singleton(ProbeInstaller.class.getModule())), Collections.emptySet(),
					Collections.emptyMap());
			// Internal names with '/' separators, the form the transformer receives and the rules
			// use.
			Set<String> owners = owners();
			// Registered as retransform-capable so the classes already loaded can be rewritten
			// below; returning null leaves a class unchanged.
			inst.addTransformer(new ClassFileTransformer() {
				@Override
				public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
					return name != null && owners.contains(name) ? instrument(bytes, loader) : null;
				}
			}, true);
			List<Class<?>> loaded = new ArrayList<Class<?>>();
			// Classes loaded before the transformer was added are retransformed; Class.getName
			// uses '.', hence the replace before matching.
			for (Class<?> c : inst.getAllLoadedClasses()) {
				if (owners.contains(c.getName().replace('.', '/')) && inst.isModifiableClass(c)) {
					loaded.add(c);
				}
			}
			if (!loaded.isEmpty()) {
				inst.retransformClasses(loaded.toArray(new Class<?>[0]));
			}
			// Daemon timer so it does not keep the JVM alive; the first sample runs at once, then
			// every 1000 ms.
			Timer timer = new Timer("_torrenex_probe_sampler", true);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					ProbeControl.sample();
				}
			}, 0, 1000);
			final File file = new File(AgentSettings.getString("probeSnapshot", "torrenex-probes.snapshot"));
			Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
				@Override
				public void run() {
					saveSnapshot(file);
				}
			}, "_torrenex_probe_snapshot"));
		} catch (Throwable t) {
			// Any failure is logged and the program carries on; since installed is already true,
			// install will not try again.
			ProbeControl.logError(t);
		}
	}

	/**
	 * Creates the probes of the catalog and enables those named in the comma or colon separated list
	 * of ids ("all" for every probe); the rules of the enabled ones become the hook sites.
	 */
	static void start(String enabled) throws Exception {
		Set<String> names = new HashSet<String>();
		// Ids are split on commas or colons, trimmed and lowercased, so an id only matches if
		// getId returns it in lower case; an empty setting enables nothing.
		for (String s : enabled.split("[,:]")) {
			names.add(s.trim().toLowerCase());
		}
		List<Probe> probes = new ArrayList<Probe>();
		ConfigNode list = new ConfigNode("probes");
		// Clearing first makes site indexes start from zero for this run.
		sites.clear();
		for (Object[] entry : CATALOG) {
			TorrenexProbe id = (TorrenexProbe) entry[0];
			// Interceptors are created by class name through reflection and need an accessible
			// no-arg constructor; any failure here aborts start and is logged by install.
			Interceptor interceptor = (Interceptor) Class.forName((String) entry[1]).getDeclaredConstructor().newInstance();
			ProbeData data = (ProbeData) interceptor.createProcessConfig();
			Probe probe = new Probe(data.getName(), interceptor.getClass(), new ProbeDefinition(data, interceptor), id.getProbeType());
			probes.add(probe);
			// Every catalog probe is created and listed with its enabled flag; only enabled ones
			// contribute sites.
			boolean on = names.contains("all") || names.contains(id.getId());
			list.add(new ConfigNode("probe").set("name", data.getName()).set("enabled", String.valueOf(on)));
			if (on) {
				addSites(interceptor);
			}
		}
		// Probes are registered and the environment marked ready before configure receives the
		// node list with one probe node per catalog entry.
		ProbeControl.getState().setProbes(probes);
		Environment.setReady(true);
		ProbeControl.configure(new ConfigNode("config").add(list), false);
	}

	/**
	 * The hook methods of a rule are the interceptor's methods marked @Handler with its handler
	 * name.
	 */
	static void addSites(Interceptor interceptor) {
		for (PatternRule rule : interceptor.getInstrumentedMethods()) {
			Site site = new Site(rule, interceptor);
			// getMethods returns public methods only, inherited ones included, so hooks must be
			// public.
			for (Method m : interceptor.getClass().getMethods()) {
				Handler h = m.getAnnotation(Handler.class);
				// A method matches when any of its @Handler values equals the rule's handler name;
				// if several match the same hook point the last one seen wins, and getMethods has
				// no set order.
				if (h != null && Arrays.asList(h.value()).contains(rule.getHandler())) {
					for (int at : h.at()) {
						site.hooks[at] = m;
						// Example: an EXIT hook (Object result, Class c, Object self, String coll)
						// gets 1, one starting with Class gets 0, and a hook with no parameters
						// gets 0.
						site.resultParams[at] = m.getParameterTypes().length > 0 && m.getParameterTypes()[0] != Class.class ? 1 : 0;
					}
				}
			}
			sites.add(site);
		}
	}

	private static Set<String> owners() {
		Set<String> owners = new HashSet<String>();
		for (Site s : sites) {
			owners.add(s.rule.getOwner());
		}
		return owners;
	}

	/**
	 * Puts HookBridge on the boot class path, so that JDK classes can call it.
	 */
	private static void bootstrapBridge(Instrumentation inst) throws Exception {
		String name = "com/torrenex/agent/probe/HookBridge.class";
		// The temporary jar is removed when the JVM exits.
		File jar = File.createTempFile("torrenex-bridge", ".jar");
		jar.deleteOnExit();
		try (InputStream in = ProbeInstaller.class.getClassLoader().getResourceAsStream(name);
				JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new JarEntry(name));
			// The class bytes are read through the agent's own loader and written as the jar's
			// only entry.
			out.write(in.readAllBytes());
			out.closeEntry();
		}
		// Lets classes of the boot loader, such as JDK classes, resolve HookBridge.
		inst.appendToBootstrapClassLoaderSearch(new JarFile(jar));
	}

	/**
	 * Calls the hook method of a site with the parameters it declares (see {@link Handler}).
	 */
	static final class Dispatcher implements ObjIntConsumer<Object[]> {
		@Override
		public void accept(Object[] args, int hook) {
			// Calls made while this thread is already inside a hook are dropped, so instrumented
			// methods used by a hook cannot recurse into it.
			boolean[] inHook = busy.get();
			if (inHook[0]) {
				return;
			}
			inHook[0] = true;
			try {
				// Decodes site * 3 + kind: for example hook 7 is site 2, kind 1 (EXIT).
				Site site = sites.get(hook / 3);
				Method m = site.hooks[hook % 3];
				Class<?>[] types = m.getParameterTypes();
				Object[] captured = (Object[]) args[3];
				Object[] call = new Object[types.length];
				int j = 0;
				// Parameters are filled in order: the value if the hook takes it, then class and
				// receiver, then captured arguments; parameters beyond the captured ones get null.
				if (site.resultParams[hook % 3] == 1) {
					call[j++] = args[0];
				}
				// The length check stops early when the hook declares fewer parameters than value,
				// class and receiver.
				for (int i = 1; i < 3 && j < call.length; i++) {
					call[j++] = args[i];
				}
				for (int i = 0; j < call.length; i++, j++) {
					call[j] = i < captured.length ? captured[i] : null;
				}
				// Null cannot be passed to a primitive parameter, so it becomes the type's
				// default, read from a fresh one-element array of that type (0, false, and so on).
				for (j = 0; j < call.length; j++) {
					if (call[j] == null && types[j].isPrimitive()) {
						call[j] = Array.get(Array.newInstance(types[j], 1), 0);
					}
				}
				// A failure in the hook or in invoke is logged here and never reaches the
				// instrumented method.
				m.invoke(site.interceptor, call);
			} catch (Throwable t) {
				ProbeControl.logError(t);
			} finally {
				// Cleared in finally so a failing hook does not silence this thread's later hooks.
				inHook[0] = false;
			}
		}
	}

	/**
	 * Instruments the methods of the class that rules name; null if none.
	 */
	public static byte[] instrument(byte[] bytes, final ClassLoader loader) {
		try {
			ClassReader reader = new ClassReader(bytes);
			final String owner = reader.getClassName();
			// Set when any method is rewritten; an array so the anonymous visitor can change it.
			final boolean[] changed = new boolean[1];
			// COMPUTE_FRAMES must find common superclasses; this resolves them through the class's
			// own loader without initializing, using the platform loader when the loader is null
			// (boot classes).
			ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_FRAMES) {
				@Override
				protected String getCommonSuperClass(String a, String b) {
					try {
						ClassLoader l = loader != null ? loader : ClassLoader.getPlatformClassLoader();
						Class<?> c = Class.forName(a.replace('/', '.'), false, l);
						Class<?> d = Class.forName(b.replace('/', '.'), false, l);
						// Walks up from a until it is a supertype of b; an interface, running out
						// of superclasses or any lookup failure gives java/lang/Object. Example:
						// ArrayList and LinkedList meet at java/util/AbstractList.
						while (!c.isAssignableFrom(d)) {
							if (c.isInterface() || (c = c.getSuperclass()) == null) {
								return "java/lang/Object";
							}
						}
						return c.getName().replace('.', '/');
					} catch (Throwable t) {
						return "java/lang/Object";
					}
				}
			};
			// Existing frames are skipped because the writer recomputes them all.
			reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
				@Override
				public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
					MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
					// Owner, name and descriptor must all match; constructors, static initializers
					// (names starting with '<') and abstract methods are skipped. If several sites
					// match one method, their adapters wrap one another.
					for (int i = 0; i < sites.size(); i++) {
						PatternRule r = sites.get(i).rule;
						if (r.getOwner().equals(owner) && r.getName().equals(name) && r.getDesc().equals(desc)
								&& !name.startsWith("<") && (access & Opcodes.ACC_ABSTRACT) == 0) {
							changed[0] = true;
							mv = new HookAdapter(mv, access, name, desc, owner, i);
						}
					}
					return mv;
				}
			}, ClassReader.SKIP_FRAMES);
			// Null tells the JVM to keep the original bytes.
			return changed[0] ? writer.toByteArray() : null;
		} catch (Throwable t) {
			ProbeControl.logError(t);
			return null;
		}
	}

	/**
	 * Calls the site's hooks on entry, on each return and on an exception leaving the method.
	 */
	private static final class HookAdapter extends AdviceAdapter {
		private static final Type OBJECT = Type.getType(Object.class);
		private static final Type BRIDGE = Type.getType(HookBridge.class);
		private static final org.objectweb.asm.commons.Method CALL = org.objectweb.asm.commons.Method.getMethod("void call(Object[], int)");
		private final String owner;
		private final int site;
		/**
		 * start to end is the range covered by the catch-all handler added in visitMaxs.
		 */
		private final Label start = new Label(), end = new Label(), handler = new Label();
		/**
		 * Local slots for the captured-argument array and the hook value: null on entry, the
		 * result on return, the exception on throw.
		 */
		private int captured, value;

		HookAdapter(MethodVisitor mv, int access, String name, String desc, String owner, int site) {
			super(Opcodes.ASM9, mv, access, name, desc);
			this.owner = owner;
			this.site = site;
		}

		@Override
		protected void onMethodEnter() {
			// getArgs holds argument indexes, loaded and boxed into the array in that order.
			// Example: args {0, 2} of (String, int, long) stores the String and a boxed Long.
			int[] args = sites.get(site).rule.getArgs();
			Type[] types = getArgumentTypes();
			push(args.length);
			newArray(OBJECT);
			for (int i = 0; i < args.length; i++) {
				dup();
				push(i);
				loadArg(args[i]);
				box(types[args[i]]);
				arrayStore(OBJECT);
			}
			captured = newLocal(Type.getType(Object[].class));
			storeLocal(captured);
			// The value starts as null, which is what the ENTRY hook receives.
			visitInsn(ACONST_NULL);
			value = newLocal(OBJECT);
			storeLocal(value);
			callHook(Handler.ENTRY);
			// The label comes after the entry hook, so the entry hook call lies outside the
			// handler's range.
			visitLabel(start);
		}

		@Override
		protected void onMethodExit(int opcode) {
			// An explicit throw lies inside the handler's range, so the handler reports it through
			// the ERROR hook.
			if (opcode == ATHROW) {
				return;
			}
			// A void return reports null; otherwise the return value is duplicated (dup2 for
			// two-slot long and double) and the copy boxed, so the original still gets returned.
			if (opcode == RETURN) {
				visitInsn(ACONST_NULL);
			} else {
				if (opcode == LRETURN || opcode == DRETURN) {
					dup2();
				} else {
					dup();
				}
				box(getReturnType());
			}
			storeLocal(value);
			callHook(Handler.EXIT);
		}

		@Override
		public void visitMaxs(int maxStack, int maxLocals) {
			// Covers the body after the entry hook with a Throwable handler that stores the
			// exception as the value, calls the ERROR hook and rethrows it unchanged.
			visitLabel(end);
			visitTryCatchBlock(start, end, handler, "java/lang/Throwable");
			visitLabel(handler);
			dup();
			storeLocal(value);
			callHook(Handler.ERROR);
			throwException();
			super.visitMaxs(maxStack, maxLocals);
		}

		private void callHook(int kind) {
			// No bytecode is emitted for a hook point the site has no method for.
			if (sites.get(site).hooks[kind] == null) {
				return;
			}
			// Builds {value, owner class, receiver or null for static methods, captured array},
			// the layout Dispatcher reads.
			push(4);
			newArray(OBJECT);
			dup();
			push(0);
			loadLocal(value);
			arrayStore(OBJECT);
			dup();
			push(1);
			push(Type.getObjectType(owner));
			arrayStore(OBJECT);
			dup();
			push(2);
			if ((methodAccess & ACC_STATIC) != 0) {
				visitInsn(ACONST_NULL);
			} else {
				loadThis();
			}
			arrayStore(OBJECT);
			dup();
			push(3);
			loadLocal(captured);
			arrayStore(OBJECT);
			// Site and hook kind share one int; Dispatcher splits it with / 3 and % 3.
			push(site * 3 + kind);
			invokeStatic(BRIDGE, CALL);
		}
	}

	/**
	 * The last value of each telemetry of the enabled probes, by "probe: telemetry" name.
	 */
	public static Map<String, Integer> telemetryValues() {
		Map<String, Integer> values = new LinkedHashMap<String, Integer>();
		for (Probe p : ProbeControl.getState().probes) {
			// Disabled probes and probes without data are left out.
			if (!p.isDisabled() && p.getData() != null) {
				int[] last = p.getHandler().getLastValues();
				for (MetricRule rule : p.getData().getMetricRules()) {
					// Keys keep probe and rule order; a slot past the end of the last values array
					// reads as 0.
					values.put(p.getName() + ": " + rule.getName(), rule.getSlot() < last.length ? last[rule.getSlot()] : 0);
				}
			}
		}
		return values;
	}

	/**
	 * Writes the probe snapshot (read it back with {@link SnapshotReader}); false if it failed.
	 */
	public static synchronized boolean saveSnapshot(File file) {
		// The snapshot is started with the path's bytes, the current request context and the
		// current time, then flushed and closed; synchronized so the shutdown hook and an explicit
		// call cannot interleave.
		ProbeControl.startSnapshot(file.getPath().getBytes(), new ProbeRequest[] { ProbeRequest.getContext() }, System.currentTimeMillis());
		ProbeControl.flushSnapshot();
		return ProbeControl.closeSnapshot();
	}
}
