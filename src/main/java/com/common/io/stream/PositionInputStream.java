/*
 * Wraps a stream and counts the bytes its single-byte read returns; getPosition reports that
 * count.
 */
package com.common.io.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read from a stream.
 */
public class PositionInputStream extends FilterInputStream {
	private long position;

	public PositionInputStream(InputStream in) {
		super(in);
	}

	@Override
	public int read() throws IOException {
		int c = super.read();
		// End of stream (-1) leaves the count unchanged.
		if (c >= 0)
			position++;
		return c;
	}

	public long getPosition() {
		return position;
	}
}
