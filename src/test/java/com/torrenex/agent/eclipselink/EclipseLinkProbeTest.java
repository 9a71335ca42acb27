/*
 * Tests the JPA probe on EclipseLink. instrument starts the probe installer through reflection,
 * points HookBridge at a new instance of its nested Dispatcher class and builds a loader that
 * defines EclipseLink classes itself, passing each through ProbeInstaller.instrument. run drives a
 * fixed sequence of persists, queries and relation changes through that loader, and payloads
 * collects the recorded entries while keeping their times in a static map. The test compares what
 * is recorded with batch writing off and on, then instruments again with read support set and
 * checks how the UPDATE is then recorded.
 */
package com.torrenex.agent.eclipselink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrenex.agent.config.recording.TorrenexProbe;
import com.torrenex.agent.payload.CallerEntry;
import com.torrenex.agent.probe.HookBridge;
import com.torrenex.agent.probe.ProbeControl;
import com.torrenex.agent.probe.ProbeInstaller;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.ObjIntConsumer;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.Persistence;

import org.junit.Test;

public class EclipseLinkProbeTest {
	/**
	 * RELATION_ADD describes inserts into the join table; with batch writing its descriptions gain
	 * a batch-size suffix.
	 */
	private static final String AUTHOR = Author.class.getName(), RELATION_ADD = "write relation add " + AUTHOR
			+ ".books -> INSERT INTO AUTHOR_BOOK (books_ID, Author_ID) VALUES (?, ?)";
	private static final Map<String, Long> times = new TreeMap<>();
	private ClassLoader loader;
	/**
	 * Nanoseconds taken by the first commit in run.
	 */
	private long commit;

	/**
	 * Enables the probes named and loads EclipseLink in a loader of its own, instrumented by the
	 * probe core.
	 */
	@SuppressWarnings("unchecked")
	private void instrument(String probes) throws Exception {
		Method start = ProbeInstaller.class.getDeclaredMethod("start", String.class);
		start.setAccessible(true);
		// Invoked with a null target, so start is static.
		start.invoke(null, probes);
		Constructor<?> dispatcher = Class.forName(ProbeInstaller.class.getName() + "$Dispatcher").getDeclaredConstructor();
		dispatcher.setAccessible(true);
		HookBridge.target = (ObjIntConsumer<Object[]>) dispatcher.newInstance();
		URL jar = Persistence.class.getClassLoader().getResource("org/eclipse/persistence/jpa/PersistenceProvider.class");
		// The regex keeps what lies between "jar:" and "!/", e.g. "jar:file:/x.jar!/org/..."
		// becomes "file:/x.jar".
		loader = new URLClassLoader(new URL[] { new URL(jar.toString().replaceFirst("^jar:(.*)!/.*", "$1")) }, getClass().getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				synchronized (getClassLoadingLock(name)) {
					Class<?> c = findLoadedClass(name);
					// EclipseLink classes are defined by this loader instead of the parent, using
					// the instrumented bytes or, when instrument returns null, the bytes as read;
					// all other classes go through normal delegation.
					if (c == null && name.startsWith("org.eclipse.persistence.")) {
						try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
							byte[] b = in.readAllBytes(), i = ProbeInstaller.instrument(b, this);
							b = i != null ? i : b;
							c = defineClass(name, b, 0, b.length);
						} catch (IOException e) {
							throw new ClassNotFoundException(name, e);
						}
					}
					return c != null ? c : super.loadClass(name, resolve);
				}
			}
		};
		// Discards payloads left over from before the run.
		ProbeControl.takePayloads();
	}

	/**
	 * Persists (timing the commit), reads, updates, finds and changes relation entries; returns
	 * what it read.
	 */
	private String run(String batchWriting) {
		Thread thread = Thread.currentThread();
		// Persistence finds its provider through the thread's context loader, so this gives it the
		// instrumented EclipseLink; the finally block restores the test's loader.
		thread.setContextClassLoader(loader);
		EntityManagerFactory emf = Persistence.createEntityManagerFactory("probe", Collections.singletonMap("eclipselink.jdbc.batch-writing", batchWriting));
		try {
			EntityManager em = emf.createEntityManager();
			em.getTransaction().begin();
			Author a = new Author();
			for (long i = 1; i <= 3; i++) {
				a.books.add(new Book(i));
				em.persist(a.books.get(a.books.size() - 1));
			}
			em.persist(a);
			commit = System.nanoTime();
			em.getTransaction().commit();
			// Only the commit is timed, since it is where the first inserts run.
			commit = System.nanoTime() - commit;
			em.clear();
			// Clearing the manager and evicting the shared cache forces the following query and
			// find to read from the database.
			emf.getCache().evictAll();
			int read = em.createQuery("SELECT b FROM Book b", Book.class).getResultList().size();
			em.getTransaction().begin();
			int updated = em.createQuery("UPDATE Book b SET b.title = 'X'").executeUpdate();
			Author found = em.find(Author.class, 1L);
			// Removing the first book and adding book 4, which is then at index 2, yields one
			// join-table delete and one insert; the result "3 3 3" is three books read, three
			// updated and three on the author.
			found.books.remove(0);
			found.books.add(new Book(4));
			em.persist(found.books.get(2));
			em.getTransaction().commit();
			return read + " " + updated + " " + em.find(Author.class, 1L).books.size();
		} finally {
			emf.close();
			thread.setContextClassLoader(getClass().getClassLoader());
		}
	}

	/**
	 * The JPA payloads of this thread: description to count (and to time in times).
	 */
	private static Map<String, Integer> payloads() {
		Map<String, Integer> m = new TreeMap<>();
		times.clear();
		for (CallerEntry p : ProbeControl.takePayloads()) {
			// Payloads of any other probe type are entered as -1.
			m.put(p.getDescription(), TorrenexProbe.JPA.getProbeType() == p.getType() ? p.getCount() : -1);
			times.put(p.getDescription(), p.getTime());
		}
		return m;
	}

	/**
	 * Each statement with its JPQL, entity or mapping change; batches counted; reads apart.
	 */
	@Test
	public void statementsAreRecordedWithWhatTheyBelongTo() throws Exception {
		instrument("jpa");
		assertEquals("3 3 3", run("None"));
		Map<String, Integer> p = payloads();
		// Seven distinct descriptions without batching.
		assertEquals(7, p.size());
		assertEquals(1, (int) p.get("read JPQL SELECT b FROM Book b -> SELECT ID, TITLE FROM BOOK"));
		assertEquals(1, (int) p.get("read find " + AUTHOR + " -> SELECT ID FROM AUTHOR WHERE (ID = ?)"));
		assertEquals(1, (int) p.get("write JPQL UPDATE Book b SET b.title = 'X' -> UPDATE BOOK SET TITLE = ?"));
		// Each row the UPDATE writes takes SLEEP_MS (the check on Book.title).
		long update = times.get("write JPQL UPDATE Book b SET b.title = 'X' -> UPDATE BOOK SET TITLE = ?");
		assertTrue(update / 1000000 + " ms", update >= 3 * Book.SLEEP_MS * 1000000);
		// Four book inserts: three in the first commit and book 4 in the second.
		assertEquals(4, (int) p.get("write insert " + Book.class.getName() + " -> INSERT INTO BOOK (ID, TITLE) VALUES (?, ?)"));
		assertEquals(4, (int) p.get(RELATION_ADD));
		assertEquals(1, (int) p.get("write relation remove " + AUTHOR + ".books -> DELETE FROM AUTHOR_BOOK WHERE ((books_ID = ?) AND (Author_ID = ?))"));

		assertEquals("3 3 3", run("JDBC"));
		p = payloads();
		assertEquals(3, (int) p.get(RELATION_ADD + " [batch of 3]"));
		assertEquals(1, (int) p.get(RELATION_ADD + " [batch of 1]"));
		assertEquals(1, (int) p.get("write insert " + AUTHOR + " -> INSERT INTO AUTHOR (ID) VALUES (?) [batch of 1]"));
		// The batch of 3 Books ran in the timed commit: together its statements take at most that time.
		long batch = times.get("write insert " + Book.class.getName() + " -> INSERT INTO BOOK (ID, TITLE) VALUES (?, ?) [batch of 3]");
		assertTrue(batch / 1000000 + " ms in a commit of " + commit / 1000000 + " ms", batch <= commit);
		assertEquals(9, p.size());

		// The property only needs to be set while instrument runs; with it set, the UPDATE's JPQL
		// is recorded as a read.
		System.setProperty("torrenex.agent.jpaReadSupported", "true");
		try {
			instrument("jpa");
		} finally {
			System.clearProperty("torrenex.agent.jpaReadSupported");
		}
		run("None");
		assertEquals(1, (int) payloads().get("read JPQL UPDATE Book b SET b.title = 'X' -> UPDATE BOOK SET TITLE = ?"));
	}
}

@Entity
class Author {
	@Id
	long id = 1;
	@ManyToMany
	List<Book> books = new ArrayList<>();
}

@Entity
class Book {
	static final long SLEEP_MS = 20;
	@Id
	long id;
	/**
	 * The column check calls SLEEP on every written title, so each Book row inserted or updated
	 * takes at least SLEEP_MS milliseconds.
	 */
	@Column(columnDefinition = "VARCHAR(255) CHECK (SLEEP(" + SLEEP_MS + ") IS NULL)")
	String title = "T";

	Book() {
	}

	Book(long id) {
		this.id = id;
	}
}
