/*
 * Reads the monitored program's static, no-argument getters marked with MetricInfo, together with
 * the probes' telemetry values, on a daemon thread, and sends each non-empty reading to the server
 * once per period. Classes arrive through addClass, which the class transformer calls at load
 * time, and wait in a queue until the next read drains them into the list of getters. The queue
 * and the getter list are static and concurrent, so addClass on loading threads and read on this
 * thread can run at the same time.
 */
package com.torrenex.agent.telemetry;

import com.torrenex.agent.Agent;
import com.torrenex.agent.AgentSettings;
import com.torrenex.agent.comm.ServerLink;
import com.torrenex.agent.comm.MessageType;
import com.torrenex.agent.comm.TelemetryValue;
import com.torrenex.agent.probe.ProbeInstaller;
import com.torrenex.agent.runtime.logging.category.LogCategory;
import com.torrenex.agent.util.Log;
import com.torrenex.annotation.MetricInfo;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The telemetries of the monitored program: its static no-argument @MetricInfo getters, read every
 * "telemetrySeconds" and sent to the server. Numbers are sent as longs, booleans as 0 or 1.
 */
public class Telemetries extends Thread {
	/**
	 * With the default of 10 seconds this is 10000 ms between readings.
	 */
	private static final long periodMillis = TimeUnit.SECONDS.toMillis(AgentSettings.getLong("telemetrySeconds", 10));
	/**
	 * Each entry is {weak reference to the class loader, dotted class name}; the weak reference
	 * lets a queued entry not keep its loader reachable.
	 */
	private static final Queue<Object[]> newClasses = new ConcurrentLinkedQueue<Object[]>();
	private static final List<Method> getters = new CopyOnWriteArrayList<Method>();

	public Telemetries() {
		super(Agent.threadGroup, "_torrenex_telemetry");
		setDaemon(true);
	}

	/**
	 * Notes a loaded class that has @MetricInfo getters; they are looked up on the next reading.
	 */
	public static void addClass(ClassLoader loader, String className) {
		newClasses.add(new Object[] {new WeakReference<ClassLoader>(loader), className});
	}

	@Override
	public void run() {
		// An interrupt ends the thread; any other failure is logged and the loop goes on with the
		// next period.
		while (true) {
			try {
				Thread.sleep(periodMillis);
				List<TelemetryValue> values = read();
				if (!values.isEmpty()) {
					ServerLink.getInstance().send(MessageType.TELEMETRY_DATA, null, values, null, 0L);
				}
			} catch (InterruptedException e) {
				return;
			} catch (Throwable t) {
				Log.logThrowable(LogCategory.TELEMETRY, 0, true, t);
			}
		}
	}

	/**
	 * The current values of all getters found so far.
	 */
	public static ArrayList<TelemetryValue> read() {
		Object[] entry;
		while ((entry = newClasses.poll()) != null) {
			// A loader that was collected before this reading drops the entry without any lookup.
			ClassLoader loader = (ClassLoader) ((WeakReference<?>) entry[0]).get();
			try {
				if (loader != null) {
					// Initialize false keeps static initializers from running here;
					// getDeclaredMethods sees only the class's own methods, not inherited ones.
					for (Method method : Class.forName((String) entry[1], false, loader).getDeclaredMethods()) {
						if (method.isAnnotationPresent(MetricInfo.class) && Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 0) {
							// Lets private getters be invoked.
							method.setAccessible(true);
							getters.add(method);
						}
					}
				}
			} catch (Throwable t) {
				Log.logThrowable(LogCategory.TELEMETRY, 1, true, t);
			}
		}
		ArrayList<TelemetryValue> values = new ArrayList<TelemetryValue>();
		long now = System.currentTimeMillis();
		for (Method getter : getters) {
			try {
				// The receiver is null because only static getters are kept; a result that is
				// neither Number nor Boolean, null included, is skipped, and longValue truncates,
				// so 2.7 is sent as 2.
				Object value = getter.invoke(null);
				MetricInfo info = getter.getAnnotation(MetricInfo.class);
				if (value instanceof Number) {
					values.add(new TelemetryValue(info.value(), info.line(), now, ((Number) value).longValue()));
				} else if (value instanceof Boolean) {
					values.add(new TelemetryValue(info.value(), info.line(), now, ((Boolean) value) ? 1 : 0));
				}
			} catch (Throwable t) {
				Log.logThrowable(LogCategory.TELEMETRY, 1, true, t);
			}
		}
		for (Map.Entry<String, Integer> probeValue : ProbeInstaller.telemetryValues().entrySet()) {
			// The second field is the key after its first ": ", so "db: pool" gives "pool"; with
			// no ": " indexOf is -1 and the key loses only its first character.
			values.add(new TelemetryValue(probeValue.getKey(), probeValue.getKey().substring(probeValue.getKey().indexOf(": ") + 2), now, probeValue.getValue()));
		}
		return values;
	}
}
