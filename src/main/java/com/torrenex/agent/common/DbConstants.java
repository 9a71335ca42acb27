package com.torrenex.agent.common;

/**
 * Versions of the formats in which data is stored; readers use the stored version to know which
 * fields are present.
 */
public final class DbConstants {
	public static final int VERSION = 4;

	/**
	 * The version that new data is stored with.
	 */
	public static final int CURRENT_VERSION = VERSION;

	private DbConstants() {
	}
}
