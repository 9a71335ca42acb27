package com.torrenex.agent.core.probe.runtime;

import com.torrenex.agent.core.api.control.source.CreationInfo;
import com.torrenex.agent.core.probe.data.ProbeData;
import com.torrenex.agent.core.probe.data.ProbeDefinition;
import com.torrenex.agent.core.probe.event.Event;
import com.torrenex.agent.core.probe.events.CallRecord;
import com.torrenex.agent.core.probe.events.ProbeEvent;
import com.torrenex.agent.core.probe.mode.ProbeMode;
import com.torrenex.agent.core.probe.model.Hotspot;
import com.torrenex.agent.probe.Interceptor;
import com.torrenex.agent.probe.ProbeControl;
import com.torrenex.agent.probe.ProbeSettings;
import com.torrenex.agent.sampling.cache.ProbeHandler;

/**
 * A probe: its name, id (the payload type), data and handler, and what its interceptor calls to
 * record. It records only while enabled.
 */
public class Probe {
	private final String name;
	private final Class<?> type;
	private final ProbeDefinition definition;
	private final int id;
	private final Tracker tracker = new Tracker();
	/**
	 * Volatile because hooks on any thread read it without the probe's lock; a new probe starts
	 * disabled.
	 */
	private volatile ProbeMode mode = ProbeMode.DISABLED;
	private ProbeHandler handler;

	public Probe(String name, Class<?> type, ProbeDefinition definition, int id) {
		this.name = name;
		this.type = type;
		this.definition = definition;
		this.id = id;
		// The interceptor is handed this probe so that its hooks can record into it from then on.
		if (definition != null && definition.getSource() instanceof Interceptor) {
			((Interceptor) definition.getSource()).setProbe(this);
		}
	}

	/**
	 * Times call records: push starts one, pop ends it.
	 */
	public static class Tracker {
		public void push(CallRecord rec) {
			rec.begin();
		}

		public void pop(CallRecord rec) {
			rec.end();
		}
	}

	/**
	 * Synchronized so that threads asking at the same time get one shared handler, made on first
	 * use.
	 */
	public synchronized ProbeHandler getHandler() {
		if (handler == null) {
			// Without a definition the handler gets a null source and null data.
			handler = new ProbeHandler(definition == null ? null : definition.getSource(), getData(), this);
		}
		return handler;
	}

	public Tracker getTracker() {
		return tracker;
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}

	public Class<?> getType() {
		return type;
	}

	public ProbeData getData() {
		return definition == null ? null : definition.getData();
	}

	public ProbeMode getProbeMode() {
		return mode;
	}

	public boolean isDisabled() {
		// Any mode other than ENABLED counts as disabled.
		return mode != ProbeMode.ENABLED;
	}

	public boolean isActive() {
		// The handler must also be running; asking creates the handler if there is none yet.
		return !isDisabled() && getHandler().isRunning();
	}

	public boolean isRecording() {
		return isActive();
	}

	/**
	 * ENABLED starts the handler with events and payloads, DISABLED stops it, UNCHANGED keeps it.
	 */
	public void configure(ProbeSettings settings, ProbeMode mode, boolean updateOnly) {
		// The interceptor gets the settings even for UNCHANGED, so settings can change without
		// changing the mode.
		if (definition != null && definition.getSource() instanceof Interceptor) {
			((Interceptor) definition.getSource()).configure(settings, mode, updateOnly);
		}
		if (mode == ProbeMode.UNCHANGED) {
			return;
		}
		// The mode is set before the handler is reconfigured; isActive also needs the handler
		// running.
		this.mode = mode;
		getHandler().configure(mode == ProbeMode.ENABLED, true, true, true, null);
		if (mode == ProbeMode.ENABLED) {
			getHandler().setTracing(true);
		}
	}

	public CreationInfo createInfo(String text, Hotspot hotspot) {
		// The hotspot is renamed in place, and the open event carries that same hotspot.
		hotspot.setName(text);
		return new Event(Event.OPEN, hotspot);
	}

	/**
	 * Records an event. An open or timed call event of the current thread is also a payload of it:
	 * type the probe's id, description the control object's name.
	 */
	public void record(Object event) {
		// The event must be an Event, else this cast throws ClassCastException.
		Event e = (Event) event;
		ProbeHandler h = getHandler();
		h.recordEvent(e, e.getThreadId());
		// Events of other threads are still recorded, but only those of the current thread become
		// its payload.
		if (e.getType() < Event.CLOSE && e.getHotspot() != null && e.getThreadId() == (int) Thread.currentThread().getId()) {
			h.recordSample(null, new CallRecord(id, ProbeControl.idOf(e.getHotspot().getName()), e.getDuration()));
		}
	}

	/**
	 * Binds a new control object to the object and returns its open event, to be recorded.
	 */
	public Event openControlObject(String name, Object object, int parentId, Object[] values) {
		Hotspot h = getHandler().getOrCreateHotspot(null, object, true, false, true);
		// The event refers to this hotspot, so name and values are set before the event is made
		// and recorded.
		h.setName(name);
		h.setValues(values);
		return new ProbeEvent(Event.OPEN, h);
	}

	/**
	 * Binds owner (e.g. a stream) to the control object of master (its process).
	 */
	public void associate(Object owner, Object master, boolean createMissing, boolean reference) {
		getHandler().linkHotspot(owner, master, createMissing, reference);
	}

	public Hotspot resolveControlObject(Object object, int kind, boolean create) {
		return getHandler().getOrCreateHotspot(null, object, false, !create, create);
	}

	/**
	 * An operation event of index kind on the control object of the object, timed like the call.
	 */
	public Event createEvent(CallRecord rec, int kind, Object object) {
		// The event type is OPERATION plus kind, so kind 0 is the first operation type.
		ProbeEvent e = new ProbeEvent(Event.OPERATION + kind, resolveControlObject(object, kind, false));
		// The duration is read from the record as it stands, so the record should have ended
		// first.
		e.setDuration(rec.getTime());
		return e;
	}

	public Event createCloseEvent(Object object) {
		return new ProbeEvent(Event.CLOSE, resolveControlObject(object, 0, false));
	}
}
