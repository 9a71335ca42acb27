/*
 * Runs end-to-end tests of the agent. start() launches the server on free ports, inserts an admin
 * user and builds an agent jar whose manifest supplies the premain class and class path. It then
 * starts shop1 with a mapping file and the processes probe. Tests read the results through the
 * HTTP API with Basic authentication, or directly from SampleStore and VmRegistry through the
 * server's injector. The static server handle and processes carry state from test to test: the
 * pending-threshold test stops the server and the restart test starts a new one.
 */
package com.torrenex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Maps;
import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.sampling.CallTreeNode;
import com.torrenex.agent.tree.TransactionTreeVisitor;
import com.torrenex.cache.DatabaseManager;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.vmdata.VM;
import com.torrenex.sampling.SampleStore;
import com.torrenex.server.ServerMain;
import com.torrenex.server.TestServer;
import com.torrenex.snapshot.cache.VmRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.PreparedStatement;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.LoggerFactory;

/**
 * The demo program com.torrenex.demo.Shop in child VMs with the agent (a jar of target/classes),
 * against a server started here. The tests run in name order: the first sees shop1 connected while
 * it runs, the next read what it sent, then the server is stopped and later started again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AgentTest {
	/**
	 * Runs the server's shutdown; it is set to null once a test stops the server, so stopServer
	 * then skips it.
	 */
	private static Runnable stop;
	private static String api;
	/**
	 * Holds only a manifest; the agent's classes come from its Class-Path entries.
	 */
	private static File agentJar;
	private static int agentPort;
	private static Process shop;
	/**
	 * Caches each process's output because its stream can be read only once, while several tests
	 * call output on shop.
	 */
	private static final Map<Process, String> outputs = new HashMap<>();

	@BeforeClass
	public static void start() throws Exception {
		TestServer.newInstallDir();
		int port = TestServer.freePort();
		agentPort = TestServer.freePort();
		// HTTP and API share one port, so the api URL below uses that same port.
		TestServer.set("httpPort", port);
		TestServer.set("apiPort", port);
		TestServer.set("agentPort", agentPort);
		stop = ServerMain.start();
		assertNotNull(stop);
		api = "http://localhost:" + port + "/api";
		String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest("s1secret".getBytes(StandardCharsets.UTF_8)));
		// The user inserted here is the one that get() authenticates as with Basic credentials.
		try (java.sql.Connection connection = DatabaseManager.getConnection();
				PreparedStatement stmt = connection.prepareStatement("INSERT INTO users (loginName, passwordHash) VALUES ('admin', ?)")) {
			stmt.setString(1, "s1$" + hash);
			stmt.executeUpdate();
		}
		agentJar = File.createTempFile("agent", ".jar");
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Premain-Class", Agent.class.getName());
		manifest.getMainAttributes().putValue("Can-Retransform-Classes", "true");
		StringBuilder classPath = new StringBuilder(new File("target/classes").toURI().toString());
		// Each class's code source location adds the jar or directory holding that library, so the
		// child VM's agent can load ASM, Guava and SLF4J.
		for (Class<?> c : new Class<?>[] {ClassReader.class, AdviceAdapter.class, ClassNode.class, Maps.class, LoggerFactory.class})
			classPath.append(' ').append(c.getProtectionDomain().getCodeSource().getLocation());
		manifest.getMainAttributes().putValue("Class-Path", classPath.toString());
		// Writing no entries produces a jar that holds just the manifest.
		new JarOutputStream(new FileOutputStream(agentJar), manifest).close();
		File mapping = File.createTempFile("mapping", ".txt");
		// The mapping ties the demo's Shop$a class and its method a to com.example.Till.ring,
		// which the call tree tests look for in place of Shop$a.
		Files.writeString(mapping.toPath(), "com.example.Till -> com.torrenex.demo.Shop$a:\n    1:2:void ring(java.lang.String[]) -> a\n");
		// shop1 runs six seconds with the Pricing class ignored, the processes probe on and the
		// mapping applied; it starts before any test, so the first test can see it connected.
		shop = shop("shop1", 6, "ignore=com.torrenex.demo.Shop$Pricing,probes=processes,probeSnapshot=" + mapping + ".snapshot,mappingFile=" + mapping);
	}

	@AfterClass
	public static void stopServer() {
		if (stop != null)
			stop.run();
		TestServer.clear();
	}

	private static Process shop(String name, int seconds, String options) throws Exception {
		// Each child runs the demo class with its run time in seconds as the argument. Short
		// thresholds (slow at 300 ms, overdue after 1 s, telemetry and reconnect every second) let
		// events occur within a run, and the per-process options are appended last; stderr is
		// merged so output() sees both streams.
		return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "--add-opens", "java.base/java.lang=ALL-UNNAMED",
				"-javaagent:" + agentJar + "=port=" + agentPort + ",group=it,name=" + name + ",slowMillis=300,overdueSeconds=1,overdueMinimumSamplingSeconds=1"
						+ ",telemetrySeconds=1,reconnectSeconds=1,transmitSamplingMultiplier=100," + options,
				"-cp", "target/test-classes" + File.pathSeparator + "target/classes", "com.torrenex.demo.Shop", String.valueOf(seconds))
				.redirectErrorStream(true).start();
	}

	/**
	 * The output of the process, once it ended.
	 */
	private static String output(Process process) throws Exception {
		if (!outputs.containsKey(process)) {
			assertTrue(process.waitFor(60, TimeUnit.SECONDS));
			try (InputStream in = process.getInputStream()) {
				outputs.put(process, new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		return outputs.get(process);
	}

	private static String get(String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(api + path).openConnection();
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes(StandardCharsets.UTF_8)));
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static void await(BooleanSupplier condition) throws Exception {
		// Polls every 200 ms and fails the test once 20 s pass without the condition holding.
		long deadline = System.currentTimeMillis() + 20_000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < deadline);
			Thread.sleep(200);
		}
	}

	private static boolean connected(String vm) {
		try {
			// Searches the JSON text for the quoted display path, for example "it/shop1".
			return get("/vms?connected=true").contains("\"" + vm + "\"");
		} catch (Exception e) {
			// Wraps checked exceptions because BooleanSupplier cannot throw them.
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void agentVmListedAsConnectedWhileTheProgramRuns() throws Exception {
		// Waits for the connection, then for the process to end with exit code 0 (its output is
		// the failure message), then for the server to drop the VM.
		await(() -> connected("it/shop1"));
		assertTrue(output(shop), shop.exitValue() == 0);
		await(() -> !connected("it/shop1"));
	}

	private static String tree(String call) {
		try {
			return get("/transactions/" + call + "?vm=it/shop1&interval=day");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void callTreeHotSpotsAndOverdueShowTheNamedTransactions() throws Exception {
		// Waits for shop1 to end so that everything it sent is in before polling.
		output(shop);
		await(() -> tree("callTree").contains("\"name\":\"order lamp\",\"type\":\"TRANSACTION\",\"status\":\"SLOW\""));
		String tree = tree("callTree");
		assertTrue(tree, tree.contains("\"name\":\"order book\",\"type\":\"TRANSACTION\",\"status\":\"NORMAL\""));
		assertTrue(tree, tree.contains("\"name\":\"com.torrenex.demo.Shop.pay\",\"type\":\"TRANSACTION\",\"status\":\"ERROR\""));
		assertTrue(tree("hotSpots").contains("\"name\":\"order lamp\""));
		String overdue = tree("overdue");
		// The overdue list must contain checkout and none of the order transactions.
		assertTrue(overdue, overdue.contains("\"name\":\"com.torrenex.demo.Shop.checkout\"") && !overdue.contains("order"));
	}

	@Test
	public void callTreeHasProcessesAsPayloadsOfTheirTransaction() throws Exception {
		output(shop);
		await(() -> tree("callTree").contains("com.example.Till.ring"));
		String hotSpots = get("/probeHotSpots/processes?vm=it/shop1&interval=day");
		assertTrue(hotSpots, hotSpots.contains("{\"description\":\"true\"") && hotSpots.contains("{\"transaction\":\"com.example.Till.ring\""));
		String tree = tree("callTree");
		// The regex requires the payload array to follow the Till.ring name inside the same
		// object, because [^{]* cannot cross the next opening brace.
		assertTrue(tree, tree.matches("(?s).*\"name\":\"com.example.Till.ring\",[^{]*\"payload\":\\[\\{\"type\":3,\"description\":\"true\".*"));
	}

	@Test
	public void callTreeShowsObfuscatedNamesMappedBack() throws Exception {
		output(shop);
		await(() -> tree("callTree").contains("\"name\":\"com.example.Till.ring\""));
		// No Shop$a anywhere, so every mention was mapped back.
		assertFalse(tree("callTree").contains("Shop$a"));
	}

	private static String path(TransactionTreeVisitor node, String indent) {
		StringBuilder text = new StringBuilder();
		for (TransactionTreeVisitor child : node.getChildren()) {
			CallTreeNode c = (CallTreeNode) child;
			// Each level is indented one space deeper, for example " com.torrenex.demo.Shop.order"
			// under "com.torrenex.demo.Shop.main".
			text.append(indent).append(c.getClassName()).append('.').append(c.getMethodName()).append('\n').append(path(child, indent + " "));
		}
		return text.toString();
	}

	private static VM vm(String path) {
		VM vm = null;
		// Keeps the last VM with that path, or null if there is none.
		for (VM v : ServerMain.getInjector().getInstance(VmRegistry.class).getVms())
			if (v.getDisplayHierarchyPath().equals(path))
				vm = v;
		return vm;
	}

	@Test
	public void filteredFramesOfTheProgramStoredInItsSamples() throws Exception {
		output(shop);
		SampleStore store = ServerMain.getInjector().getInstance(SampleStore.class);
		VM vm = vm("it/shop1");
		long now = System.currentTimeMillis();
		// Renders the tree of order lamp's SLOW sample; it must hold the main > order >
		// Thread.sleep path under the policy_detection node and no Pricing frame, since shop1
		// ignores that class.
		String tree = path(store.getSampleData(store.getSampleCursor(new TransactionInfo("order lamp", TransactionType.TRANSACTION), PolicyEventType.SLOW, vm, now, null)).getTree(), "");
		assertTrue(tree, tree.contains(".policy_detection.\ncom.torrenex.demo.Shop.main\n com.torrenex.demo.Shop.order\n  java.lang.Thread.sleep\n"));
		assertFalse(tree, tree.contains("Pricing"));
		TransactionInfo checkout = new TransactionInfo("com.torrenex.demo.Shop.checkout", TransactionType.TRANSACTION);
		assertTrue(store.getSampleCursor(checkout, PolicyEventType.OVERDUE, vm, now, null).isDataAvailable());
		// Even with no event type given, order book has no stored sample.
		assertFalse(store.getSampleCursor(new TransactionInfo("order book", TransactionType.TRANSACTION), null, vm, now, null).isDataAvailable());
	}

	@Test
	public void metricInfoTelemetryStoredWithItsValues() throws Exception {
		// The demo's last output words; the third from the end is the upper bound for each
		// telemetry value.
		String[] done = output(shop).trim().split("\\s+");
		assertTrue(get("/telemetries").contains("\"Shop Orders\""));
		String values = get("/telemetries/Shop%20Orders?vm=it/shop1");
		long last = 0;
		for (String part : values.split("\"value\":")) {
			if (Character.isDigit(part.charAt(0))) {
				// The JSON is split at each "value": key, so a part that starts with a digit holds
				// a number whose leading digits are parsed, e.g. "12,\"time\"..." gives 12; values
				// must never fall and never exceed the printed count.
				long value = Long.parseLong(part.replaceAll("\\D.*", ""));
				assertTrue(values, value >= last && value <= Long.parseLong(done[done.length - 3]));
				last = value;
			}
		}
		// At least one positive value must have been seen.
		assertTrue(values, last > 0);
	}

	@Test
	public void programRunsOnWithinThePendingThresholdsWhileTheServerIsStopped() throws Exception {
		// shop2 sets a pending threshold of 3 with a minimum removal of 2.
		Process shop2 = shop("shop2", 8, "pendingSamplesThreshold=3,pendingSamplesThresholdMinRemove=2");
		await(() -> connected("it/shop2"));
		// Stops the server while shop2 still runs; nulling stop keeps stopServer from running it
		// again, and the restart test later starts a new server.
		stop.run();
		stop = null;
		String out = output(shop2);
		assertEquals(out, 0, shop2.exitValue());
		String[] done = out.trim().split("\\s+");
		// The output ends with "done", then a count of at least 5, another word, and the pending
		// sample count.
		assertEquals(out, "done", done[done.length - 4]);
		assertTrue(out, Integer.parseInt(done[done.length - 3]) >= 5);
		int pending = Integer.parseInt(done[done.length - 1]);
		// trimmed to the threshold, 3 + 2, before each append of at most a few samples
		assertTrue(out, pending >= 3 && pending <= 3 + 2 + 3);
	}

	private static BooleanSupplier connections(final int count) {
		return new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				// Counts the live connections in the registry of whichever server instance is
				// current.
				return ServerMain.getInjector().getInstance(VmRegistry.class).getConnections().size() == count;
			}
		};
	}

	@Test
	public void restartedServerKeepsEachPooledVmsInstance() throws Exception {
		stop = ServerMain.start();
		// Two processes with the same name, both pooled.
		Process[] workers = {shop("worker", 10, "pooled=true"), shop("worker", 10, "pooled=true")};
		await(connections(2));
		stop.run();
		// Restarts while both workers run; both must connect again.
		stop = ServerMain.start();
		await(connections(2));
		output(workers[0]);
		output(workers[1]);
		String vms = get("/vms?group=it/worker");
		// The two instances keep the numbers 1 and 2 across the restart, and no third is created.
		assertTrue(vms, vms.contains("\"it/worker#1\"") && vms.contains("\"it/worker#2\"") && !vms.contains("#3"));
	}

	@Test
	public void sampleFinishedShortlyBeforeTheProgramEndsIsStored() throws Exception {
		// shop3 runs one second, with a transmitSamplingMultiplier appended after the default of
		// 100 and a thousand times larger; its SLOW sample of order lamp must still be stored.
		Process shop3 = shop("shop3", 1, "transmitSamplingMultiplier=100000");
		assertEquals(output(shop3), 0, shop3.exitValue());
		SampleStore store = ServerMain.getInjector().getInstance(SampleStore.class);
		TransactionInfo lamp = new TransactionInfo("order lamp", TransactionType.TRANSACTION);
		assertTrue(store.getSampleCursor(lamp, PolicyEventType.SLOW, vm("it/shop3"), System.currentTimeMillis(), null).isDataAvailable());
	}
}
