package com.torrenex.agent.core.probe.data;

import com.torrenex.agent.core.api.control.ControlMode;
import com.torrenex.agent.core.api.control.ControlType;

import java.io.DataInput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

/**
 * A control to register on a probe: its type, mode and selector (names or ids).
 */
public class ControlDefinition {
	private ControlType type;
	private ControlMode mode;
	private String[] selector = new String[0];

	/**
	 * Reads type and mode names, a selector count and at most maxSelectors selectors.
	 */
	public void read(DataInput in, int maxSelectors) throws IOException {
		// Names must match a constant exactly; an unknown name throws IllegalArgumentException.
		type = ControlType.valueOf(in.readUTF());
		mode = ControlMode.valueOf(in.readUTF());
		// Only the first maxSelectors are read. A count of 5 with a maximum of 3 reads 3.
		int n = Math.min(in.readInt(), maxSelectors);
		// A negative count gives an empty selector.
		selector = new String[Math.max(0, n)];
		for (int i = 0; i < selector.length; i++) {
			selector[i] = in.readUTF();
		}
	}

	public ControlType getType() {
		return type;
	}

	public ControlMode getMode() {
		return mode;
	}

	/**
	 * The internal array, not a copy.
	 */
	public String[] getSelector() {
		return selector;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ControlDefinition)) {
			return false;
		}
		ControlDefinition s = (ControlDefinition) o;
		// Selectors compare by content and order; hashCode uses Arrays.hashCode so the two agree.
		return type == s.type && mode == s.mode && Arrays.equals(selector, s.selector);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, mode, Arrays.hashCode(selector));
	}
}
