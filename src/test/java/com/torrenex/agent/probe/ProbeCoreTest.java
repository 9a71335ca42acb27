/*
 * Exercises the probe core through the static state of ProbeControl and ProbeInstaller: name
 * interning, eviction of cold payload hotspots past a cap, and one process recording traced
 * through telemetries, payloads and a saved snapshot. The last two tests start the processes probe
 * themselves and share whatever state earlier tests left in those statics. The last test drains
 * pending payloads first, so its count of one covers only its own process.
 */
package com.torrenex.agent.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torrenex.agent.core.probe.event.Event;
import com.torrenex.agent.core.probe.events.CallRecord;
import com.torrenex.agent.core.probe.model.Hotspot;
import com.torrenex.agent.core.probe.runtime.Probe;
import com.torrenex.agent.mongodb.ProcessInterceptor;
import com.torrenex.agent.payload.CallerEntry;
import com.torrenex.agent.sampling.cache.ProbeHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ProbeCoreTest {
	@Test
	public void namesAreInternedOncePerText() {
		InternedName a = ProbeControl.idOf("ls -l");
		assertSame(a, ProbeControl.idOf("ls -l"));
		assertSame(a, ProbeControl.idOf(a));
		assertNotEquals(a.getId(), ProbeControl.idOf("ls").getId());
		// A null name maps to the same entry as the text "<null>", so callers can pass a missing
		// name without a check.
		assertSame(ProbeControl.idOf(null), ProbeControl.idOf("<null>"));
	}

	@Test
	public void coldPayloadsAreEvictedPastTheCap() throws Exception {
		ProbeInstaller.start("processes");
		ProbeHandler h = ProbeControl.getState().getProbe("Processes").getHandler();
		// One sample more than the cap is added, with times 0 up to the cap, so eviction must run
		// at least once.
		for (int i = 0; i <= ProbeHandler.MAXIMUM_PAYLOAD_HOTSPOTS; i++) {
			h.addSample(new CallRecord(3, ProbeControl.idOf("p" + i), i));
		}
		int left = h.getEntries().size();
		// Eviction keeps only the newer half. With a cap of 100, for example, at most 51 entries
		// remain, and each survivor's time must exceed 50, so the older samples were the ones
		// dropped.
		assertTrue(left > 0 && left <= ProbeHandler.MAXIMUM_PAYLOAD_HOTSPOTS / 2 + 1);
		for (CallRecord r : h.getEntries()) {
			assertTrue(r.getTime() > ProbeHandler.MAXIMUM_PAYLOAD_HOTSPOTS / 2);
		}
	}

	/**
	 * A process with a read and a write, its telemetries, payload and snapshot.
	 */
	@Test
	public void processIsRecordedAndSnapshotReadBack() throws Exception {
		ProbeInstaller.start("processes");
		// Discards payloads left over from earlier tests, so the later takePayloads sees only this
		// process.
		ProbeControl.takePayloads();
		Probe probe = ProbeControl.getState().getProbe("Processes");
		// The cast requires the first registered site to belong to the processes probe started
		// above.
		ProcessInterceptor pi = (ProcessInterceptor) ProbeInstaller.sites.get(0).interceptor;
		// A real process is started only to give the interceptor a Process object to key its
		// records on. The arguments it records are passed separately below.
		Process p = new ProcessBuilder("true").start();
		File tmp = File.createTempFile("probe", ".bin");
		tmp.deleteOnExit();
		// Both streams use the same temp file. The byte counts are handed to the interceptor
		// directly, so the streams only need to exist and be tied to the process.
		try (FileOutputStream out = new FileOutputStream(tmp); FileInputStream in = new FileInputStream(tmp)) {
			// The argument "a b" contains a space, and the snapshot values below expect it quoted.
			pi.onProcessStart(p, null, null, new String[] { "true", "a b" }, Collections.singletonMap("A", "1"), "/tmp");
			pi.recordOutputStream(out, null, p);
			pi.recordInputStream(in, null, p);
			pi.beginWriteOperation(null, out);
			pi.updateWriteCount(null, out, 5);
			pi.beginReadCount(null, in);
			pi.updateRead(7, null, in);
		}
		// If sampling has never started, one extra call is made first, so the next call produces
		// telemetry values.
		if (ProbeControl.samplingStart == -1) {
			ProbeControl.sample();
		}
		ProbeControl.sample();
		Map<String, Integer> t = ProbeInstaller.telemetryValues();
		assertEquals(Integer.valueOf(1), t.get("Processes: Recorded Live Processes"));
		assertEquals(Integer.valueOf(5), t.get("Processes: Write Throughput"));
		assertEquals(Integer.valueOf(1), t.get("Processes: Read Operations"));
		// Exit code 0 closes the record and shows up later as the last snapshot value "0".
		pi.onProcessEnd(0, null, p);

		List<CallerEntry> payloads = ProbeControl.takePayloads();
		assertEquals(1, payloads.size());
		assertEquals(3, payloads.get(0).getType());
		assertEquals("true", payloads.get(0).getDescription());
		assertEquals(3, payloads.get(0).getCount());

		File file = File.createTempFile("probes", ".snapshot");
		file.deleteOnExit();
		assertTrue(ProbeInstaller.saveSnapshot(file));
		SnapshotReader.ProbeContents c = SnapshotReader.read(file).probes.get("Processes");
		assertEquals(1, c.controlObjects.size());
		Hotspot h = c.controlObjects.get(0);
		assertEquals("true", h.getName());
		// The values are, in order: the quoted arguments after the command, the working directory,
		// the environment as key=value lines, and the exit code.
		assertEquals(Arrays.asList("\"a b\"", "/tmp", "A=1\n", "0"), Arrays.asList(h.getValues()));
		assertTrue(h.isClosed());
		// Amount index 0 holds the read total (7) and index 1 the write total (5).
		assertEquals(7, h.getAmount(0));
		assertEquals(5, h.getAmount(1));
		int operations = 0;
		for (Event e : c.events) {
			// Event types 10 and above count as stream operations; the one write plus the one read
			// give 2.
			if (e.getType() >= 10) {
				operations++;
			}
		}
		assertEquals(2, operations);
		assertTrue(c.payloads.size() == 1 && probe.getId() == c.payloads.get(0).getType());
	}
}
