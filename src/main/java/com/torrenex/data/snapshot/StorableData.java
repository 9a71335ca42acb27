package com.torrenex.data.snapshot;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The data of a snapshot, stored as a blob together with the version of its layout. Classes need
 * a public no-argument constructor, which is used before load.
 */
public interface StorableData {
	/**
	 * Writes the data in the current layout (DbConstants.VERSION).
	 */
	void store(DataOutputStream out) throws IOException;

	/**
	 * Reads data written in the layout of the given version.
	 */
	void load(DataInputStream in, int version) throws IOException;
}
