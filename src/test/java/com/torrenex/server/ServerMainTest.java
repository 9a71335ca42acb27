/*
 * Starts the server through ServerMain.start on a fresh copy of the install directory for each
 * test, then checks the files, database schema, web endpoints, ports and HTTPS setup that result.
 * Settings go in as torrenex.* system properties through TestServer before start is called. The
 * Runnable that start returns is kept in the stop field, so the @After hook can shut the server
 * down and then clear the properties. A null return from start means the start was refused, and
 * several tests assert exactly that. The HTTPS checks rely on the class-wide trust setup, which
 * lets default HTTPS connections accept the server's generated certificates.
 */
package com.torrenex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrenex.cache.DatabaseManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the server as its main class does, on a copy of the shipped install directory.
 */
public class ServerMainTest {
	/**
	 * Temporary install directory made before each test; the database and keystore files the
	 * server creates are looked for under it.
	 */
	private File installDir;
	private Runnable stop;

	/**
	 * Sets a TLS context whose trust manager checks nothing, and a hostname verifier that returns
	 * true, as the defaults for every HttpsURLConnection in this JVM, so requests to a self-signed
	 * or freshly generated localhost certificate succeed.
	 */
	@BeforeClass
	public static void trustAll() throws Exception {
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] {new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		}}, null);
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
			public boolean verify(String host, SSLSession session) {
				return true;
			}
		});
	}

	@Before
	public void copyInstallDir() throws IOException {
		installDir = TestServer.newInstallDir();
	}

	@After
	public void stopServer() {
		// Null when the start was refused or the test stopped the server itself; clearing the
		// properties afterwards keeps one test's settings out of the next.
		if (stop != null)
			stop.run();
		TestServer.clear();
	}

	private static void set(String key, Object value) {
		TestServer.set(key, value);
	}

	private static int freePort() throws IOException {
		return TestServer.freePort();
	}

	private void start() {
		stop = ServerMain.start();
		// A refused start fails the test here rather than at the first HTTP request.
		assertNotNull("server did not start", stop);
	}

	private static HttpURLConnection get(String url) throws IOException {
		return (HttpURLConnection) new URL(url).openConnection();
	}

	private static String body(String url) throws IOException {
		// getInputStream throws IOException on error status codes, so this helper is only used
		// where a 2xx answer is expected.
		try (InputStream in = get(url).getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static int query(Connection connection, String sql) throws Exception {
		try (Statement stmt = connection.createStatement(); ResultSet resultSet = stmt.executeQuery(sql)) {
			// The result of next is not checked, so the query must return at least one row before
			// the first column is read as an int.
			resultSet.next();
			return resultSet.getInt(1);
		}
	}

	@Test
	public void firstStartCreatesDatabaseAndRestartReusesIt() throws Exception {
		start();
		// The first start must create the H2 file database and the snapshots folder, and bring the
		// schema to version 5.
		assertTrue(new File(installDir, "data/db/torrenex.mv.db").isFile());
		assertTrue(new File(installDir, "data/snapshots").isDirectory());
		try (Connection connection = DatabaseManager.getConnection()) {
			assertEquals(5, query(connection, "SELECT version FROM schema_version"));
		}
		// Stop and restart on the same directory, so the second start must reuse the existing
		// database.
		stop.run();
		start();
		stop.run();
		// Cleared so the @After hook doesn't run this shutdown a second time.
		stop = null;
		// The H2 file is opened directly, with the server down; data_store must still hold a
		// single row after two starts.
		String url = "jdbc:h2:file:" + installDir + "/data/db/torrenex";
		try (Connection connection = DriverManager.getConnection(url, "sa", "")) {
			assertEquals(1, query(connection, "SELECT COUNT(*) FROM data_store"));
		}
	}

	@Test
	public void unknownDbTypeStopsTheStart() {
		set("dbType", "oracle");
		// An unsupported database type makes start return null instead of a stop action.
		assertNull(ServerMain.start());
	}

	@Test
	public void servesWebAppDocsHealthCheckAndApi() throws Exception {
		int port = freePort();
		int healthCheckPort = freePort();
		set("httpPort", port);
		set("apiPort", port);
		set("healthCheckPort", healthCheckPort);
		// httpPort and apiPort are equal here, so the API is reached under /api on the web port;
		// the health check has its own port and answers any path.
		start();
		assertTrue(body("http://localhost:" + port + "/").contains("<h1>Torrenex</h1>"));
		assertTrue(body("http://localhost:" + port + "/doc/").contains("Torrenex documentation"));
		assertTrue(body("http://localhost:" + port + "/javadoc/").contains("Torrenex API documentation"));
		assertEquals("Alive", body("http://localhost:" + healthCheckPort + "/any/path").trim());
		HttpURLConnection api = get("http://localhost:" + port + "/api/groups");
		// An unauthenticated API call gets 401 with a Basic challenge.
		assertEquals(401, api.getResponseCode());
		assertTrue(api.getHeaderField("WWW-Authenticate").startsWith("Basic"));
	}

	@Test
	public void apiOnItsOwnPortAndNoHelp() throws Exception {
		int port = freePort();
		int apiPort = freePort();
		set("httpPort", port);
		set("apiPort", apiPort);
		set("disableHelp", true);
		// With apiPort apart from httpPort, the API answers at its own root (/groups) and /api on
		// the web port is gone; disableHelp removes /doc/.
		start();
		assertEquals(404, get("http://localhost:" + port + "/doc/").getResponseCode());
		assertEquals(401, get("http://localhost:" + apiPort + "/groups").getResponseCode());
		assertEquals(404, get("http://localhost:" + port + "/api/groups").getResponseCode());
	}

	@Test
	public void invalidPortFallsBackTo8020() throws Exception {
		set("httpPort", 70000);
		// 70000 is above the highest TCP port, 65535, so the server is expected to fall back to
		// 8020; port 8020 must be free on this machine.
		start();
		assertEquals(200, get("http://localhost:8020/").getResponseCode());
	}

	@Test
	public void httpsWithSelfSignedKeystoreCreatedOnceAndReused() throws Exception {
		int port = freePort();
		set("httpPort", port);
		set("useHttps", true);
		start();
		// Without keystoreName, the server generates this self-signed keystore.
		File keystore = new File(installDir, "data/keystore/self_signed.ks");
		assertTrue(keystore.isFile());
		assertEquals(200, get("https://localhost:" + port + "/").getResponseCode());
		// Kept so the second start can be shown to load the same file instead of generating a new
		// one.
		byte[] created = Files.readAllBytes(keystore.toPath());
		stop.run();
		start();
		assertEquals(200, get("https://localhost:" + port + "/").getResponseCode());
		assertTrue(java.util.Arrays.equals(created, Files.readAllBytes(keystore.toPath())));
	}

	@Test
	public void httpsWithConfiguredKeystoreOrHttpWithoutOne() throws Exception {
		File keystore = new File(installDir, "web.pfx");
		// Generates a PKCS12 keystore with the JDK's keytool; exit code 0 means it was written.
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-keyalg", "RSA",
				"-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "secret1").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		int port = freePort();
		set("httpPort", port);
		set("useHttps", true);
		set("keystoreName", keystore.getPath());
		set("keystorePassword", "secret1");
		start();
		assertEquals(200, get("https://localhost:" + port + "/").getResponseCode());
		stop.run();
		set("keystoreName", "missing.ks");
		start();
		assertEquals(200, get("http://localhost:" + port + "/").getResponseCode());
		assertFalse(new File(installDir, "data/keystore/missing.ks").exists());
	}

	@Test
	public void integrationTestModeAnswersTestControl() throws Exception {
		int port = freePort();
		set("httpPort", port);
		set("integrationTest", true);
		start();
		// With integrationTest set, the web port answers /test with 200.
		assertEquals(200, get("http://localhost:" + port + "/test").getResponseCode());
	}

	@Test
	public void mysqlSchemaOptimizerAndNewerSchemaAborts() throws Exception {
		// Skipped unless TestServer.useMysql can connect; that call also points the server at the
		// MySQL test database.
		Assume.assumeTrue("no MySQL/MariaDB on localhost", TestServer.useMysql());
		try (Connection connection = DriverManager.getConnection(TestServer.MYSQL_URL, "torrenex", "torrenex"); Statement stmt = connection.createStatement()) {
			// With no recorded version left, the start must write version 5 again.
			stmt.execute("DROP TABLE IF EXISTS schema_version");
			start();
			assertEquals(5, query(connection, "SELECT version FROM schema_version"));
			// A MySQL start is expected to run a thread named database-optimizer, so all live
			// threads are scanned for that name.
			boolean optimizer = false;
			for (Thread t : Thread.getAllStackTraces().keySet())
				optimizer |= t.getName().equals("database-optimizer");
			assertTrue(optimizer);
			stop.run();
			stop = null;
			// A recorded schema version newer than this server's 5 must make start return null.
			stmt.executeUpdate("UPDATE schema_version SET version=6");
			assertNull(ServerMain.start());
		}
	}
}
