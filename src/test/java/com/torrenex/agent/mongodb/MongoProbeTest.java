/*
 * Tests the MongoDB probe on the 2.13.3 driver jar and on the driver from the test class path,
 * each run against a fresh in-memory mongo-java-server. run loads the driver, BSON and program
 * classes anew through a loader that passes their bytes through ProbeInstaller.instrument, then
 * calls the program with the server's port. Legacy works through DBCollection and Modern through
 * MongoCollection, and each returns its results joined by spaces. start enables the probe with one
 * setting; the tests compare the returned text with RESULT, then read payloads, telemetry values
 * and the events of a saved snapshot.
 */
package com.torrenex.agent.mongodb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.mongodb.client.model.Filters.eq;

import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.torrenex.agent.core.control.config.ConfigNode;
import com.torrenex.agent.core.probe.event.Event;
import com.torrenex.agent.core.probe.model.Hotspot;
import com.torrenex.agent.payload.CallerEntry;
import com.torrenex.agent.probe.HookBridge;
import com.torrenex.agent.probe.ProbeControl;
import com.torrenex.agent.probe.ProbeInstaller;
import com.torrenex.agent.probe.SnapshotReader;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.function.ObjIntConsumer;

import org.bson.Document;
import org.junit.Test;

/**
 * The MongoDB probe on the drivers 2.13.3 and 3.2.2 against mongo-java-server.
 */
public class MongoProbeTest {
	/**
	 * On the 2.x and 3.x drivers: DBCollection.
	 */
	public static class Legacy implements IntFunction<String> {
		public String apply(int port) {
			MongoClient client = new MongoClient("localhost", port);
			try {
				DBCollection c = client.getDB("shop").getCollection("users");
				for (int i = 0; i < 5; i++) {
					// Inserts u0 to u4 with ages 20 to 24.
					c.insert(new BasicDBObject("name", "u" + i).append("age", 20 + i));
				}
				// Gives "4 1 1 1 u1 23": four users older than 20 fetched in batches of 2, one
				// aged 21, u1 updated to 30, u2 removed, the aggregation matching u1 at 30, and
				// findAndModify returning u3 as it was before the increment, aged 23.
				return c.find(o("age", o("$gt", 20))).batchSize(2).toArray().size() + " " + c.count(o("age", 21)) + " "
						+ c.update(o("name", "u1"), o("$set", o("age", 30))).getN() + " " + c.remove(o("name", "u2")).getN() + " "
						+ c.aggregate(Arrays.<DBObject>asList(o("$match", o("age", 30))),
								AggregationOptions.builder().outputMode(AggregationOptions.OutputMode.CURSOR).build()).next().get("name") + " "
						+ c.findAndModify(o("name", "u3"), o("$inc", o("age", 1))).get("age");
			} finally {
				client.close();
			}
		}

		static BasicDBObject o(String key, Object value) {
			return new BasicDBObject(key, value);
		}
	}

	/**
	 * On the 3.x driver: MongoCollection.
	 */
	public static class Modern implements IntFunction<String> {
		public String apply(int port) {
			MongoClient client = new MongoClient("localhost", port);
			try {
				MongoCollection<Document> c = client.getDatabase("shop").getCollection("items");
				c.insertOne(new Document("name", "a").append("qty", 5));
				// Gives "a 1 1 a 6 1": the document found, a count of 1, one modified (qty now 6),
				// the aggregation matching qty 6, findOneAndUpdate returning the document before
				// the update with qty 6, and one deleted.
				return c.find(eq("qty", 5)).first().get("name") + " " + c.count(eq("qty", 5)) + " "
						+ c.updateOne(eq("name", "a"), new Document("$inc", new Document("qty", 1))).getModifiedCount() + " "
						+ c.aggregate(Arrays.asList(new Document("$match", new Document("qty", 6)))).first().get("name") + " "
						+ c.findOneAndUpdate(eq("name", "a"), new Document("$set", new Document("qty", 7))).get("qty") + " "
						+ c.deleteOne(eq("name", "a")).getDeletedCount();
			} finally {
				client.close();
			}
		}
	}

	/**
	 * The location of the driver that the test itself is compiled against.
	 */
	static final URL DRIVER_3 = MongoClient.class.getProtectionDomain().getCodeSource().getLocation();

	/**
	 * Runs the program on the driver, loaded anew and instrumented, against a new server.
	 */
	static String run(Class<?> program, URL driver) throws Exception {
		URL classes = MongoProbeTest.class.getProtectionDomain().getCodeSource().getLocation();
		ClassLoader loader = new URLClassLoader(new URL[] { driver, classes }, MongoProbeTest.class.getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Only driver, BSON and program classes are defined here, so each run gets fresh
				// instrumented copies and the program's driver references resolve to them;
				// everything else is delegated.
				if (!name.startsWith("com.mongodb.") && !name.startsWith("org.bson.") && !name.equals(program.getName())) {
					return super.loadClass(name, resolve);
				}
				synchronized (getClassLoadingLock(name)) {
					Class<?> c = findLoadedClass(name);
					if (c != null) {
						return c;
					}
					try (InputStream in = findResource(name.replace('.', '/') + ".class").openStream()) {
						byte[] b = in.readAllBytes(), i = ProbeInstaller.instrument(b, this);
						// Defines the instrumented bytes, or the bytes as read when instrument
						// returns null.
						return defineClass(name, i != null ? i : b, 0, (i != null ? i : b).length);
					} catch (Exception e) {
						throw new ClassNotFoundException(name, e);
					}
				}
			}
		};
		MongoServer server = new MongoServer(new MemoryBackend());
		// The program is given the port of the bound address.
		InetSocketAddress address = server.bind();
		try {
			@SuppressWarnings("unchecked")
			IntFunction<String> p = (IntFunction<String>) loader.loadClass(program.getName()).getDeclaredConstructor().newInstance();
			return p.apply(address.getPort());
		} finally {
			// Shut down in finally, so a failing program does not leave the server running.
			server.shutdown();
		}
	}

	/**
	 * Starts the probes as probes=mongodb does and sets a setting of the probe.
	 */
	@SuppressWarnings("unchecked")
	static void start(String key, String value) throws Exception {
		Method start = ProbeInstaller.class.getDeclaredMethod("start", String.class);
		start.setAccessible(true);
		start.invoke(null, "mongodb");
		Constructor<?> dispatcher = Class.forName(ProbeInstaller.class.getName() + "$Dispatcher").getDeclaredConstructor();
		dispatcher.setAccessible(true);
		HookBridge.target = (ObjIntConsumer<Object[]>) dispatcher.newInstance();
		// The probe node is identified by the name "MongoDB" and carries the one setting given.
		ConfigNode probe = new ConfigNode("probe").set("name", "MongoDB").set(key, value);
		ProbeControl.configure(new ConfigNode("config").add(new ConfigNode("probes").add(probe)), false);
		// Discards payloads recorded before this start.
		ProbeControl.takePayloads();
	}

	static String runAll() throws Exception {
		URL driver2 = new File("target/mongo-drivers/mongo-java-driver-2.13.3.jar").toURI().toURL();
		return run(Legacy.class, driver2) + " | " + run(Legacy.class, DRIVER_3) + " | " + run(Modern.class, DRIVER_3);
	}

	/**
	 * The events of the snapshot as "category: description".
	 */
	static Set<String> events() throws Exception {
		File file = File.createTempFile("probes", ".snapshot");
		file.deleteOnExit();
		assertTrue(ProbeInstaller.saveSnapshot(file));
		SnapshotReader.ProbeContents c = SnapshotReader.read(file).probes.get("MongoDB");
		Set<String> events = new HashSet<>();
		// A snapshot without a MongoDB section yields an empty set.
		for (Event e : c == null ? Collections.<Event>emptyList() : c.events) {
			for (Hotspot h : c.controlObjects) {
				if (h.getId() == e.getId()) {
					// The category is the metric definition at the event type minus 10, e.g. type
					// 12 picks index 2.
					events.add(c.data.getMetricDefinitions()[e.getType() - 10] + ": " + h.getName());
					break;
				}
			}
		}
		return events;
	}

	static final String RESULT = "4 1 1 1 u1 23 | 4 1 1 1 u1 23 | a 1 1 a 6 1";

	/**
	 * Events (category, description; verbose), telemetries, payloads.
	 */
	@Test
	public void operationsAreEventsPayloadsAndTelemetries() throws Exception {
		start("verbose", "false");
		assertEquals(RESULT, runAll());
		Map<String, Integer> payloads = new HashMap<>();
		for (CallerEntry e : ProbeControl.takePayloads()) {
			assertEquals(1, e.getType());
			payloads.put(e.getDescription(), e.getCount());
		}
		// Ten inserts, five in each of the two Legacy runs.
		assertEquals(Integer.valueOf(10), payloads.get("[users] insert [{name: ?, age: ?}]"));
		// One find per Legacy run.
		assertEquals(Integer.valueOf(2), payloads.get("[users] find {age: {$gt: ?}}"));
		assertEquals(Integer.valueOf(1), payloads.get("[items] findOneAndUpdate {name: ?}"));
		// When samplingStart is -1, an extra sample call comes before the one whose telemetry
		// values are read.
		if (ProbeControl.samplingStart == -1) {
			ProbeControl.sample();
		}
		ProbeControl.sample();
		Map<String, Integer> t = ProbeInstaller.telemetryValues();
		// The three runs together must count at least 30 operations.
		assertTrue(t.get("MongoDB: Executed Operations") >= 30 && t.get("MongoDB: Average Operation Execution Time") > 0);
		assertTrue(events().containsAll(Arrays.asList("Insert: [users] insert [{name: ?, age: ?}]", "Query: [users] find {age: {$gt: ?}}",
				"Retrieve data: [users]", "Query: [users] count {age: ?}", "Update: [users] {name: ?}", "Delete: [users] {name: ?}",
				"Query: [users] aggregate [{$match: {age: ?}}]", "Update: [users] findAndModify {name: ?}",
				"Query: [items] find {qty: ?}", "Update: [items] findOneAndUpdate {name: ?}")));

		start("verbose", "true");
		run(Modern.class, DRIVER_3);
		// With verbose on, event descriptions show the query values, while payload descriptions
		// keep their ? placeholders.
		assertTrue(events().contains("Query: [items] find { \"qty\" : 5 }"));
		Set<String> descriptions = new HashSet<>();
		for (CallerEntry e : ProbeControl.takePayloads()) {
			descriptions.add(e.getDescription());
		}
		assertTrue(descriptions.contains("[items] find {qty: ?}"));
	}

	/**
	 * Disabled, the instrumented program records nothing and runs unchanged.
	 */
	@Test
	public void disabledProbeRecordsNothing() throws Exception {
		start("enabled", "false");
		assertEquals(RESULT, runAll());
		// Disabled, the programs still return RESULT, yet no payloads, telemetry values or events
		// are recorded.
		assertTrue(ProbeControl.takePayloads().isEmpty());
		assertTrue(ProbeInstaller.telemetryValues().isEmpty());
		assertTrue(events().isEmpty());
	}
}
