package com.torrenex.agent.probe;

import java.util.function.ObjIntConsumer;

/**
 * What instrumented methods call: args are the value (result, exception or null), the method's
 * class, the receiver and the captured arguments (an Object[]). In an agent this class is loaded
 * by the boot loader, so that JDK classes can call it; ProbeInstaller sets the target.
 */
public final class HookBridge {
	/**
	 * Null until ProbeInstaller sets it; volatile so that instrumented threads see the dispatcher
	 * once it is set.
	 */
	public static volatile ObjIntConsumer<Object[]> target;

	private HookBridge() {
	}

	public static void call(Object[] args, int hook) {
		// Read once, so a concurrent change cannot null it between the check and the call. Calls
		// made before it is set are dropped.
		ObjIntConsumer<Object[]> t = target;
		if (t != null) {
			t.accept(args, hook);
		}
	}
}
