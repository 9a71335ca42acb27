package com.torrenex.server.sampling.storage;

import com.torrenex.agent.payload.CallerEntry;
import com.torrenex.agent.payload.PayloadEntry;
import com.torrenex.snapshot.storage.names.NameRegistry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Writes a payload as int type, int name id of its description, int count, long time.
 */
public final class PayloadCodec {
	/**
	 * Only static methods.
	 */
	private PayloadCodec() {
	}

	/**
	 * The field order here must match read. The description is stored as a name id, so the same
	 * registry must resolve it when read.
	 */
	public static void write(DataOutputStream out, CallerEntry entry, NameRegistry.IdResolverSession session, NameRegistry names) throws IOException, SQLException {
		out.writeInt(entry.getType());
		out.writeInt(names.getId(entry.getDescription(), session));
		out.writeInt(entry.getCount());
		out.writeLong(entry.getTime());
	}

	/**
	 * Reads a payload written with that version: a PayloadEntry if payload is set, else a CallerEntry.
	 */
	public static CallerEntry read(DataInputStream in, int version, PreparedStatement lookup, NameRegistry names, boolean payload) throws IOException, SQLException {
		int type = in.readInt();
		int nameId = in.readInt();
		// An id the registry can't resolve fails the read with an IOException, so no entry is
		// built with a null description.
		String description = names.getName(nameId, lookup);
		if (description == null)
			throw new IOException("unknown name id " + nameId);
		int count = in.readInt();
		long time = in.readLong();
		return payload ? new PayloadEntry(type, description, count, time) : new CallerEntry(type, description, count, time);
	}
}
