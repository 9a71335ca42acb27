package com.torrenex.agent.common;

/**
 * The stored sample versions that added a field.
 */
public enum SamplingVersions {
	/**
	 * The transaction detail follows the payloads.
	 */
	V4(4);

	private final int version;

	SamplingVersions(int version) {
		this.version = version;
	}

	/**
	 * Whether data stored with that version has this version's field.
	 */
	public boolean appliesTo(int storedVersion) {
		// Example: V4 applies to stored versions 4 and above, not to 3.
		return storedVersion >= version;
	}
}
