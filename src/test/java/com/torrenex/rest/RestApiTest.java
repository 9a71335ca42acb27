/*
 * Starts a full server on a free port in a new install directory, then fills its VM registry,
 * database tables and telemetry service with known values. The tests call the REST API over plain
 * HTTP and check status codes, content types and bodies in JSON, XML and text. get sends each
 * request and gathers the reply. json adds the checks for a 200 JSON answer, and assertNotFound
 * adds the checks for a 404 with a plain message. Two tests swap the ServiceLocator's DataService
 * for a proxy and put the real one back in finally, so later tests see real data.
 */
package com.torrenex.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torrenex.agent.config.VmType;
import com.torrenex.api.service.DataService;
import com.torrenex.api.service.ServiceLocator;
import com.torrenex.api.service.TelemetryService;
import com.torrenex.cache.DatabaseManager;
import com.torrenex.data.vmdata.Connection;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.rest.provider.AuthFilter;
import com.torrenex.server.ServerMain;
import com.torrenex.server.TestServer;
import com.torrenex.snapshot.cache.VmRegistry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.PreparedStatement;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The REST API of a started server, with users, VMs, alerts, violations and telemetry values put
 * into its database and registry.
 */
public class RestApiTest {
	/**
	 * This is the Basic header for the admin user that startServer inserts with the password
	 * "secret".
	 */
	private static final String AUTH = basic("admin:secret");
	/**
	 * NOW is taken once at class load, so the telemetry timestamps stored in setup and the "below"
	 * bounds in the tests refer to the same instant.
	 */
	private static final long NOW = System.currentTimeMillis();

	/**
	 * stop stays null if ServerMain.start never returned, and stopServer then skips it.
	 */
	private static Runnable stop;
	private static String api;

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.newInstallDir();
		int port = TestServer.freePort();
		TestServer.set("httpPort", port);
		TestServer.set("apiPort", port);
		// A failed-login wait of 1 keeps the authentication test short. That test checks the delay
		// against AuthFilter.FAILED_AUTH_WAIT times 1000 ms.
		TestServer.set("restFailedAuthWait", 1);
		stop = ServerMain.start();
		assertNotNull(stop);
		api = "http://localhost:" + port + "/api";

		VmRegistry registry = ServerMain.getInjector().getInstance(VmRegistry.class);
		VM web1 = registry.register(new VmIdentifier(VmType.NAMED, "shop/web1"), false);
		VM web2 = registry.register(new VmIdentifier(VmType.NAMED, "shop/web2"), false);
		VM pooled = registry.register(new VmIdentifier(VmType.POOLED, "shop/pool"), false);
		// Registering the pooled identifier a second time adds a second instance, so the API lists
		// shop/pool#1 and shop/pool#2.
		registry.register(new VmIdentifier(VmType.POOLED, "shop/pool"), false);
		// Only web2 gets a connection, so /vms?connected=true lists web2 alone.
		registry.addConnection(new Connection(web2));
		// This is the SHA-256 of "s1" followed by the password, read as an unsigned number. %064x
		// pads it to 64 hex digits even when it has leading zero bytes. It is stored after the
		// prefix "s1$".
		String hash = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest("s1secret".getBytes(StandardCharsets.UTF_8))));
		sql("INSERT INTO users (loginName, passwordHash) VALUES (?, ?)", "admin", "s1$" + hash);
		sql("INSERT INTO threshold_setting (name, threshold) VALUES (?, ?)", "heap", "800");
		// For i from 1 to 3, web1's alerts a1 to a3 fall at 1000, 2000 and 3000, and web2's b1 to
		// b3 at 1500, 2500 and 3500. The pool's first instance gets heap violations at 1000 to
		// 3000, measuring 801 to 803.
		for (int i = 1; i <= 3; i++) {
			sql("INSERT INTO alert (vmId, time, message) VALUES (?, ?, ?)", web1.getId(), 1000L * i, "a" + i);
			sql("INSERT INTO alert (vmId, time, message) VALUES (?, ?, ?)", web2.getId(), 1000L * i + 500, "b" + i);
			sql("INSERT INTO threshold_violation (vmId, time, name, measured) VALUES (?, ?, ?, ?)", pooled.getId(), 1000L * i, "heap", 800L + i);
		}
		TelemetryService telemetries = ServerMain.getInjector().getInstance(TelemetryService.class);
		telemetries.addValue(web1, "DB Connections", "Busy", NOW - 60_000, 3);
		telemetries.addValue(web2, "DB Connections", "Busy", NOW - 30_000, 4);
		// This value is two hours old. The default ten-minute window leaves it out, while
		// interval=day takes it in.
		telemetries.addValue(web1, "DB Connections", "Busy", NOW - 7_200_000, 1);
		telemetries.addValue(web1, "MongoDB/Executed Operations", "Executed Operations", NOW - 1000, 42);
	}

	@AfterClass
	public static void stopServer() {
		if (stop != null)
			stop.run();
		TestServer.clear();
	}

	/**
	 * Opens its own connection for each statement. It binds the values by position, starting at 1,
	 * and closes the statement and connection even when the update fails.
	 */
	private static void sql(String sql, Object... values) throws Exception {
		try (java.sql.Connection connection = DatabaseManager.getConnection(); PreparedStatement stmt = connection.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				stmt.setObject(i + 1, values[i]);
			stmt.executeUpdate();
		}
	}

	/**
	 * The credentials are sent as given. Text without a colon, such as "admin", is used to provoke
	 * a 400.
	 */
	private static String basic(String credentials) {
		return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
	}

	private static class Reply {
		int status;
		String type;
		String body;
		String challenge;
	}

	/**
	 * A null accept or authorization leaves that header unset, so the server's default type and
	 * its missing-credentials path are exercised. getResponseCode sends the request. From status
	 * 400 on, the body comes from the error stream, and a null stream gives an empty body.
	 */
	private static Reply get(String path, String accept, String authorization) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(api + path).openConnection();
		if (accept != null)
			connection.setRequestProperty("Accept", accept);
		if (authorization != null)
			connection.setRequestProperty("Authorization", authorization);
		Reply reply = new Reply();
		reply.status = connection.getResponseCode();
		reply.type = connection.getContentType();
		reply.challenge = connection.getHeaderField("WWW-Authenticate");
		try (InputStream in = reply.status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			reply.body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		return reply;
	}

	private static String json(String path) throws IOException {
		Reply reply = get(path, "application/json", AUTH);
		// The reply body is the assertion message, so a failure shows the server's own text.
		assertEquals(reply.body, 200, reply.status);
		assertEquals("application/json;charset=UTF-8", reply.type);
		return reply.body;
	}

	private static void assertNotFound(String path, String message) throws IOException {
		Reply reply = get(path, null, AUTH);
		assertEquals(404, reply.status);
		assertEquals(message, reply.body);
	}

	@Test
	public void authentication() throws Exception {
		assertEquals(200, get("/groups", null, AUTH).status);
		long start = System.currentTimeMillis();
		Reply wrong = get("/groups", null, basic("admin:wrong"));
		assertEquals(401, wrong.status);
		// The failed login must take at least the configured wait, with 50 ms of slack.
		assertTrue(System.currentTimeMillis() - start >= AuthFilter.FAILED_AUTH_WAIT * 1000L - 50);
		// A scheme other than Basic, and Basic credentials without a colon, give 400 rather than
		// 401.
		assertEquals(400, get("/groups", null, "Bearer abc").status);
		assertEquals(400, get("/groups", null, basic("admin")).status);
		// With no Authorization header the reply is 401, carrying a Basic challenge.
		Reply none = get("/groups", null, null);
		assertEquals(401, none.status);
		assertTrue(none.challenge.startsWith("Basic realm="));
	}

	@Test
	public void groupsAndVms() throws Exception {
		assertEquals("[{\"name\":\"shop\",\"pool\":false},{\"name\":\"shop/pool\",\"pool\":true}]", json("/groups"));
		assertTrue(get("/groups", "application/xml", AUTH).body.endsWith("<groups><group name=\"shop\" pool=\"false\"/><group name=\"shop/pool\" pool=\"true\"/></groups>"));
		Reply text = get("/groups", "text/plain", AUTH);
		assertEquals("text/plain;charset=UTF-8", text.type);
		assertEquals("shop\nshop/pool\n", text.body);
		// A group filter of shop also lists the VMs of the pool group below it, sorted by name.
		assertEquals("[\"shop/pool#1\",\"shop/pool#2\",\"shop/web1\",\"shop/web2\"]", json("/vms?group=shop"));
		assertEquals("[\"shop/pool#1\",\"shop/pool#2\"]", json("/vms?group=shop/pool"));
		assertEquals("[\"shop/web2\"]", json("/vms?connected=true"));
		assertTrue(get("/vms?group=shop/pool", "application/xml", AUTH).body.endsWith("<vms><vm name=\"shop/pool#1\"/><vm name=\"shop/pool#2\"/></vms>"));
		assertNotFound("/vms?group=none", "group none not found");
	}

	@Test
	public void probes() throws Exception {
		assertEquals("[\"mongodb\",\"jpa\",\"processes\"]", json("/probeHotSpots"));
		assertEquals("mongodb\njpa\nprocesses\n", get("/probeHotSpots", "text/plain", AUTH).body);
		assertNotFound("/probeHotSpots/none", "unknown probe none");
	}

	@Test
	public void alertsAndViolations() throws Exception {
		// Alerts come newest first and strictly below 3000, so a3 at 3000 and b3 at 3500 are left
		// out. count=3 then keeps b2, a2 and b1 and drops a1 at 1000.
		String alerts = json("/alerts?group=shop&below=3000&count=3");
		assertTrue(alerts, alerts.contains("\"vmPath\":\"shop\",\"below\":3000,\"count\":3,\"alert\":[{\"time\":2500,\"vm\":\"shop/web2\",\"message\":\"b2\"},"
				+ "{\"time\":2000,\"vm\":\"shop/web1\",\"message\":\"a2\"},{\"time\":1500,\"vm\":\"shop/web2\",\"message\":\"b1\"}]}"));
		String vm = json("/alerts?vm=shop/web1&count=1");
		assertTrue(vm, vm.contains("\"vmPath\":\"shop/web1\",\"below\":") && vm.endsWith(",\"count\":1,\"alert\":[{\"time\":3000,\"vm\":\"shop/web1\",\"message\":\"a3\"}]}"));
		// %23 encodes the "#" of the pool instance's name. Without a count the reply shows 100.
		// The settings map carries the heap threshold inserted in setup.
		String violations = json("/violations?vm=shop/pool%231&below=3000");
		assertTrue(violations, violations.endsWith("\"vmPath\":\"shop/pool#1\",\"below\":3000,\"count\":100,\"violation\":[{\"time\":2000,\"vm\":\"shop/pool#1\",\"name\":\"heap\",\"value\":802},"
				+ "{\"time\":1000,\"vm\":\"shop/pool#1\",\"name\":\"heap\",\"value\":801}],\"settings\":{\"heap\":\"800\"}}"));
		// With count=1 over the whole group, only the newest violation is left: the one at 3000
		// measuring 803.
		String xml = get("/violations?group=shop&count=1", "application/xml", AUTH).body;
		assertTrue(xml, xml.contains("<violation><time>3000</time><vm>shop/pool#1</vm><name>heap</name><value>803</value></violation><settings>"));
		// Text replies flatten the result into lines of a dotted key, a comma and the value.
		assertTrue(get("/alerts?vm=shop/web2&count=1", "text/plain", AUTH).body.endsWith("alert.0.time,3500\nalert.0.vm,shop/web2\nalert.0.message,b3\n"));
		assertTrue(json("/alerts?group=&count=1").contains("\"vmPath\":\"\",\"below\":"));
		assertNotFound("/alerts?vm=none", "vm not found: none");
		assertNotFound("/violations?vm=none", "vm not found: none");
		// A count that is not a number comes back with this message as the body. A negative count
		// gives 400.
		assertEquals("malformed count: x", get("/alerts?count=x", null, AUTH).body);
		assertEquals(400, get("/violations?count=-1", null, AUTH).status);
	}

	@Test
	public void telemetries() throws Exception {
		assertEquals("[\"DB Connections\",\"MongoDB/Executed Operations\"]", json("/telemetries"));
		String below = "&below=" + NOW;
		// The default TEN_MINUTES interval ends at below and starts 600000 ms earlier. That keeps
		// web1's value from 60 s ago, while its two-hour-old value and web2's values are left out.
		String vm = json("/telemetries/DB%20Connections?vm=shop/web1" + below);
		assertTrue(vm, vm.endsWith("\"vmPath\":\"shop/web1\",\"name\":\"DB Connections\",\"interval\":\"TEN_MINUTES\",\"start\":" + (NOW - 600_000) + ",\"end\":" + NOW
				+ ",\"value\":[{\"time\":" + (NOW - 60_000) + ",\"vm\":\"shop/web1\",\"line\":\"Busy\",\"value\":3}]}"));
		// A day over the whole group returns all three DB Connections values in time order, across
		// web1 and web2.
		String group = json("/telemetries/DB%20Connections?group=shop&interval=day" + below);
		assertTrue(group, group.endsWith("\"value\":[{\"time\":" + (NOW - 7_200_000) + ",\"vm\":\"shop/web1\",\"line\":\"Busy\",\"value\":1},{\"time\":" + (NOW - 60_000)
				+ ",\"vm\":\"shop/web1\",\"line\":\"Busy\",\"value\":3},{\"time\":" + (NOW - 30_000) + ",\"vm\":\"shop/web2\",\"line\":\"Busy\",\"value\":4}]}"));
		// A telemetry name that contains a slash is taken from the rest of the path.
		assertTrue(json("/telemetries/MongoDB/Executed%20Operations").contains("\"value\":42}]"));
		assertNotFound("/telemetries/none", "telemetry not found: none");
		// The unknown interval is what gets reported, not the unknown telemetry name.
		assertEquals("unknown interval: year", get("/telemetries/none?interval=year", null, AUTH).body);
	}

	@Test
	public void listWithoutElementsGivesEmptyJsonAndText() throws Exception {
		DataService service = ServiceLocator.getService();
		// The proxy answers getTelemetryNames with null and forwards every other call to the real
		// service.
		ServiceLocator.setService((DataService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {DataService.class}, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
				return method.getName().equals("getTelemetryNames") ? null : method.invoke(service, args);
			}
		}));
		try {
			// A null list gives "[]" as JSON and an empty body as text.
			assertEquals("[]", json("/telemetries"));
			assertEquals("", get("/telemetries", "text/plain", AUTH).body);
		} finally {
			ServiceLocator.setService(service);
		}
	}

	@Test
	public void unexpectedExceptionGivesEmpty500AndLogsIt() throws Exception {
		DataService service = ServiceLocator.getService();
		// Only getGroups throws. The other calls still reach the real service.
		ServiceLocator.setService((DataService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {DataService.class}, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
				if (method.getName().equals("getGroups"))
					throw new IllegalStateException("broken");
				return method.invoke(service, args);
			}
		}));
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// System.err is captured so that the error logged for the request can be checked once the
		// stream is restored.
		System.setErr(new PrintStream(log, true));
		try {
			Reply reply = get("/groups", null, AUTH);
			assertEquals(500, reply.status);
			assertEquals("", reply.body);
		} finally {
			System.setErr(err);
			ServiceLocator.setService(service);
		}
		// The logged line names the full request URL and the exception's message.
		assertTrue(log.toString().contains("error in rest api " + api + "/groups"));
		assertTrue(log.toString().contains("IllegalStateException: broken"));
	}
}
