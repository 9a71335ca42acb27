package com.torrenex.agent.probe;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

/**
 * A name with the id it is written under; each text has one instance (ProbeControl.idOf).
 */
public class InternedName {
	private final int id;
	private String name;
	/**
	 * Volatile so that a flag set by one thread is seen by the others.
	 */
	private volatile boolean written;

	public InternedName(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isWritten() {
		return written;
	}

	public void setWritten(boolean written) {
		this.written = written;
	}

	/**
	 * The layout that ProbeControl.readIds reads: id, then the text.
	 */
	public void write(DataOutput out) throws IOException {
		out.writeInt(id);
		// String.valueOf turns an unset name into "null", since writeUTF cannot take null.
		out.writeUTF(String.valueOf(name));
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		// Equal names have equal ids, so hashing by id alone agrees with this. Because setName
		// changes the outcome, a name's text should not change while it sits in a hashed set.
		return o instanceof InternedName && ((InternedName) o).id == id && Objects.equals(((InternedName) o).name, name);
	}

	@Override
	public int hashCode() {
		return id;
	}
}
