/*
 * Collects per-thread call records into buffers keyed by thread id, interns their names into
 * numeric ids, and writes probe state, sample clocks and name tables to byte arrays or files.
 * registerCall merges each record into the calling thread's map and its buffer, and takePayloads,
 * flushTag, publishSnapshot and the snapshot writers later read those buffers. idsByName,
 * threadBuffers and the static ProbeContext are shared by all threads, and the sampleClock list
 * doubles as the lock that orders sample(), saveState, writeSnapshot and resetProbes. sample()
 * must run once to start the clock before it records ticks, and startSnapshot must open a stream
 * before flushSnapshot and closeSnapshot have any effect. configure hands the probes to a daemon
 * sampler thread and starts it once the environment is ready.
 */
package com.torrenex.agent.probe;

import com.torrenex.agent.core.AgentRuntime;
import com.torrenex.agent.core.Environment;
import com.torrenex.agent.core.ProbeRequest;
import com.torrenex.agent.core.control.config.ConfigNode;
import com.torrenex.agent.core.shared.config.probes.ProbeCatalog;
import com.torrenex.agent.core.probe.data.ProbeBuffer;
import com.torrenex.agent.core.probe.data.ProbeData;
import com.torrenex.agent.core.probe.data.ProbeDefinition;
import com.torrenex.agent.core.probe.data.ProbeScope;
import com.torrenex.agent.core.probe.data.ControlDefinition;
import com.torrenex.agent.core.probe.events.CallRecord;
import com.torrenex.agent.core.probe.mode.ProbeMode;
import com.torrenex.agent.core.probe.modes.ProbeFailure;
import com.torrenex.agent.core.probe.runtime.Probe;
import com.torrenex.agent.core.util.ConfigUtil;
import com.torrenex.agent.core.lib.collections.primitive.IntList;
import com.torrenex.agent.eclipselink.ProbeSession;
import com.torrenex.agent.payload.CallerEntry;
import com.torrenex.agent.sampling.cache.ProbeHandler;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds all probe-related data structures. Buffers and probe data are stored in a 
 * {@link ProbeContext} object. There is a static context object for collecting events and sampling.
 */
public class ProbeControl {

	/**
	 * True only when the JVM reports a 32-bit data model; a missing property gives false.
	 * ContextRecord uses it to pick how many bytes of the registration time to reverse.
	 */
	public static final boolean is32Bit = "32".equals(System.getProperty("sun.arch.data.model"));
	/**
	 * Kind codes that cachedId shifts into the upper 32 bits of an id, so equal texts of different
	 * kinds get different ids.
	 */
	private static final int PLAIN_KIND = 0, FLAGGED_KIND = 1, UNFLAGGED_KIND = 2, TIMED_KIND = 3;

	/**
	 * Event buffers keyed by the int thread id that each CallRecord reports. registerCall fills
	 * them, while takePayloads, remapOne and clearCaches remove them.
	 */
	private static final ConcurrentHashMap<Integer, ProbeBuffer> threadBuffers = new ConcurrentHashMap<Integer, ProbeBuffer>();
	/**
	 * Text-to-name table used by idOf. It is replaced whole by publishSnapshot and resetProbes, so
	 * readers copy the reference before they use it.
	 */
	private static volatile ConcurrentHashMap<String, InternedName> idsByName = new ConcurrentHashMap<String, InternedName>();
	/**
	 * Non-null only while publishSnapshot rebuilds the table; registerCall resolves names against
	 * it during that window.
	 */
	public static volatile ConcurrentHashMap<String, InternedName> idSnapshot;
	/**
	 * Guards nextId and the slow path of idOf, so two threads never hand out the same id for
	 * different texts.
	 */
	private static final Object idLock = new Object();
	private static int nextId = 1;

	/**
	 * The single static context whose probes, registry and sampleClock most methods here operate
	 * on.
	 */
	private static final ProbeContext state = new ProbeContext(threadBuffers, false);
	/**
	 * Stamped by clearCaches with the agent's current time each time the caches are emptied.
	 */
	public static long lastResetTime;

	/**
	 * One text-to-id cache per kind; entries survive resetProbes because only idsByName is
	 * replaced there.
	 */
	private static ConcurrentHashMap<String, Long> plainIds = new ConcurrentHashMap<>(), 
			flaggedIds = new ConcurrentHashMap<>(),
			unflaggedIds = new ConcurrentHashMap<>(),
			timedIds = new ConcurrentHashMap<>();
	
	private static native long a(String text, int kind);
	private static native int b(byte[] data, long id);

	public static native ContextRecord a(long threadId, boolean isHot);
	public static native void a(long[] counters, int probeCount, boolean hasProbes, long microtime, int tsc, long[] probeMetas);
	public static native long a(long a, long b);
	public static native void b(long tag, long ptr);

	public static long plainId(String text) {
		return cachedId(text, plainIds, PLAIN_KIND);
	}

	public static long timedId(String text) {
		return cachedId(text, timedIds, TIMED_KIND);
	}

	/**
	 * The flagged argument selects both the kind code and the cache, so the same text yields two
	 * distinct ids.
	 */
	public static long probeId(String text, boolean flagged) {
		int kind;
		ConcurrentHashMap<String, Long> map;
		if (flagged) {
			kind = FLAGGED_KIND;
			map = flaggedIds;
		} else {
			kind = UNFLAGGED_KIND;
			map = unflaggedIds;
		}
		return cachedId(text, map, kind);
	}

	/**
	 * A null text maps to the key "<null>", so all null lookups share one id. Two threads can both
	 * allocate an id for the same text; putIfAbsent keeps the first id stored and every
	 * caller returns that one.
	 */
	protected static long cachedId(String text, ConcurrentHashMap<String, Long> map, int kind) {
		if (text == null) {
			text = "<null>";
		}
		Long id = map.get(text);
		if (id == null) {
			// Kind in the high word, name id in the low word: kind 1 and name id 7 give (1 << 32)
			// | 7 = 4294967303.
			id = ((long) kind << 32) | idOf(text).getId();
			Long old = map.putIfAbsent(text, id);
			if (old != null) {
				id = old;
			}
		}
		return id;
	}

	/**
	 * Combines the content hash of the bytes with the id's hash. For a null array Arrays.hashCode
	 * gives 0, so richId 5 gives 0 * 31 + 5 = 5.
	 */
	public static int computeTag(byte[] data, long richId) {
		return Arrays.hashCode(data) * 31 + Long.hashCode(richId);
	}

	/**
	 * Per-thread event capacity that applyCaps pushes into every probe handler.
	 */
	private static int perThreadCap = 5000;
	/**
	 * Initial capacity of each new thread buffer created in registerCall, and the bound on
	 * takePayloads results.
	 */
	public static int payloadCap = 50;

	public static int getPerThreadCap() {
		return perThreadCap;
	}

	/**
	 * Stores both caps before it updates the handlers, so buffers created from then on already use
	 * the new payloadCap.
	 */
	private static void applyCaps(int perThreadCap, int payloadCap) {
		ProbeControl.payloadCap = payloadCap;
		ProbeControl.perThreadCap = perThreadCap;
		for (Probe p : getState().probes) {
			p.getHandler().setCapacity(perThreadCap);
		}
	}

	/**
	 * The new map is published as idSnapshot before it is filled, so registerCall on other threads
	 * resolves names against it while handlers rebuild. idsByName is swapped only after every
	 * handler has run setTagMap, and clearTagMap runs after the swap. On any failure idSnapshot
	 * is cleared and idsByName keeps the old map.
	 */
	public static void publishSnapshot() {
		try {
			ConcurrentHashMap<String, InternedName> map = new ConcurrentHashMap<String, InternedName>();
			idSnapshot = map;

			for (ProbeBuffer buf : threadBuffers.values()) {
				if (buf != null) {
					CallRecord[] events = buf.events;
					if (events != null) {
						for (CallRecord e : events) {
							if (e != null && e.getName() != null && e.getName().toString() != null) {
								// Keyed by the name's text so that later idOf lookups by text
								// return this same InternedName object.
								map.put(e.getName().toString(), e.getName());
							}
						}
					}
				}
			}

			for (Probe p : getState().probes) {
				p.getHandler().setTagMap(map);
			}

			idsByName = map;
			idSnapshot = null;

			for (Probe p : getState().probes) {
				p.getHandler().clearTagMap();
			}
		} catch (Throwable e) {
			idSnapshot = null;
		}
	}

	/**
	 * A value that is already an InternedName is returned as is. Null, or a toString() that gives
	 * null, maps to the text "<null>".
	 */
	public static InternedName idOf(Object p) {
		if (p instanceof InternedName) {
			return (InternedName) p;
		}
		String s;
		if (p == null) {
			s = "<null>";
		} else {
			s = p.toString();
			if (s == null) {
				s = "<null>";
			}
		}
		// Lock-free fast path; the second lookup under idLock stops two threads from each creating
		// a name for the same text.
		InternedName name = idsByName.get(s);
		if (name != null) {
			return name;
		}
		synchronized (idLock) {
			name = idsByName.get(s);
			if (name != null) {
				return name;
			}
			// Ids count up from 1 and restart at 1 only in resetProbes.
			int id = nextId++;
			name = new InternedName(id, s);
			idsByName.put(s, name);
			return name;
		}
	}

	/**
	 * Returns the same event so that calls can be chained or used inline.
	 */
	public static CallRecord pushEvent(Probe probe, CallRecord event) {
		probe.getTracker().push(event);
		return event;
	}

	public static CallRecord popEvent(Probe probe, CallRecord event) {
		probe.getTracker().pop(event);
		return event;
	}

	/**
	 * Scans every slot of every buffer array, not only the first count entries, and flushes each
	 * record whose tag matches.
	 */
	public static void flushTag(int tag) {
		for (ProbeBuffer buf : threadBuffers.values()) {
			if (buf != null) {
				CallRecord[] events = buf.events;
				if (events != null) {
					for (CallRecord e : events) {
						if (e != null && e.getTag() == tag) {
							e.flush();
						}
					}
				}
			}
		}
	}

	public static void registerCall(CallRecord call) {
		// Records with thread id 0 are dropped before any map or buffer is touched.
		if (call.getThreadId() == 0) {
			return;
		}
		try {
			ConcurrentHashMap<String, InternedName> snap = idSnapshot;
			if (snap != null) {
				call.resolveName(snap);
			}
			ConcurrentHashMap<CallRecord, CallRecord> m = threadMaps.get();
			// Lookup depends on CallRecord equality; an equal record already in this thread's map
			// absorbs the new one through merge instead of taking a new slot.
			CallRecord existing = m.get(call);
			if (existing != null) {
				existing.merge(call);
			} else {
				// The clone, not the caller's object, is stored, so the caller can reuse its
				// record. The clone is the map key and the buffer entry.
				CallRecord event = (CallRecord) call.clone();
				m.put(event, event);
				Integer tag = event.getThreadId();
				ProbeBuffer buf = threadBuffers.get(tag);
				if (buf == null) {
					// The first record for a thread id creates its buffer with the current
					// payloadCap.
					buf = new ProbeBuffer(event, payloadCap, m);
					threadBuffers.put(tag, buf);
				} else {
					buf.add(event, m);
				}
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Takes the payloads that the current thread's probes recorded since the last call (at most
	 * payloadCap of them): type is the probe's id, description the name, count and time in ns.
	 */
	public static List<CallerEntry> takePayloads() {
		// Clearing the thread's merge map first means the next registerCall starts a new record
		// instead of merging into one that has been handed out.
		threadMaps.get().clear();
		// The buffer is removed, not copied, so each payload is returned at most once. The key is
		// the current thread id cast to int.
		ProbeBuffer buf = threadBuffers.remove((int) Thread.currentThread().getId());
		List<CallerEntry> payloads = new ArrayList<CallerEntry>();
		if (buf != null) {
			// Reads only the first count slots, under the buffer's own lock.
			synchronized (buf) {
				for (int i = 0; i < buf.count; i++) {
					CallRecord e = buf.events[i];
					payloads.add(new CallerEntry(e.getType(), String.valueOf(e.getName()), e.getCount(), e.getTime()));
				}
			}
		}
		return payloads;
	}

	/**
	 * Records a finished record of the session's probe as a payload of the current thread, named
	 * by its text.
	 */
	public static void registerRecord(ProbeSession control, CallRecord record) {
		// Does nothing when the session currently holds no probe.
		Probe probe = control.get();
		if (probe != null) {
			probe.getHandler().recordSample(null, new CallRecord(probe.getId(), idOf(record), record.getTime()));
		}
	}

	/**
	 * Pushes this thread's reusable CallRecord onto the probe's tracker and wraps it in a scope
	 * object.
	 */
	public static ProbeScope beginScope(Probe probe) {
		CallRecord o = threadState.get();
		pushEvent(probe, o);
		return new ProbeScope(o);
	}

	/**
	 * A null child pushes nothing and is returned as null. Otherwise the thread's record is pushed
	 * and becomes the child's parent.
	 */
	public static CallRecord attachChild(Probe probe, CallRecord child) {
		if (child != null) {
			CallRecord parent = threadState.get();
			pushEvent(probe, parent);
			child.setParent(parent);
		}
		return child;
	}

	/**
	 * Mirror of attachChild: the thread's record is pushed and added as a child of a non-null
	 * parent.
	 */
	public static CallRecord attachParent(Probe probe, CallRecord parent) {
		if (parent != null) {
			CallRecord child = threadState.get();
			pushEvent(probe, child);
			parent.addChild(child);
		}
		return parent;
	}

	/**
	 * Both pairs must match; ownerName and ownerSignature must be non-null, or equals throws.
	 */
	public static boolean sameNamePair(String ownerName, String ownerSignature, String name, String signature) {
		return ownerName.equals(name) && ownerSignature.equals(signature);
	}

	/**
	 * Serializable per-invocation record holding a probe id, a time, a reference count and a
	 * depth. The count -1 marks it as no longer counted.
	 */
	public static class ContextRecord implements Serializable {
		private int probeId;
		private long time;
		private int refCount;
		private int depth;

		public ContextRecord() {
			// serialization support
		}

		/**
		 * A new record starts with one reference.
		 */
		public ContextRecord(int monitorId) {
			this.probeId = monitorId;
			this.refCount = 1;
		}

		public ContextRecord(int monitorId, long registrationTime) {
			this(monitorId);

			// On little-endian platforms the time is stored byte-reversed. On 32-bit only the low
			// 32 bits are reversed and the int result is sign-extended into the long.
			if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
				if (is32Bit) {
					time = swapInt((int) registrationTime);
				} else {
					time = swapLong(registrationTime);
				}
			} else {
				time = registrationTime;
			}
		}

		/**
		 * Copies all four fields, including the reference count.
		 */
		public ContextRecord(ContextRecord unfinishedInvocation) {
			probeId = unfinishedInvocation.probeId;
			time = unfinishedInvocation.time;
			refCount = unfinishedInvocation.refCount;
			depth = unfinishedInvocation.depth;
		}

		public long getTime() {
			return time;
		}

		public void setTime(long time) {
			this.time = time;
		}

		public int getDepth() {
			return depth;
		}

		public void setDepth(int depth) {
			this.depth = depth;
		}

		/**
		 * Once disable has set the count to -1, retain and release leave it unchanged.
		 */
		public void retain() {
			if (refCount != -1) {
				refCount++;
			}
		}

		/**
		 * Returns true only when this release reaches zero: new ContextRecord(3) starts at 1, and
		 * one release returns true.
		 */
		public boolean release() {
			if (refCount != -1) {
				refCount--;
			}
			return refCount == 0;
		}

		public void disable() {
			refCount = -1;
		}

		public int getProbeId() {
			return probeId;
		}

		public ContextRecord assign(int probeId, long time2) {
			this.probeId = probeId;
			time = time2;
			return this;
		}

		@Override
		public String toString() {
			// Numbers are written in base 36: probeId 35, time 36 and depth 2 give "C1:z:10:2".
			return "C1" + ':' + Integer.toString(probeId, 36) + ':' + Long.toString(time, 36) + ':' + depth;
		}

		public String toKey() {
			// Adds the agent's startup time, so the key differs between runs even when probe id,
			// time and depth are the same.
			return formatKey(probeId, AgentRuntime.getStartupTime(), time, depth);
		}

		/**
		 * Same base-36 layout as toString, with an "R1:" prefix and the startup time inserted as
		 * the third field.
		 */
		public static String formatKey(int probeId, long startup, long runTime, int depth) {
			return "R1:" + Integer.toString(probeId, 36) + ':' + Long.toString(startup, 36) + ':'
					+ Long.toString(runTime, 36) + ':' + depth;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof ContextRecord)) {
				return false;
			}

			ContextRecord c = (ContextRecord) obj;
			if (probeId != c.probeId) {
				return false;
			}

			return true;
		}

		@Override
		public int hashCode() {
			return probeId;
		}
	}

	// Byte-order reversal helpers for little-endian platforms
	private static short swapBytes16(short v) {
		// Swaps the two bytes of a short: 0x1234 becomes 0x3412. The mask keeps the sign bits
		// shifted down from the high byte out of the result.
		return (short) (v << 8 | (v >> 8) & 0xff);
	}

	/**
	 * Swaps each half and exchanges the halves: 0x11223344 becomes 0x44332211.
	 */
	private static int swapInt(int value) {
		return swapBytes16((short) value) << 16 | (swapBytes16((short) (value >> 16)) & 0xffff);
	}

	/**
	 * Same approach applied to 64 bits, through two int reversals.
	 */
	private static long swapLong(long value) {
		return ((long) swapInt((int) value)) << 32 | (swapInt((int) (value >> 32)) & 0xffffffffL);
	}

	@SuppressWarnings("unchecked")
	public static ThreadLocal<CallRecord> threadState = new ThreadLocal() {
		protected CallRecord create() {
			return new CallRecord();
		}

		@Override
		protected Object initialValue() {
			return create();
		}
	};

	/**
	 * Weak references to every thread's merge map, so clearCaches can empty all of them without
	 * keeping dead threads' maps alive.
	 */
	private static final LinkedList<WeakReference<ConcurrentHashMap<CallRecord, CallRecord>>> registeredMaps = new LinkedList<WeakReference<ConcurrentHashMap<CallRecord, CallRecord>>>();

	@SuppressWarnings("unchecked")
	private static ThreadLocal<ConcurrentHashMap<CallRecord, CallRecord>> threadMaps = new ThreadLocal() {
		protected ConcurrentHashMap<CallRecord, CallRecord> create() {
			synchronized (registeredMaps) {
				ConcurrentHashMap<CallRecord, CallRecord> map = new ConcurrentHashMap<CallRecord, CallRecord>();
				registeredMaps.add(new WeakReference<ConcurrentHashMap<CallRecord, CallRecord>>(map));
				return map;
			}
		}

		@Override
		protected Object initialValue() {
			return create();
		}
	};

	/**
	 * Prunes references whose map has been collected, empties the live maps, then drops every
	 * thread buffer.
	 */
	public static void clearCaches() {
		synchronized (registeredMaps) {
			for (Iterator<WeakReference<ConcurrentHashMap<CallRecord, CallRecord>>> iterator = registeredMaps
					.iterator(); iterator.hasNext();) {
				WeakReference<ConcurrentHashMap<CallRecord, CallRecord>> weakReference = iterator
						.next();
				Map<CallRecord, CallRecord> map = weakReference.get();
				if (map == null) {
					iterator.remove();
				} else {
					map.clear();
				}
			}
		}
		threadBuffers.clear();
		lastResetTime = AgentRuntime.currentTime();
	}
	
	/**
	 * Caches are cleared before the registry and handlers are reset, and the handler reset runs
	 * under the sampleClock lock so sample() and saveState never see a half-reset state. Name ids
	 * restart at 1 after the lock is released.
	 */
	static void resetProbes(ProbeRequest[] requests) {
		clearCaches();
		getState().registry.clear();
		synchronized (getState().sampleClock) {
			getState().sampleClock.clear();
			for (Probe p : getState().probes) {
				p.getHandler().clearAll();
			}
			// With samplingStart back at -1, the next sample() restarts the clock and the sampler
			// thread returns to its slow loop.
			samplingStart = -1;
			if (requests != null) {
				for (ProbeRequest r : requests) {
					r.reset();
				}
			}
		}
		synchronized (idLock) {
			idsByName = new ConcurrentHashMap<String, InternedName>();
			nextId = 1;
		}
	}

	public static ProbeContext getState() {
		return state;
	}

	/**
	 * Background daemon that wakes every 100 ms while sampling is running and every 1000 ms
	 * otherwise. An interrupt cuts the sleep short.
	 */
	private static final class SamplerThread extends Thread {
		private SamplerThread() {
			super("_jprofiler_control_sampler");
			setDaemon(true);
		}

		private Probe[] probes;

		public void setProbes(Probe[] probes) {
			this.probes = probes;
		}

		@Override
		public void run() {
			while (true) {
				try {
					Thread.sleep((samplingStart != -1) ? 100 : 1000);
				} catch (InterruptedException e) {
				}
				// Reads samplingStart once, so the test and the elapsed-time subtraction use the
				// same value.
				long start = samplingStart;
				if (start > -1) {
					// Elapsed milliseconds since sample() started the clock, passed to each
					// enabled probe's handler.
					long time = System.currentTimeMillis() - start;
					for (Probe p : probes) {
						if (!p.isDisabled()) {
							p.getHandler().updateHotspots(time);
						}
					}
				} else {
					for (Probe p : probes) {
						if (!p.isDisabled()) {
							p.getHandler().refreshObjects();
						}
					}
				}
			}
		}
	}

	/**
	 * o and n are parallel arrays: o[i] is replaced by n[i], so n must be at least as long as o.
	 * Thread buffers are remapped only when an active probe's handler is flagged.
	 */
	static void remapIds(int[] o, int[] n, boolean remapThreads) {
		boolean copy = false;
		for (Probe p : getState().probes) {
			if (p.isActive()) {
				ProbeHandler mh = p.getHandler();
				mh.remapEntries(o, n, remapThreads);
				copy |= mh.isFlagged();
			}
		}
		if (copy) {
			// Uses the calling thread's merge map, the same one registerCall writes to on this
			// thread.
			Map<CallRecord, CallRecord> map = threadMaps.get();
			for (int i = 0; i < o.length; i++) {
				remapOne(o[i], n[i], remapThreads, map);
			}
		}
	}

	private static void remapOne(int oldId, int newId, boolean remapThreads, Map<CallRecord, CallRecord> map) {
		// The buffer under the old id is removed first, so re-registered records can build a fresh
		// buffer under the new id.
		ProbeBuffer buf = threadBuffers.remove(oldId);
		if (buf != null) {
			if (remapThreads) {
				CallRecord[] events = buf.events;
				if (events != null) {
					for (int j = 0; j < events.length && j < buf.count; j++) {
						CallRecord e = events[j];
						if (e != null) {
							map.remove(e);
							e.setThreadId(newId);
							// Live records, the first count slots, go back through registerCall
							// with the new thread id, so they merge with any records already
							// stored for that id.
							registerCall(e);
						}
					}
					// Slots past count are appended only if a buffer for the new id already
					// exists; otherwise they are dropped.
					for (int j = buf.count; j < events.length; j++) {
						CallRecord e = events[j];
						if (e != null) {
							map.remove(e);
							e.setThreadId(newId);
							ProbeBuffer existingBuf = threadBuffers.get(newId);
							if (existingBuf != null) {
								existingBuf.add(e);
							}
						}
					}
				}
			} else {
				// Without thread remapping, every record keeps its slot and the whole buffer is
				// moved to the new id.
				CallRecord[] events = buf.events;
				if (events != null) {
					for (CallRecord e : events) {
						if (e != null) {
							map.remove(e);
							e.setThreadId(newId);
						}
					}
				}
				threadBuffers.put(newId, buf);
			}
		}
	}

	public static byte[] serializeState(ProbeContext context, boolean full) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream daos = new DataOutputStream(baos);
			// A partial dump starts with the context's active flag (false for a null context); a
			// full dump has no such prefix.
			if (!full) {
				daos.writeBoolean(context == null ? false : context.active);
			}
			// A null context writes only the terminating false.
			writeProbes(context == null ? null : context.probes, daos);
			return baos.toByteArray();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}

	/**
	 * Each enabled probe is written as true, name, id, a has-data flag and the data if present.
	 * Disabled probes are skipped, and a single false ends the list.
	 */
	public static void writeProbes(Probe[] probes, DataOutputStream daos) throws IOException {
		if (probes != null) {
			for (Probe t : probes) {
				if (!t.isDisabled()) {
					daos.writeBoolean(true);
					daos.writeUTF(t.getName());
					daos.writeInt(t.getId());
					ProbeData md = t.getData();
					if (md == null) {
						daos.writeBoolean(false);
					} else {
						daos.writeBoolean(true);
						md.write(daos);
					}
				}
			}
		}
		daos.writeBoolean(false);
	}

	static void loadProbes(ProbeContext context, final byte[] serialized, int version) {
		List<Probe> probes = new ArrayList<>();
		
		try {
			DataInput dis = new DataInputStream(new ByteArrayInputStream(serialized));

			// Versions below 30 use an older layout: three built-in probes with ids -1, -2 and -3,
			// then an int count of id and name pairs, each named "probe" plus its id.
			if (version < 30) {
				probes.add(new Probe("builtin.JdbcProbe", null, new ProbeDefinition(ProbeCatalog
						.get("JDBC").createData(true), null), -1));
				probes.add(new Probe("builtin.JmsProbe", null, new ProbeDefinition(ProbeCatalog
						.get("JMS").createData(true), null), -2));
				probes.add(new Probe("builtin.JndiProbe", null, new ProbeDefinition(ProbeCatalog
						.get("JNDI").createData(true), null), -3));
				int count = dis.readInt();
				for (int i = 0; i < count; i++) {
					int id = dis.readInt();
					String fullyQualifiedName = dis.readUTF();
					probes.add(new Probe("probe" + id, null, new ProbeDefinition(ProbeCatalog
						.get(fullyQualifiedName).createData(true), null), id));
				}
			} else {
				// Newer versions read the layout that writeProbes produces.
				while (dis.readBoolean()) {
					String ownerNameOfSpec = dis.readUTF();
					int id = dis.readInt();

					ProbeData md = null;
					if (dis.readBoolean()) {
						md = new ProbeData();
						md.read(dis, ownerNameOfSpec, version);
					}

					probes.add(new Probe(ownerNameOfSpec, null, new ProbeDefinition(md, null), id));
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		// Runs after the catch, so probes read before a failure are still installed.
		context.setProbes(probes);
	}

	/**
	 * Clearing the written flags makes the next diffIds send every name again.
	 */
	public static void resetIds() {
		try {
			for (InternedName v : idsByName.values()) {
				v.setWritten(false);
			}
		} catch (Throwable t) {
		}
	}

	static void handleCommand(int command, byte[] arg) {
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(arg));
			// Command 87 carries a name, two flags, a short count and that many booleans; a count
			// of zero or less passes null sub-states.
			if (command == 87) {
				String ownerName = dis.readUTF();
				boolean enabled = dis.readBoolean();
				boolean stopAll = dis.readBoolean();
				short length = dis.readShort();
				boolean[] subStates = null;
				if (length > 0) {
					subStates = new boolean[length];
					for (int i = 0; i < subStates.length; i++) {
						subStates[i] = dis.readBoolean();
					}
				}
				AgentRuntime.setProbeSettings(ownerName, enabled, stopAll, subStates, false);
			} else if (command == 90) {
				String ownerName = dis.readUTF();
				boolean dryRun = dis.readBoolean();
				ControlDefinition control = new ControlDefinition();
				control.read(dis, Integer.MAX_VALUE);
				AgentRuntime.configureProbe(ownerName, control, dryRun, false);
			} else {
				System.err.println("JProfiler> unknown probe command " + command);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	static byte[] encodeSnapshot() {
		try {
			// Reuses the shared state stream. The buffer is reset first, so only this call's bytes
			// are returned.
			final DataOutputStream daos = state.out;
			state.buffer.reset();
			for (Probe t : getState().probes) {
				// Only enabled probes whose handler reports changes are written, each as true,
				// name and state, ending with false.
				if (!t.isDisabled() && t.getHandler().hasChanges()) {
					daos.writeBoolean(true);
					daos.writeUTF(t.getName());
					t.getHandler().writeState(daos);
				}
			}
			daos.writeBoolean(false);
			return state.buffer.toByteArray();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}

	static boolean saveState(ProbeContext context, byte[] fileName) {
		try {
			// The file name is taken only on the first call; later calls write to the same file
			// and ignore their argument.
			if (context.snapshotFile == null) {
				context.snapshotFile = new String(fileName);
				ConfigUtil.prepareFile(new File(context.snapshotFile));
			}
			DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(
					context.snapshotFile)));
			IntList sampleClock = context.sampleClock;
			// Holding the sampleClock lock stops sample() from adding ticks or sampling handlers
			// while the clock and probe data are written.
			synchronized (sampleClock) {
				dos.writeInt(sampleClock.size());
				for (int i = 0; i < sampleClock.size(); i++) {
					dos.writeInt(sampleClock.get(i));
				}

				for (Probe p : context.probes) {
					if (!p.isDisabled() && p.getHandler().hasData()) {
						dos.writeBoolean(true);
						dos.writeUTF(p.getName());
						p.getHandler().writeAll(dos, true);
					}
				}
				dos.writeBoolean(false);
			}
			dos.close();
			return true;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// Returns false on any failure. The file may then have been created or partly written.
		return false;
	}

	static void dispatchRequest(ProbeRequest request) {
		for (Probe p : state.probes) {
			p.getHandler().collectInto(request);
		}
	}

	static Object[] runProbe(ProbeContext context, String ownerName, byte[] fileName, ProbeRequest[] requests, long startTime) {
		try {
			if (context.snapshotFile == null) {
				context.snapshotFile = new String(fileName);
				ConfigUtil.prepareFile(new File(context.snapshotFile));
			}

			Object[] result = new Object[2];
			// An unknown probe name returns null before the output file is opened.
			Probe p = context.getProbe(ownerName);
			if (p == null) {
				return null;
			}

			DataOutputStream daos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(context.snapshotFile)));

			ProbeHandler.Aggregator aggregator = new ProbeHandler.Aggregator(context.registry);
			Set<InternedName> idSet = new HashSet<InternedName>();
			byte[] buf = new byte[8];
			// The aggregator collects counts and time while this single probe writes its snapshot,
			// and idSet gathers the names it references.
			p.getHandler().writeSnapshot(daos, buf, aggregator, true, idSet, requests, startTime);
			writeIds(daos, idSet);
			daos.close();

			// result[0] holds the counter values, and result[1] is a one-element array holding the
			// summed time.
			result[0] = aggregator.getCounter().toArray();
			result[1] = new long[] { aggregator.getTimer().sum() };
			return result;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}

	/**
	 * Writes two passes of changed records, the second with low negated in place, so the caller's
	 * array comes back with each sign flipped: {5, -2} becomes {-5, 2}.
	 */
	static byte[] diffIds(ProbeContext context, final int[] low) {
		try {
			Collection<CallRecord> maxEvents = context.eventIndex.collect(context.buffers, low);

			// Resetting the buffer before writing makes the returned bytes hold only this call's
			// output.
			context.buffer.reset();
			Set<InternedName> idSet = new HashSet<InternedName>();
			collectChanged(context, maxEvents, idSet);
			context.eventIndex.reset();
			context.out.writeBoolean(false);
			for (int i = 0; i < low.length; i++) {
				low[i] = -low[i];
			}
			Collection<CallRecord> minEvents = context.eventIndex.collect(context.buffers, low);
			collectChanged(context, minEvents, idSet);
			context.eventIndex.reset();
			context.out.writeBoolean(false);
			// Sends each referenced name only once across calls: names already marked written are
			// skipped, and those sent now are marked.
			for (InternedName v : idSet) {
				if (!v.isWritten()) {
					context.out.writeBoolean(true);
					v.write(context.out);
					v.setWritten(true);
				}
			}
			context.out.writeBoolean(false);
			return context.buffer.toByteArray();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}

	private static void collectChanged(ProbeContext context, Collection<CallRecord> events, Set<InternedName> idSet) throws IOException {
		for (CallRecord e : events) {
			// Records with a zero count are neither written nor counted toward the name set.
			if (e.getCount() > 0) {
				context.out.writeBoolean(true);
				e.write(context.out);
				if (e.getName() != null) {
					idSet.add(e.getName());
				}
			}
		}
	}

	/**
	 * Writes the sample clock followed by every probe's full state, all under the sampleClock
	 * lock, ending with false.
	 */
	private static void writeSnapshot(DataOutputStream daos, Set<InternedName> idSet, ProbeRequest[] requests,
			long time) throws IOException {
		IntList sampleClock = state.sampleClock;
		synchronized (sampleClock) {
			daos.writeInt(sampleClock.size());
			for (int i = 0; i < sampleClock.size(); i++) {
				daos.writeInt(sampleClock.get(i));
			}
			byte[] buf = new byte[8];
			for (Probe p : getState().probes) {
				writeProbe(daos, idSet, buf, p, requests, time);
			}
			daos.writeBoolean(false);
		}
	}

	private static void writeProbe(DataOutputStream daos, Set<InternedName> idSet, byte[] buf,
			Probe p, ProbeRequest[] requests, long time) throws IOException {
		// Disabled probes write nothing, so a reader only meets true-prefixed entries for enabled
		// probes. The four handler writes must stay in this order.
		if (!p.isDisabled()) {
			daos.writeBoolean(true);
			daos.writeUTF(p.getName());
			p.getHandler().writeSnapshot(daos, buf, null, false, idSet, requests, time);
			p.getHandler().writeSizes(daos);
			p.getHandler().writeAll(daos, false);
			p.getHandler().writeEntries(daos);
		}
	}

	/**
	 * Unlike diffIds, this writes every name in the set whatever its written flag, then marks each
	 * as written.
	 */
	public static void writeIds(DataOutput dos, Set<InternedName> idSet) throws IOException {
		for (InternedName id : idSet) {
			dos.writeBoolean(true);
			id.write(dos);
			id.setWritten(true);
		}
		dos.writeBoolean(false);
	}

	/**
	 * Reads an int id and a UTF name per entry until a false marker, applying each name to the
	 * table entry for that id.
	 */
	public static void readIds(DataInput dis, IdTable idTable) throws IOException {
		while (dis.readBoolean()) {
			int id = dis.readInt();
			String name = dis.readUTF();
			idTable.get(id).setName(name);
		}
	}

	/**
	 * State of one streamed snapshot: startSnapshot opens it, flushSnapshot appends to it, and
	 * closeSnapshot or a failure ends it.
	 */
	private static DataOutputStream snapshotStream;
	private static Set<InternedName> snapshotIds;

	/**
	 * Returns whether a snapshot stream was open; both fields are cleared either way.
	 */
	static boolean closeSnapshot() {
		boolean result = snapshotStream != null;
		if (snapshotStream != null) {
			try {
				snapshotStream.close();
			} catch (Throwable t) {
				logAndClose(t);
			}
		}
		snapshotStream = null;
		snapshotIds = null;
		return result;
	}

	/**
	 * Does nothing unless startSnapshot succeeded. Any write error closes the stream, so later
	 * flushes are skipped.
	 */
	static void flushSnapshot() {
		if (snapshotStream != null) {
			try {
				for (ProbeBuffer buf : threadBuffers.values()) {
					if (buf != null) {
						CallRecord[] events = buf.events;
						if (events != null) {
							for (CallRecord e : events) {
								if (e != null && e.getCount() > 0) {
									snapshotStream.writeBoolean(true);
									e.write(snapshotStream, false);
								}
							}
						}
					}
				}
				snapshotStream.writeBoolean(false);
				// Current names are written first and removed from snapshotIds, so the next loop
				// writes only the names that are left and none appears twice.
				for (InternedName v : idsByName.values()) {
					snapshotStream.writeBoolean(true);
					v.write(snapshotStream);
					snapshotIds.remove(v);
				}
				for (InternedName v : snapshotIds) {
					snapshotStream.writeBoolean(true);
					v.write(snapshotStream);
				}
				snapshotStream.writeBoolean(false);
			} catch (Throwable t) {
				logAndClose(t);
			}
		}
	}

	/**
	 * Writes the initial full snapshot and keeps the stream open for later flushes. A failure
	 * leaves both fields null.
	 */
	static void startSnapshot(final byte[] fileName, ProbeRequest[] requests, long time) {
		try {
			snapshotStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(
					new String(fileName))));
			snapshotIds = new HashSet<InternedName>();
			writeSnapshot(snapshotStream, snapshotIds, requests, time);
			threadBuffers.values().iterator();
		} catch (Throwable t) {
			logAndClose(t);
		}
	}

	/**
	 * Errors while closing are ignored, and both snapshot fields are always cleared.
	 */
	private static void logAndClose(Throwable t) {
		t.printStackTrace();
		try {
			snapshotStream.close();
		} catch (Throwable t2) {
		}
		snapshotStream = null;
		snapshotIds = null;
	}

	/**
	 * Returns 0 when no probe has the given name.
	 */
	static long getProbeValue(ProbeContext context, String ownerName, int repositoryId) {
		Probe p = context.getProbe(ownerName);
		if (p != null) {
			return p.getHandler().getObjectValue(repositoryId);
		}
		return 0;
	}

	/**
	 * -1 means the sampling clock has not started; sample() sets it, and resetProbes puts it back
	 * to -1.
	 */
	public static long samplingStart = -1;
	private static SamplerThread sampler = new SamplerThread();

	public static void sample() {
		IntList sampleClock = state.sampleClock;
		synchronized (sampleClock) {
			long currentTime = System.currentTimeMillis();
			// The first call only starts the clock and wakes the sampler so it switches to its 100
			// ms loop; no tick is recorded.
			if (samplingStart == -1) {
				samplingStart = currentTime;
				sampler.interrupt();
			} else {
				int sampleIndex = sampleClock.size();
				boolean changes = false;
				for (Probe p : getState().probes) {
					if (!p.isDisabled()) {
						// The handler call comes before the OR, so every enabled probe is sampled
						// even after one has reported a change.
						changes = p.getHandler().sampleAll(sampleIndex) || changes;
					}
				}
				if (changes) {
					// Ticks are hundredths of a second since the start: started at 1000 ms and
					// sampled at 3456 ms gives 245.
					sampleClock.add((int) ((currentTime - samplingStart) / 10));
				}
			}
		}
	}

	public static void configure(ConfigNode node, boolean updateOnly) {
		try {
			// Missing keys keep the current caps.
			applyCaps(node.getInt("perThreadEventCap", getPerThreadCap()), node.getInt("payloadCap", payloadCap));
			for (ConfigNode probeNode : ConfigUtil.getChild(node, "probes").getChildren()) {
				String probeName = probeNode.getAttribute("name");
				if (probeName != null) {
					Probe p = state.getProbe(probeName);
					if (p != null) {
						String activeStr = probeNode.getAttribute("enabled");
						ProbeMode probeMode = ProbeMode.UNCHANGED;
						// A missing or empty attribute leaves the mode unchanged; "true" in any
						// case enables, and any other text disables.
						if (activeStr != null && activeStr.length() > 0) {
							probeMode = Boolean.parseBoolean(activeStr) ? ProbeMode.ENABLED : ProbeMode.DISABLED;
						}
						ProbeSettings settings = ConfigUtil.getProbeSettings(probeName);
						if (settings != null) {
							settings.load(probeNode);
						}
						p.configure(settings, probeMode, updateOnly);
						p.getHandler().setPayloadEnabled(probeNode.getBoolean("annotatePayloads", false));
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			// Runs even when configuration failed. Once the environment is ready, the sampler gets
			// the current probes, is started if not yet alive, and is woken to use them.
			if (Environment.isReady()) {
				sampler.setProbes(getState().probes);
				if (!sampler.isAlive()) {
					try {
						sampler.start();
					} catch (Throwable _ignored_) {
					}
				}
				sampler.interrupt();
			}
		}
	}

	/**
	 * Prints through handleError and never lets a throwable escape.
	 */
	public static void logError(Throwable t) {
		try {
			handleError(t, false);
		} catch (Throwable t2) {
			t2.printStackTrace();
		}
	}

	public static void handleError(Throwable t, boolean rethrow) throws Throwable {
		// With rethrow set, a ProbeFailure is unwrapped and its cause is thrown; every other
		// throwable is only printed.
		if (rethrow && (t instanceof ProbeFailure)) {
			throw t.getCause();
		}
		try {
			t.printStackTrace();
		} catch (Throwable t2) {
		}
	}
}
