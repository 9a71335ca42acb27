package com.torrenex.agent.common;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes a transaction detail: a boolean whether there is one, then its UTF-8 length and bytes.
 */
public final class TransactionDetailCodec {
	private TransactionDetailCodec() {
	}

	public static void write(DataOutputStream out, String detail) throws IOException {
		// The flag keeps a null detail apart from an empty one.
		out.writeBoolean(detail != null);
		if (detail != null) {
			byte[] bytes = detail.getBytes(StandardCharsets.UTF_8);
			// The length counts UTF-8 bytes, not chars: "é" writes 2.
			out.writeInt(bytes.length);
			out.write(bytes);
		}
	}

	public static String read(DataInputStream in) throws IOException {
		if (!in.readBoolean())
			return null;
		// Must mirror write field by field; a negative length throws.
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
