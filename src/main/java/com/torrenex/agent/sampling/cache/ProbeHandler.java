/*
 * Tracks one probe's data: per-object hotspots created on demand and kept in a running map until
 * closed, event records buffered for snapshots, aggregated call records that are pruned past a
 * size limit, registered controls, and metric slots filled by periodic sampling. configure with
 * on=true must run before events count, because it sets started and allocates the buffers and
 * metric slots that recordEvent, updateValues and writeSnapshot use. Events enter through
 * recordEvent and update hotspot state, the secondary buffer or the request context, and the
 * metric accumulators; sampleAll and updateValues turn the accumulators into per-slot series.
 * writeSnapshot, writeAll, writeState and writeEntries then serialize this data. The private lock
 * guards the buffers, hotspot creation and metric sampling, and the controls map is the separate
 * monitor for control registration and writing.
 */
package com.torrenex.agent.sampling.cache;

import com.torrenex.agent.core.AgentContext;
import com.torrenex.agent.core.AgentRuntime;
import com.torrenex.agent.core.Environment;
import com.torrenex.agent.core.ProbeRequest;
import com.torrenex.agent.core.lib.collections.RingBuffer;
import com.torrenex.agent.core.lib.collections.primitive.IntList;
import com.torrenex.agent.core.api.control.ControlMode;
import com.torrenex.agent.core.api.control.ControlType;
import com.torrenex.agent.core.api.control.source.CreationInfo;
import com.torrenex.agent.core.api.control.source.IntSampleTarget;
import com.torrenex.agent.core.api.control.source.MeasurementSource;
import com.torrenex.agent.probe.Interceptor;
import com.torrenex.agent.probe.InternedName;
import com.torrenex.agent.probe.ProbeControl;
import com.torrenex.agent.probe.LongSampleTarget;
import com.torrenex.agent.probe.RuntimeMode;
import com.torrenex.agent.probe.SamplerExtension;
import com.torrenex.agent.core.probe.event.Event;
import com.torrenex.agent.core.probe.event.Record;
import com.torrenex.agent.core.probe.annotations.ValueType;
import com.torrenex.agent.core.probe.events.CallRecord;
import com.torrenex.agent.core.probe.call.LabeledSample;
import com.torrenex.agent.core.probe.model.ControlEntry;
import com.torrenex.agent.core.probe.model.ControlRegistries;
import com.torrenex.agent.core.probe.model.Hotspot;
import com.torrenex.agent.core.probe.model.HotspotStore;
import com.torrenex.agent.core.probe.model.MetricRule;
import com.torrenex.agent.core.probe.model.ObjectEntry;
import com.torrenex.agent.core.probe.data.ProbeData;
import com.torrenex.agent.core.probe.data.ControlDefinition;
import com.torrenex.agent.core.probe.model.ReferenceEntry;
import com.torrenex.agent.core.probe.model.SampleBuffer;
import com.torrenex.agent.core.probe.model.Statistics;
import com.torrenex.agent.core.probe.mode.ProbeMode;
import com.torrenex.agent.core.probe.runtime.Probe;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.LongAdder;

/**
 * Manages the hotspots, samples, controls and metrics of one probe.
 * 
 * The data of a handler is written as a whole via
 * {@link #writeSnapshot(java.io.DataOutputStream, byte[], Aggregator, boolean, Set, ProbeRequest[], long)}
 */
@SuppressWarnings("deprecation")
public class ProbeHandler extends RecorderBase {
	/**
	 * Upper bound on aggregated call records before storeSample prunes them. It is read once from
	 * a system property when the class loads and defaults to 10000.
	 */
	public static final int MAXIMUM_PAYLOAD_HOTSPOTS = Integer.getInteger("jprofiler.maximumPayloadHotspots", 10000);

	/**
	 * Buffer that collected request buffers are added to.
	 */
	protected HotspotStore primaryBuffer;
	/**
	 * Buffer for hotspot start and stop events.
	 */
	protected HotspotStore secondaryBuffer;
	/**
	 * Stores all hotspots in the order they were stopped.
	 */
	protected RingBuffer<Hotspot> hotspotList;
	/**
	 * Stores all hotspots currently running.
	 */
	protected final Map<Integer, Hotspot> hotspotMap;
	/**
	 * Guards the buffers and the creation of hotspots.
	 */
	private final Object lock = new Object() {
	};
	/**
	 * Buffer capacity. configure gives the primary buffer this size and the secondary buffer and
	 * hotspotList four times it; a capacity of 1000 gives 1000, 4000 and 4000.
	 */
	private int capacity = ProbeControl.getPerThreadCap();
	/**
	 * When true, setCapacity leaves the capacity and the buffer sizes unchanged.
	 */
	private boolean frozen;
	/**
	 * writeSizes emits object sizes only when this is true and size measurement is available.
	 */
	private boolean payloadEnabled;
	/**
	 * Passed through to hotspot record and update calls.
	 */
	private boolean detailed;
	/**
	 * Running, sampling and payload flags and their last reported values.
	 */
	private boolean started = false;
	private boolean sampling = false;
	/**
	 * configure sets changed when it starts the handler, and also when it stops a running handler
	 * with store set. writeState reports and then clears it, and hasChanges reads it together with
	 * started.
	 */
	private boolean changed = started;
	private boolean lastSampling = sampling;
	private boolean payloadFlag = false;
	private boolean lastPayload = payloadFlag;
	/**
	 * Slots for metric values.
	 */
	protected IntList slots[];
	/**
	 * configure allocates at most one of these two arrays, chosen by the target's sample
	 * interface. updateValues asks the target to fill it and then reads it in metric-rule order.
	 */
	private int intSamples[];
	private long longSamples[];
	/**
	 * Per-slot atomic accumulators that recordEvent fills and updateValues drains with getAndSet.
	 * They stay null when the data has no metric slots. Type 3 and type 5 rules both use counts.
	 */
	private AtomicIntegerArray counts;
	private AtomicIntegerArray sums;
	private AtomicIntegerArray totals;
	/**
	 * The sample id taken when slot 0 is empty in sampleAll, so it marks the first sample of the
	 * current series. writeAll writes it first and zeroes it when clearing.
	 */
	protected int pendingId;
	/**
	 * Next hotspot id.
	 */
	private int nextId = 1;
	/**
	 * Maps each tracked object to its entry: a hotspot, a ReferenceEntry, or the EMPTY_HOTSPOT
	 * marker. Weak keys let the map drop an object once it is collected. The constructor replaces
	 * this map with a fresh one.
	 */
	private Map<Object, ObjectEntry> objectEntries = Collections.synchronizedMap(new WeakHashMap<Object, ObjectEntry>());
	/**
	 * Holds the payload entries
	 */
	private ConcurrentHashMap<CallRecord, CallRecord> entries = new ConcurrentHashMap<>();
	/**
	 * Whether call records are registered with the probe control.
	 */
	private boolean flagged;

	/**
	 * storeSample reads this once into a local, and null means no tags are applied. setTagMap also
	 * applies a new map to the records already stored.
	 */
	private volatile ConcurrentHashMap<String, InternedName> tagMap;
	private boolean tracing;
	private boolean profiling;
	/**
	 * Marker entry for objects passed to {@link #markObject(Object)}
	 */
	private static final Hotspot EMPTY_HOTSPOT = new Hotspot(Integer.MAX_VALUE, null);

	/**
	 * Registered controls.
	 */
	private final Map<ControlDefinition, ControlEntry> controls = new HashMap<>();
	/**
	 * Entries unregistered with store set are kept here so writeAll can still write them; writeAll
	 * empties the list when clearing. It is guarded by the controls monitor.
	 */
	protected List<ControlEntry> closedControls = new ArrayList<>();

	/**
	 * addSample records each accepted call record here, and recordEvent records metric events in
	 * the id and description registries below.
	 */
	private ControlRegistries.HotspotRegistry hotspotRegistry = new ControlRegistries.HotspotRegistry();

	private ControlRegistries.IdRegistry idRegistry = new ControlRegistries.IdRegistry();

	private ControlRegistries.DescriptionRegistry descriptionRegistry = new ControlRegistries.DescriptionRegistry();
	/**
	 * The constructor sets this, and getOrCreateHotspot uses it to build the start event of each
	 * new hotspot.
	 */
	private Creator creator;

	/**
	 * Creates the creation info of new hotspots.
	 */
	public static abstract class Creator {
		/**
		 * Produces the creation info for a new hotspot
		 * 
		 * @param result
		 *            the object the hotspot is created for
		 * @param hotspot
		 *            the new hotspot
		 * @return the creation info
		 */
		public abstract CreationInfo createInfo(Object result, Hotspot hotspot);

		/**
		 * Called after a hotspot has been created
		 */
		public void reset() {
		}
	}

	/**
	 * Used when the measurement source is not an Interceptor; every hotspot gets the same
	 * placeholder creation text.
	 */
	private class DefaultCreator extends Creator {
		@Override
		public CreationInfo createInfo(Object result, Hotspot hotspot) {
			return probe.createInfo("<no creation info available>", hotspot);
		}
	}

	/**
	 * Sums record times for the ids in a filter set. counter receives the id once per accepted
	 * record, so it may hold duplicates, and timer holds the summed time. writeStore feeds it each
	 * written record and that record's attributes.
	 */
	public static class Aggregator {
		private Set<Integer> filter;
		private IntList counter = new IntList();
		private LongAdder timer = new LongAdder();

		public Aggregator(Set<Integer> filter) {
			this.filter = filter;
		}

		public IntList getCounter() {
			return counter;
		}

		public LongAdder getTimer() {
			return timer;
		}

		/**
		 * A record with time 0 or id 0 is skipped. With filter {7}, a record with id 7 and time
		 * 250 adds 7 to counter and 250 to timer.
		 */
		public void addRecord(Record rec) {
			int id = rec.getId();

			if ((rec.getTime() != 0) && (id != 0)) {
				if (accepts(id)) {
					addValue(id, rec.getTime());
				}
			}
		}

		public void addValue(int id, long value) {
			counter.add(id);
			timer.add(value);
		}

		/**
		 * Whether to accept records
		 * 
		 * @param id
		 *            the id
		 * @return true if the filter accepts the id
		 */
		public boolean accepts(int id) {
			// The filter must be non-null, because contains is called on it directly.
			return filter.contains(id);
		}
	}

	public ProbeHandler(MeasurementSource source, ProbeData data, Probe probe) {
		// Running hotspots are kept in a ConcurrentHashMap here; the protected constructor lets
		// subclasses supply a different map.
		this(source, data, probe, new ConcurrentHashMap<Integer, Hotspot>());
	}

	protected ProbeHandler(MeasurementSource source, ProbeData data, Probe probe, Map<Integer, Hotspot> hotspots) {
		super(source, data, probe);
		// An Interceptor source supplies its own creator, and any other source gets the
		// placeholder DefaultCreator.
		if (source instanceof Interceptor) {
			this.creator = ((Interceptor) source).getCreator();
		} else {
			this.creator = new DefaultCreator();
		}
		this.objectEntries = Collections.synchronizedMap(new WeakHashMap<Object, ObjectEntry>());

		/*
		 * Set up metrics
		 */

		if ((data != null) && data.hasMetrics() && (data.getMetricSlotCount() > 0)) {
			// The three accumulators are allocated only when the data declares metric slots and
			// are sized to the slot count. updateValues indexes them by rule slot.
			this.counts = new AtomicIntegerArray(data.getMetricSlotCount());
			this.totals = new AtomicIntegerArray(data.getMetricSlotCount());
			this.sums = new AtomicIntegerArray(data.getMetricSlotCount());
		}
		this.hotspotMap = hotspots;
	}

	/**
	 * Marks the object with the empty hotspot.
	 * 
	 * @param object
	 */
	@Override
	public void markObject(Object object) {

		// A null object is ignored and nothing is stored.
		if (object == null) {
			return;
		}

		// The marker makes later lookups return EMPTY_HOTSPOT instead of creating a hotspot.
		// recordEvent drops any event whose hotspot is this marker.
		this.objectEntries.put(object, EMPTY_HOTSPOT);
	}

	@Override
	public boolean isRunning() {
		return started;
	}

	/**
	 * Looks-up the hotspot or creates a hotspot.
	 *
	 * @param object
	 *            the object
	 */
	@Override
	public Hotspot getOrCreateHotspot(AgentContext ctx, Object object, boolean markOnly, boolean lookupOnly,
			boolean createMissing) {

		// A null object never has a hotspot, so null is returned.
		if (object == null) {
			return null;
		}

		Hotspot hotspot = null;
		Hotspot entryHotspot = null;

		// This first lookup runs without the lock, so existing objects are resolved without
		// contention.
		ObjectEntry entry = objectEntries.get(object);

		if (entry == null) {
			// A hotspot is created only when createMissing is set and lookupOnly is not; otherwise
			// an unknown object yields null.
			if (createMissing && !lookupOnly) {
				synchronized (lock) {
					// The lookup is repeated under the lock so that two threads racing on the same
					// new object get one hotspot rather than two.
					entry = objectEntries.get(object);
					if (entry != null) {
						entryHotspot = entry.getHotspot();
						return entryHotspot;
					}

					// The id is taken from nextId under the lock, and the object is registered
					// before the hotspot starts.
					hotspot = new Hotspot(nextId++, data);
					objectEntries.put(object, hotspot);
					// With markOnly, the hotspot is bound to the object but is not started or put
					// into hotspotMap, so it is not written as a running hotspot.
					if (!markOnly) {
						hotspot.start((Event) creator.createInfo(object, hotspot));
						hotspotMap.put(hotspot.getId(), hotspot);
						// The creator is reset after each hotspot it has supplied creation info
						// for.
						creator.reset();
					}
					return hotspot;
				}
			}
			return null;
		}

		entryHotspot = entry.getHotspot();

		// The marker and closed hotspots are returned as they are, without touching the running
		// map.
		if ((entryHotspot != EMPTY_HOTSPOT) && !entryHotspot.isClosed()) {
			// re-register a running hotspot that is missing from the map
			if (!hotspotMap.containsKey(entryHotspot.getId())) {
				// A running hotspot whose entry survives but which is missing from hotspotMap is
				// attached to this handler again and put back, so it is still updated and written.
				entryHotspot.attach(ProbeHandler.this);
				hotspotMap.put(entryHotspot.getId(), entryHotspot);
			}

		}
		return entryHotspot;
	}

	/**
	 * Does the same re-registration as getOrCreateHotspot but never creates anything, and returns
	 * the entry itself rather than its hotspot.
	 */
	public ObjectEntry findEntry(Object object) {
		if (object == null) {
			return null;
		}

		ObjectEntry entry = objectEntries.get(object);

		if (entry == null) {
			return null;
		}

		Hotspot entryHotspot = entry.getHotspot();

		if ((entryHotspot != EMPTY_HOTSPOT) && !entryHotspot.isClosed()) {
			// re-register a running hotspot that is missing from the map
			if (!hotspotMap.containsKey(entryHotspot.getId())) {
				entryHotspot.attach(ProbeHandler.this);
				hotspotMap.put(entryHotspot.getId(), entryHotspot);
			}

		}
		return entry;

	}

	@Override
	public Hotspot linkHotspot(Object owner, Object master, boolean createMissing, boolean reference) {
		// Binds owner to master's hotspot, creating that hotspot first if createMissing is set.
		// With reference set, owner gets a ReferenceEntry that wraps the hotspot; otherwise owner
		// maps to the same hotspot object as master.
		if ((owner == null) || (master == null)) {
			return null;
		}
		Hotspot hotspot = getOrCreateHotspot(null, master, false, false, createMissing);
		if (hotspot != null) {
			if (reference) {
				objectEntries.put(owner, new ReferenceEntry(hotspot));
			} else {
				objectEntries.put(owner, hotspot);
			}
		}
		return hotspot;
	}

	@Override
	public void recordEvent(Event rec, int threadId) {
		int tp;
		Hotspot hotspot;
		boolean dump = true;
		// Events arriving before configure starts the handler, or after it stops it, are ignored
		// entirely.
		if (!started) {
			return;
		}

		hotspot = null;

		// Events for objects marked through markObject skip hotspot handling, buffering and metric
		// counting.
		if (rec.getHotspot() != EMPTY_HOTSPOT) {

			tp = rec.getType();
			hotspot = rec.getHotspot();

			if (hotspot != null) {
				// OPEN starts the hotspot and makes it visible as running to updateHotspots and
				// writeSnapshot.
				if (tp == Event.OPEN) {
					hotspot.start(rec);
					hotspotMap.put(hotspot.getId(), hotspot);
				} else if (tp == Event.CLOSE) {
					// Only a hotspot still in the running map is stopped and moved to the
					// completed list. A close for a hotspot that is not running sets dump to
					// false, so the event is not buffered either.
					if (hotspotMap.remove(hotspot.getId()) != null) {
						hotspot.stop(rec);
						synchronized (lock) {
							// hotspotList is a bounded ring buffer and is added to under the lock
							// because writeSnapshot swaps it under the same lock.
							hotspotList.add(hotspot);
						}
					} else {
						dump = false;
					}
				} else {
					// An id of -1 means hotspot.record is skipped. It becomes 0 when there are no
					// metric definitions, or takes the mapped metric index.
					int id = -1;
					if ((data == null) || (data.getMetricDefinitions().length == 0)) {
						id = 0;
					}

					/*
					 * Event types from 10 on refer to metrics
					 */
					int metricType = rec.getType() - Event.OPERATION;

					// Metric events are looked up by their offset from OPERATION. For example, if
					// getMetricIndexes maps 2 to 5, an event of type OPERATION+2 is recorded under
					// id 5, and an unmapped type with metric definitions present is not recorded
					// on the hotspot.
					if (metricType >= 0 && data != null) {
						Integer num = data.getMetricIndexes().get(metricType);

						if (num != null) {
							id = num;
						}
					}
					if (id > -1) {
						hotspot.record(rec, id, threadId, detailed);
					}
					// Only metric event types feed the description and id registries.
					if (metricType >= 0) {
						descriptionRegistry.record(hotspot, metricType, rec);
						idRegistry.record(hotspot, metricType, rec);
					}
				}
			}

			// Start and stop events go to the secondary buffer under the lock. All other events
			// are queued on the current request context, with the buffer capacity.
			if (sampling && dump) {

				if ((tp == Event.OPEN) || (tp == Event.CLOSE)) {
					synchronized (lock) {
						secondaryBuffer.add(rec);
					}
				} else {
					// The request context buffers the event for this handler, bounded by the
					// current capacity.
					ProbeRequest.getContext().queueEvent(this, rec, capacity);
				}
			}

			// Metric rules are looked up by the event's offset from OPERATION in the metrics map
			// of the base class.
			if ((tp >= Event.OPERATION) && (metrics != null)) {
				List<MetricRule> rules = metrics.get(tp - Event.OPERATION);

				// slots stays null until configure initializes metrics, so the accumulators are
				// not touched before then.
				if ((rules == null) || (slots == null)) {
					return;
				}

				for (MetricRule rule : rules) {
					int type = rule.getType();

					// Rule types: 3 counts events, 4 sums event values, and 5 counts events and
					// totals their durations truncated to int. For example, three type-5 events
					// lasting 10, 20 and 30 leave count 3 and total 60, which updateValues turns
					// into 20.
					if (type == 3) {
						counts.incrementAndGet(rule.getSlot());
					} else if (type == 4) {
						sums.addAndGet(rule.getSlot(), rec.getValue());
					} else if (type == 5) {
						counts.incrementAndGet(rule.getSlot());
						totals.addAndGet(rule.getSlot(), (int) rec.getDuration());
					}
				}
			}
		}
	}

	@Override
	public void addSample(CallRecord rec) {
		// Samples stamped at or before the last global reset are dropped.
		if (rec.getTimestamp() > ProbeControl.lastResetTime) {
			hotspotRegistry.record(rec);
			storeSample(rec, true);
		}
	}

	private void storeSample(CallRecord rec, boolean limit) {
		// Equal call records are merged into the stored instance, and labels are carried over when
		// the stored record is a LabeledSample.
		CallRecord found = entries.get(rec);

		if (found != null) {
			found.merge(rec);
			if (found instanceof LabeledSample) {
				((LabeledSample) found).addLabels(rec.getLabels());
			}
		} else {
			// The tag map is applied only to records that are about to be inserted; merged records
			// are already stored with it applied.
			ConcurrentHashMap<String, InternedName> tm = tagMap;
			if (tm != null) {
				rec.applyTagMap(tm);
			}
			// putIfAbsent covers the race between the get above and this insert: if another thread
			// inserted first, this record is merged into that one.
			CallRecord raced = entries.putIfAbsent(rec, rec);
			if (raced != null) {
				raced.merge(rec);
				if (raced instanceof LabeledSample) {
					((LabeledSample) raced).addLabels(rec.getLabels());
				}
			}

			// The size is checked without the lock and again under it, so only one thread prunes
			// when many cross the limit together.
			if (limit && entries.size() > MAXIMUM_PAYLOAD_HOTSPOTS) {
				synchronized (lock) {
					if (entries.size() > MAXIMUM_PAYLOAD_HOTSPOTS) {
						evictColdSamples();
						ProbeControl.publishSnapshot();
					}
				}
			}
		}
	}

	/**
	 * Sums value 4 of every record per name, sorts the per-name totals, and removes every record
	 * whose name total is at most the middle element. For totals 5, 8 and 20 the median is vals[1]
	 * = 8, so names totalling 5 and 8 are removed. For an even count, vals[n/2] is the upper
	 * middle value, so at least half of the names are removed. It is reached only when entries
	 * exceeds the limit, so vals is not empty.
	 */
	private void evictColdSamples() {
		try {
			Map<InternedName, Total> res = new HashMap<>();

			for (CallRecord entry : entries.values()) {
				InternedName name = entry.getName();
				Total total = res.get(name);
				if (total == null) {
					total = new Total();
					res.put(name, total);
				}
				total.total += entry.getValue(4);
			}

			long[] vals = new long[res.size()];

			int index = 0;

			for (Total value : res.values()) {
				vals[index++] = value.total;
			}

			Arrays.sort(vals);

			long median = vals[res.size() / 2];

			/*
			 * Prune entries with a total up to the median
			 */
			Iterator<CallRecord> it = entries.values().iterator();

			while (it.hasNext()) {
				CallRecord next = it.next();
				Total total = res.get(next.getName());
				if (total != null && total.total <= median) {
					it.remove();
				}
			}
		} catch (Throwable t) {
			// A failure is printed, and records already removed stay removed.
			t.printStackTrace();
		}
	}

	public boolean isFlagged() {
		return flagged;
	}

	@Override
	public void recordSample(AgentContext ctx, CallRecord rec) {
		if (rec.getTimestamp() > ProbeControl.lastResetTime) {
			// A record is also registered with the probe control only when the handler is flagged,
			// call tracing is active and the environment is ready.
			if (flagged && AgentRuntime.isCallTracingActive() && Environment.isReady()) {
				ProbeControl.registerCall(rec);
			}
			addSample(rec);
		}
	}

	/**
	 * Ignored while frozen. All three buffers get the same size here, whereas configure gives the
	 * secondary buffer and hotspotList four times the capacity.
	 */
	public void setCapacity(int size) {

		synchronized (lock) {
			if (!frozen) {
				capacity = size;
				if (primaryBuffer != null) {
					primaryBuffer.setCapacity(size);
				}
				if (secondaryBuffer != null) {
					secondaryBuffer.setCapacity(size);
				}
				if (hotspotList != null) {
					hotspotList.setCapacity(size);
				}
			}
		}

	}

	@Override
	public boolean isSampling() {
		return this.sampling;
	}

	@Override
	public boolean isPayloadFlag() {
		return this.payloadFlag;
	}

	public AgentContext getContext() {
		return ProbeRequest.getContext();
	}

	@Override
	public RuntimeMode getMode() {
		return RuntimeMode.current();
	}

	public void handleError(Throwable t) throws Throwable {
		ProbeControl.handleError(t, true);
	}

	@Override
	public Object resolve(Object proxy) {
		return ProbeControl.idOf(proxy);
	}

	@Override
	public void beginSample(CallRecord rec) {
		ProbeRequest.getContext().enter(rec);
	}

	@Override
	public void endSample(CallRecord rec) {
		ProbeRequest.getContext().exit(rec);
	}

	@Override
	public void linkToParent(CallRecord rec) {
		// The thread's current record from ProbeControl becomes the parent: it is entered in the
		// request context and then set on rec.
		CallRecord parent = ProbeControl.threadState.get();
		ProbeRequest.getContext().enter(parent);
		rec.setParent(parent);
	}

	public boolean isAgentReady() {
		return Environment.isReady();
	}

	public final void configure(boolean on, boolean newSampling, boolean newPayloadFlag, boolean store,
			ProbeRequest[] requestsTo) {

		// The sampler extension is told of the new state first, both when starting and when
		// stopping.
		if (target instanceof SamplerExtension) {
			((SamplerExtension) target).configure(on, newSampling, newPayloadFlag);
		}

		// Stopping only clears started, and the buffers, hotspots and entries are kept. With store
		// set on a running handler, the current flags are saved as the last reported ones and
		// changed is set, so writeState reports the stop.
		if (!on) {
			synchronized (lock) {
				boolean wasStarted = started;
				started = false;
				if (wasStarted && store) {
					lastSampling = sampling;
					lastPayload = payloadFlag;
					changed = true;
				}
			}
		} else {
			synchronized (lock) {
				sampling = newSampling;
				payloadFlag = newPayloadFlag;

				// Starting from a stopped state clears the call records, drops both buffers, and
				// takes this handler's buffer from each given request, discarding what they held.
				if (!started) {
					clearEntries();
					primaryBuffer = null;
					secondaryBuffer = null;

					if (requestsTo != null) {
						for (ProbeRequest req : requestsTo) {
							req.takeBuffer(this);
						}
					}

				}

				// Existing buffers are reused when already running. Fresh ones get capacity for
				// the primary buffer and four times that for the secondary buffer and hotspotList.
				if (primaryBuffer == null) {
					primaryBuffer = new SampleBuffer(capacity);
				}

				if (secondaryBuffer == null) {
					secondaryBuffer = new SampleBuffer(capacity * 4);
				}

				if (hotspotList == null) {
					hotspotList = new RingBuffer<Hotspot>(capacity * 4);
				}

				boolean wasStarted = started;
				started = true;
				changed = true;

				lastSampling = newSampling;
				lastPayload = newPayloadFlag;

				// Initialize metrics

				if (!wasStarted && (data != null) && data.hasMetrics() && (data.getMetricSlotCount() > 0)) {

					// Initialize values buffer

					if (data.getSampledValueCount() > 0) {
						// A target that is neither LongSampleTarget nor IntSampleTarget gets no
						// sample array, and its type 1 rules then record 0.
						if (target instanceof LongSampleTarget) {
							// The sampled-value array is sized to the data's sampled value count,
							// and updateValues consumes it in type-1 rule order.
							longSamples = new long[data.getSampledValueCount()];
						} else if (target instanceof IntSampleTarget) {
							intSamples = new int[data.getSampledValueCount()];
						}
					}

					// The accumulators are zeroed so counts gathered before a restart do not leak
					// into the new series.
					resetArray(counts);
					resetArray(sums);
					resetArray(totals);

					// Initialize counters

					slots = new IntList[data.getMetricSlotCount()];

					// Each slot gets a new empty list, which discards any series from before the
					// restart.
					for (int x = 0; x < slots.length; x++) {
						slots[x] = new IntList();
					}
				}
			}
		}
	}

	/**
	 * A null array, as when the data has no metric slots, is left alone.
	 */
	private static void resetArray(AtomicIntegerArray counts) {
		if (counts != null) {
			for (int x = 0; x < counts.length(); x++) {
				counts.set(x, 0);
			}
		}

	}

	public long getObjectValue(int id) {
		// Scans all entries and returns the size of the first object whose entry has the id, or 0
		// if none has it. Linked objects can share an id, in which case whichever comes first in
		// iteration wins.
		for (Map.Entry<Object, ObjectEntry> entry : objectEntries.entrySet()) {
			if (entry.getValue().getId() == id) {
				return AgentRuntime.sizeOf(entry.getKey());
			}
		}
		return 0;
	}

	public void writeSizes(DataOutputStream out) throws IOException {
		// Writes a flag, then a true, int id and long size for each object with a non-zero size,
		// and finally a false terminator. When the flag is false, nothing follows it.
		boolean needsSizes = payloadEnabled && AgentRuntime.isSizeMeasurementAvailable();

		out.writeBoolean(needsSizes);
		if (needsSizes) {
			for (Map.Entry<Object, ObjectEntry> entry : objectEntries.entrySet()) {
				long size = AgentRuntime.sizeOf(entry.getKey());
				if (size != 0) {
					out.writeBoolean(true);
					out.writeInt(entry.getValue().getId());
					out.writeLong(size);
				}
			}
			out.writeBoolean(false);
		}
	}

	public void writeSnapshot(DataOutputStream out, byte[] ignorePackages, Aggregator payload, boolean swap,
			Set<InternedName> pool, ProbeRequest[] requestsTo, long time) throws IOException {

		RingBuffer<Hotspot> snapshotHotspotList;
		HotspotStore snapshotPrimaryBuffer;
		HotspotStore snapshotSecondaryBuffer;
		/*
		 * Encode aggregate statistics
		 */
		Statistics schema = data == null ? null : data.getStatistics();

		// The data presence flag and the data itself come first, before any hotspot sections.
		out.writeBoolean(data != null);
		if (data != null) {
			data.write(out);
		}

		// In swap mode, the current buffers are taken and replaced by empty ones of the same
		// capacity under the lock. Recording then continues into the new buffers while the old
		// ones are encoded without holding the lock.
		if (swap) {

			// data

			SampleBuffer snapshotBufs[] = null;

			synchronized (lock) {

				snapshotHotspotList = hotspotList;
				snapshotPrimaryBuffer = primaryBuffer;
				snapshotSecondaryBuffer = secondaryBuffer;

				// take the request buffers

				if (requestsTo != null) {
					snapshotBufs = new SampleBuffer[requestsTo.length];

					for (int x = 0; x < requestsTo.length; x++) {
						// Each request hands over its buffer for this handler, so those records
						// appear only in this snapshot.
						snapshotBufs[x] = requestsTo[x].takeBuffer(this);
					}
				}

				// create new buffers
				primaryBuffer = (primaryBuffer == null) ? null : primaryBuffer.createEmpty();
				secondaryBuffer = (secondaryBuffer == null) ? null : secondaryBuffer.createEmpty();
				hotspotList = (hotspotList == null) ? null : new RingBuffer<Hotspot>(hotspotList.getCapacity());

				// Encode changed running hotspots
				writeHotspots(out, pool, data, hotspotMap.values(), true);

				// running hotspots are removed if the probe has stopped
				if (!started && hotspotMap.size() > 0) {
					// Running hotspots are written first and dropped from the map only when the
					// probe has stopped.
					hotspotMap.clear();
				}
			}

			// completed hotspots encoded without locks
			writeHotspots(out, pool, data, snapshotHotspotList, false);

			// encode buffers outside

			/*
			 * Encode recorded samples
			 */

			writeStore(snapshotSecondaryBuffer, schema, ignorePackages, payload, out, pool);
			// writeStore writes no terminator, so records from the secondary buffer, the primary
			// buffer and the request buffers form one true-prefixed sequence ended by the single
			// false after this branch.
			writeStore(snapshotPrimaryBuffer, schema, ignorePackages, payload, out, pool);
			if (snapshotBufs != null) {
				for (SampleBuffer buf : snapshotBufs) {
					writeStore(buf, schema, ignorePackages, payload, out, pool);
				}
			}
		} else {

			// Without swap, everything is written under the lock and the buffers keep their
			// contents. Running hotspots are written in full here rather than only their changes.
			synchronized (lock) {
				writeHotspots(out, pool, data, hotspotMap.values(), false);
				writeHotspots(out, pool, data, hotspotList, false);

				/*
				 * Encode recorded samples
				 */

				writeStore(secondaryBuffer, schema, ignorePackages, payload, out, pool);
				writeStore(primaryBuffer, schema, ignorePackages, payload, out, pool);

				if (requestsTo != null) {
					for (ProbeRequest request : requestsTo) {
						request.writeBuffer(this, schema, ignorePackages, payload, out, pool);
					}
				}
			}

		}

		/*
		 * Write end of record set marker
		 */
		out.writeBoolean(false);

		/*
		 * Write extra data. Called without holding locks.
		 */

		writeExtra(out, ignorePackages, payload, data, pool, time);
	}

	protected void writeExtra(DataOutputStream out, byte[] ignorePackages, Aggregator payload, ProbeData data,
			Set<InternedName> pool, long time) throws IOException {
		// Only a SamplerExtension target writes extra data; otherwise nothing is appended after
		// the end marker.
		if (target instanceof SamplerExtension) {
			((SamplerExtension) target).writeExtra(ignorePackages, payload, data, out, pool, time);
		}
	}

	private void writeHotspots(DataOutputStream out, Set<InternedName> pool, ProbeData data,
			Collection<Hotspot> hotspots, boolean onlyChanges) throws IOException {
		Hotspot hotspot;

		// Each written hotspot is prefixed by true, and the list always ends with false. A null
		// collection yields just the terminator. With onlyChanges set, hotspots without changes
		// are skipped.
		if (hotspots != null) {
			for (Iterator<Hotspot> list = hotspots.iterator(); list.hasNext();) {
				hotspot = list.next();

				if (onlyChanges && !hotspot.hasChanges()) {
					continue;
				}

				out.writeBoolean(true);
				hotspot.write(out, data, pool, onlyChanges);
			}
		}
		out.writeBoolean(false);
	}

	public void writeStore(HotspotStore buffer, Statistics schema, byte[] ignorePackages, Aggregator payload,
			DataOutputStream out, Set<InternedName> interningSet) throws IOException {
		Record[] metrics;

		// Writes no terminator of its own. Each record is also given to the payload aggregator,
		// together with its attribute records.
		if (buffer != null) {
			for (Iterator<Record> iter = buffer.iterator(); iter.hasNext();) {
				Record rec = iter.next();

				out.writeBoolean(true);
				rec.write(out, ignorePackages, schema, interningSet);

				if (payload != null) {
					payload.addRecord(rec);
					metrics = rec.getAttributes();

					if (metrics != null) {
						for (Record metric : metrics) {
							payload.addRecord(metric);
						}
					}
				}
			}
		}
	}

	/**
	 * Restarts the handler
	 */
	public void restart() {
		// Turns on according to the data's default, or on when there is no data, with sampling and
		// payload on and store set, and with no request buffers to drain.
		if (data != null) {
			configure(data.isEnabledByDefault(), true, true, true, null);
		} else {
			configure(true, true, true, true, null);
		}
	}

	public void clearAll() {
		// The lock and the controls monitor are taken one after the other rather than nested.
		synchronized (lock) {
			started = false;
			primaryBuffer = null;
			secondaryBuffer = null;
			hotspotMap.clear();
			hotspotList = null;
			slots = null;
			clearEntries();
		}
		synchronized (controls) {
			closedControls.clear();
			controls.clear();
			hotspotRegistry.clear();
			idRegistry.clear();
			descriptionRegistry.clear();
		}
	}

	/**
	 * Updates the running hotspots.
	 * 
	 * @param interval
	 *            the interval passed to the hotspots
	 */
	public void updateHotspots(long interval) {
		try {
			// Nothing is updated while stopped or while the probe mode is DISABLED. Any failure
			// abandons the remaining hotspots for this round.
			if (started && probe.getProbeMode() != ProbeMode.DISABLED) {
				for (Iterator<Hotspot> iter = hotspotMap.values().iterator(); iter.hasNext();) {
					Hotspot hotspot = iter.next();

					if (hotspot != null) {
						hotspot.update(interval, detailed);
					}
				}
			}
		} catch (Throwable t) {
			/*
			 * Ignored, the hotspot update is skipped.
			 */
		}
	}

	/**
	 * Refreshes the sampler extension and touches the object map
	 */
	public void refreshObjects() {
		if (target instanceof SamplerExtension) {
			((SamplerExtension) target).refresh();
		}
		// Any access to a WeakHashMap expunges entries whose keys have been collected. Looking up
		// a brand-new object never matches and serves only to trigger that.
		objectEntries.containsKey(new Object());
	}

	/**
	 * Registers/Unregisters an active control.
	 * 
	 * @param control
	 *            the definition of the control
	 * @param add
	 *            true if this is a registration operation.
	 * @param store
	 *            true if an unregistered control is kept for writing
	 */
	public void registerControl(ControlDefinition control, boolean add, boolean store) {
		ControlType type = control.getType();
		ControlMode mode = control.getMode();
		String[] selector = control.getSelector();
		ControlEntry entry;

		// Unsupported type and mode combinations throw before any registry changes.
		checkCapability(type, mode);

		if (add) {
			synchronized (controls) {
				// A control that is already registered is ignored. The type registries are
				// updated outside the controls lock.
				if (controls.containsKey(control)) {
					// Registering the same definition twice keeps the first entry.
					return;
				}
				entry = new ControlEntry(control, data);

				controls.put(control, entry);
			}

			// Each control type has its own registry, which is updated outside the controls lock.
			if (type == ControlType.HOTSPOT) {
				hotspotRegistry.register(selector, entry);
			} else if (type == ControlType.CONTROL_OBJECT_FROM_DESCRIPTION) {
				descriptionRegistry.register(selector, entry);
			} else if (type == ControlType.CONTROL_OBJECT_FROM_ID) {
				idRegistry.register(selector, entry);
			}
		} else {
			synchronized (controls) {
				entry = controls.remove(control);
			}
			// Removing a control that is not registered does nothing.
			if (entry != null) {
				if (type == ControlType.HOTSPOT) {
					hotspotRegistry.unregister(selector, entry);
				} else if (type == ControlType.CONTROL_OBJECT_FROM_DESCRIPTION) {
					descriptionRegistry.unregister(selector, entry);
				} else if (type == ControlType.CONTROL_OBJECT_FROM_ID) {
					idRegistry.unregister(selector, entry);
				}
				if (store) {
					synchronized (controls) {
						closedControls.add(entry);
					}
				}
			}
		}
	}

	private void checkCapability(ControlType type, ControlMode mode) {
		// Throughput is rejected for hotspots in all cases. With data present, it also needs TIMED
		// statistics, and the type must be among the data's control types.
		if ((type == ControlType.HOTSPOT) && (mode == ControlMode.THROUGHPUT)) {
			throw new IllegalArgumentException("throughput not available for hotspots");
		}

		if (data != null) {
			if ((mode == ControlMode.THROUGHPUT) && (data.getStatistics().getValueType() != ValueType.TIMED)) {
				throw new IllegalArgumentException("throughput not available");
			}

			if (!data.getControlTypes().contains(type)) {
				throw new IllegalArgumentException(type + " not available");
			}

		}
	}

	/**
	 * Samples all control objects and metrics for this handler.
	 * 
	 * @param id
	 *            a unique identifier to be associated with this collection of samples.
	 * 
	 * @return true if this handler collected any samples.
	 */
	public boolean sampleAll(int id) {
		// The result is true when at least one control was sampled or the metric values were
		// updated without error. refreshObjects runs even when the handler is stopped or disabled.
		boolean result = false;

		if (started && (probe.getProbeMode() != ProbeMode.DISABLED)) {
			synchronized (controls) {
				for (ControlEntry control : controls.values()) {
					control.sample(id);
					result = true;
				}
			}

			if ((slots != null) && (slots.length > 0)) {

				// An empty first slot means the series was just started or cleared by writeAll, so
				// this id marks its first sample.
				if (slots[0].size() == 0) {
					pendingId = id;
				}

				try {
					updateValues();
					result = true;
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		refreshObjects();
		return result;
	}

	/**
	 * Obtains the metric values into the internal buffers.
	 */
	public void updateValues() {
		// The target fills the sample array, and the rules are then walked in order. Rules with a
		// negative slot are skipped and do not advance longOffset, so the n-th type-1 rule with a
		// slot reads the n-th sampled value. A MIN_VALUE sample counts as 0, and long samples are
		// truncated to int.
		if ((slots != null) && (slots.length > 0)) {
			synchronized (lock) {

				if (intSamples != null) {
					((IntSampleTarget) target).sample(probe, intSamples);
				} else if (longSamples != null) {
					((LongSampleTarget) target).sample(probe, longSamples);
				}

				int longOffset = 0;
				List<MetricRule> metricList = data.getMetricRules();
				int type;

				for (MetricRule metric : metricList) {
					if (metric.getSlot() > -1) {
						type = metric.getType();
						int sample;
						long longSample;
						switch (type) {
						case 1:
							sample = 0;
							if (intSamples != null) {
								sample = intSamples[longOffset++];
								if (sample == Integer.MIN_VALUE) {
									sample = 0;
								}
							} else if (longSamples != null) {
								longSample = longSamples[longOffset++];
								if (longSample == Long.MIN_VALUE) {
									longSample = 0;
								}
								sample = (int) longSample;
							}

							slots[metric.getSlot()].add(sample);
							break;

						// Type 2 records how many hotspots are running at sampling time.
						case 2:
							slots[metric.getSlot()].add(hotspotMap == null ? 0 : hotspotMap.size());
							break;
						case 3:
							// Types 3 and 4 read and zero their accumulator in one step, so events
							// that arrive concurrently go into the next interval.
							slots[metric.getSlot()].add(counts.getAndSet(metric.getSlot(), 0));
							break;
						case 4:
							slots[metric.getSlot()].add(sums.getAndSet(metric.getSlot(), 0));
							break;
						case 5:
							// Type 5 stores the integer mean duration, for example 7 calls
							// totalling 50 store 7, and 0 when there were no calls.
							int calls = counts.getAndSet(metric.getSlot(), 0);
							int time = totals.getAndSet(metric.getSlot(), 0);
							if (calls > 0) {
								slots[metric.getSlot()].add(time / calls);
							} else {
								slots[metric.getSlot()].add(0);
							}
							break;
						default:
							slots[metric.getSlot()].add(0);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Writes all control and metric objects to the specified stream.
	 * 
	 * @throws IOException
	 *             if an attempt to write to stream fails.
	 */

	public void writeAll(DataOutputStream out, boolean clear) throws IOException {

		// Writes an int pendingId, then the counter block, then each active and each closed
		// control prefixed by true, and finally a false terminator.
		out.writeInt(pendingId);
		writeCounters(out, slots, clear);

		if (clear) {
			pendingId = 0;
		}

		synchronized (controls) {
			for (ControlEntry entry : controls.values()) {
				out.writeBoolean(true);
				entry.write(out, clear);
			}

			for (ControlEntry entry : closedControls) {
				out.writeBoolean(true);
				entry.write(out, clear);
			}
			if (clear) {
				closedControls.clear();
			}

			out.writeBoolean(false);
		}
	}

	public static IntList[] readCounters(DataInput in) throws IOException {
		int count;
		int size;
		int x;
		int y;
		IntList[] counters;
		IntList counter;

		// Reads the layout that writeCounters produces: a list count, then for each list its size
		// followed by that many ints.
		count = in.readInt();

		counters = new IntList[count];

		for (x = 0; x < count; x++) {
			size = in.readInt();
			counter = new IntList(size);
			counters[x] = counter;

			for (y = 0; y < size; y++) {
				counter.add(in.readInt());
			}
		}
		return counters;
	}

	public static void writeCounters(DataOutput out, IntList[] slots, boolean clear) throws IOException {
		// Null slots are written as a count of 0. With clear set, each list is emptied after it is
		// written.
		if (slots == null) {
			out.writeInt(0);
		} else {
			out.writeInt(slots.length);

			for (IntList slot : slots) {

				out.writeInt(slot.size());
				for (int x = 0; x < slot.size(); x++) {
					out.writeInt(slot.get(x));
				}
				if (clear) {
					slot.clear();
				}
			}
		}
	}

	/**
	 * @return false if no control has data.
	 */
	public boolean hasData() {
		// Only slot 0 is checked among the metric series.
		return (((slots != null) && (slots.length > 0) && (slots[0] != null) && (slots[0].size() > 0))
				|| (controls.size() > 0) || (closedControls.size() > 0));
	}

	public boolean hasChanges() {
		return (started || changed);
	}

	/**
	 * Writes change information to the output stream.
	 */
	public void writeState(DataOutputStream out) throws IOException {
		// Writes four flags, then a short 1 followed by the payload flag and last payload flag
		// when the data has payloads, otherwise a short 0.
		out.writeBoolean(started);
		out.writeBoolean(changed);
		out.writeBoolean(sampling);
		out.writeBoolean(lastSampling);

		if ((data != null) && (data.getPayloads().size() > 0)) {
			out.writeShort(1);
			out.writeBoolean(payloadFlag);
			out.writeBoolean(lastPayload);

		} else {
			out.writeShort(0);
		}

		// After reporting, changed and lastSampling are reset so the next call reports only newer
		// transitions.
		changed = false;
		lastSampling = false;
	}

	public void clearEntries() {
		synchronized (lock) {
			this.entries.clear();
		}
	}

	public Collection<CallRecord> getEntries() {
		// A live view of the map, so later inserts and removals show through it.
		return entries.values();
	}

	public void writeEntries(DataOutputStream out) throws IOException {
		CallRecord rec;

		for (Iterator<CallRecord> iter = entries.values().iterator(); iter.hasNext();) {
			rec = iter.next();

			// Records with a zero count are skipped, and the list ends with false. data must be
			// non-null here.
			if (rec.getCount() > 0) {
				out.writeBoolean(true);
				rec.write(out, data.getWriteMode());
			}
		}

		out.writeBoolean(false);
	}

	/**
	 * Remaps entries
	 * 
	 * @param oldIds
	 *            an array of old ids
	 * @param newIds
	 *            an array of new ids
	 * @param resample
	 *            whether remapped entries are merged with existing ones
	 */
	public void remapEntries(int[] oldIds, int[] newIds, boolean resample) {
		// oldIds and newIds are parallel arrays, and newIds must be at least as long as oldIds. A
		// record is remapped only when its name id maps to a non-zero id.
		Map<Integer, Integer> remap = new HashMap<>();

		for (int x = 0; x < oldIds.length; x++) {
			remap.put(oldIds[x], newIds[x]);
		}

		List<CallRecord> deferredAdds = new ArrayList<CallRecord>();
		CallRecord rec;

		for (Iterator<CallRecord> iter = entries.values().iterator(); iter.hasNext();) {
			rec = iter.next();
			if (rec != null) {
				int id = remap.getOrDefault(rec.getNameId(), 0);

				if (id != 0) {

					// Remapped records are removed now and reinserted after the loop, so the map
					// is not added to while it is being iterated. For example, oldIds [3] and
					// newIds [9] move a record with name id 3 to 9.
					iter.remove();
					rec.setNameId(id);
					deferredAdds.add(rec);
				}
			}
		}

		for (int x = 0; x < deferredAdds.size(); x++) {
			rec = deferredAdds.get(x);
			if (resample) {
				// With resample, a remapped record merges into any equal record already present,
				// without the pruning check; otherwise it is put in, replacing any equal key's
				// value.
				storeSample(rec, false);
			} else {
				entries.put(rec, rec);
			}
		}

	}

	public void setFlagged(boolean traces) {
		this.flagged = traces;
	}

	public void setTagMap(ConcurrentHashMap<String, InternedName> tagMap) {
		this.tagMap = tagMap;

		for (CallRecord record : entries.values()) {
			record.applyTagMap(tagMap);
		}
	}

	public void clearTagMap() {
		tagMap = null;
	}

	public boolean isProfiling() {
		return profiling;
	}

	public void setProfiling(boolean profiling) {
		this.profiling = profiling;
		// Turning profiling on resets flagged to the data's default, while turning it off leaves
		// flagged as it is. data must be non-null when enabling.
		if (profiling) {
			this.flagged = data.isFlaggedByDefault();
		}
	}

	public boolean isTracing() {
		return tracing;
	}

	public void setTracing(boolean tracing) {
		this.tracing = tracing;
		// Tracing follows the same rule as profiling for flagged.
		if (tracing) {
			this.flagged = data.isFlaggedByDefault();
		}
	}

	public void collectInto(ProbeRequest r) {

		synchronized (lock) {
			// A request's records are copied only while the primary buffer exists, which is only
			// after configure has started the handler and until clearAll.
			if (primaryBuffer != null) {
				SampleBuffer buf = r.getBuffer(this);

				if (buf != null) {
					for (Record record : buf) {
						primaryBuffer.add(record);
					}
				}
			}
		}
	}

	/**
	 * A mutable per-name sum that evictColdSamples uses, so a total can be updated without
	 * rewriting the map.
	 */
	private static class Total {
		long total;
	}

	public void setFrozen(boolean frozen) {
		this.frozen = frozen;
		// capacity becomes 0 whichever way frozen is set.
		this.capacity = 0;
	}

	public void setDetailed(boolean detailed) {
		this.detailed = detailed;
	}

	/**
	 * The last sampled value of each metric slot (telemetry), 0 for a slot not yet sampled.
	 */
	public int[] getLastValues() {
		synchronized (lock) {
			IntList[] s = slots;
			int[] values = new int[s == null ? 0 : s.length];
			for (int i = 0; i < values.length; i++) {
				// For example, a slot holding [4, 7] reports 7.
				values[i] = s[i].size() == 0 ? 0 : s[i].get(s[i].size() - 1);
			}
			return values;
		}
	}

	public void setPayloadEnabled(boolean payloadEnabled) {
		this.payloadEnabled = payloadEnabled;
	}

	public boolean registerEntry(Object object, ObjectEntry entry) {
		ObjectEntry found;

		// The entry is stored and true is returned only when the object has no entry yet; an
		// existing entry is kept and false is returned.
		found = objectEntries.get(object);

		if (found == null) {
			objectEntries.put(object, entry);
			return true;
		}
		return false;
	}
}
