package com.torrenex.agent.transaction;

import com.torrenex.agent.config.transactions.TransactionType;

import java.io.Serializable;
import java.util.Objects;

/**
 * A transaction of the monitored program: its name, as its naming rules give it, its type and
 * the group of its @Instrumented annotation.
 */
public class TransactionInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final TransactionType type;
	private final String group;

	public TransactionInfo(String name, TransactionType type, String group) {
		this.name = name;
		this.type = type;
		this.group = group;
	}

	public String getName() {
		return name;
	}

	public TransactionType getType() {
		return type;
	}

	public int getTypeId() {
		return type.getId();
	}

	public String getGroup() {
		return group;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TransactionInfo))
			return false;
		TransactionInfo other = (TransactionInfo) o;
		return type == other.type && name.equals(other.name) && group.equals(other.group);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, type, group);
	}

	@Override
	public String toString() {
		return name;
	}
}
