package com.torrenex.agent.util.collections.primitive;

/**
 * Long values with a special meaning.
 */
public final class LongConstants {
	/**
	 * No value given: the receiver uses its default.
	 */
	public static final long DEFAULT = Long.MIN_VALUE;

	/**
	 * Holds constants only and is never instantiated.
	 */
	private LongConstants() {
	}
}
