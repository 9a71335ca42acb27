package com.torrenex.agent.comm;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A message between an agent and the server. On the wire each message is one frame: an int
 * length, then that many bytes of the Java serialization of the Message.
 */
public class Message implements Serializable {
	private static final long serialVersionUID = 1L;

	private final MessageType type;
	private final long id;
	private final Object payload;

	public Message(MessageType type, long id, Object payload) {
		this.type = type;
		this.id = id;
		this.payload = payload;
	}

	public MessageType getType() {
		return type;
	}

	public long getId() {
		return id;
	}

	public Object getPayload() {
		return payload;
	}

	/**
	 * Gives only the serialized bytes; writeFrame adds the length prefix. The payload must be
	 * Serializable or this throws.
	 */
	public byte[] toFrame() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(this);
		}
		return bytes.toByteArray();
	}

	public static void writeFrame(DataOutputStream out, byte[] frame) throws IOException {
		out.writeInt(frame.length);
		out.write(frame);
		// Flushes so that a buffered stream sends the frame before the reply is awaited.
		out.flush();
	}

	public static byte[] readFrame(DataInputStream in) throws IOException {
		// A negative length makes the array allocation throw.
		int length = in.readInt();
		byte[] frame = new byte[length];
		// Blocks until the whole frame has arrived; an end of stream before that throws.
		in.readFully(frame);
		return frame;
	}
}
