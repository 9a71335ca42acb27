package com.torrenex.snapshot.util;

import java.io.ByteArrayOutputStream;

/**
 * A byte array stream whose buffer can be read without a copy.
 */
public class ByteBuffer extends ByteArrayOutputStream {
	/**
	 * The buffer itself; only its first size() bytes are written.
	 */
	public byte[] getBuffer() {
		// A later write may grow into a new array, after which this reference no longer sees the
		// data.
		return buf;
	}
}
