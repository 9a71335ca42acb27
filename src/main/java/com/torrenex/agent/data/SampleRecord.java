package com.torrenex.agent.data;

import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.payload.CallerEntry;
import com.torrenex.agent.sampling.CallTreeNode;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * One finished sample of a transaction, as the agent sends it: its call tree, its payloads
 * ("callers"), directly or under a prefix, and its transaction detail. The server sets the wall
 * clock start time and the name of the sending VM on arrival.
 */
public class SampleRecord implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final int typeId;
	private final PolicyEventType policyEventType;
	private final long nanoTime;
	private final CallTreeNode tree;
	/**
	 * Not final: addCaller creates the map when the constructor got null.
	 */
	private Map<CallerEntry, CallerEntry> callers;
	private final Map<String, Map<CallerEntry, CallerEntry>> prefixedCallers = new LinkedHashMap<>();
	private final String transactionDetail;

	/**
	 * Transient: set by the server on arrival, so after reading it is 0 until set.
	 */
	private transient long startTime;
	/**
	 * Transient as well, so after reading it is null until the server sets it.
	 */
	private transient String vmName;

	/**
	 * @param nanoTime the start in the agent's System.nanoTime
	 * @param symbols the payloads, each entry its own key; may be null
	 * @param info the transaction detail, kept as its text; may be null
	 */
	public SampleRecord(String name, int typeId, PolicyEventType policyEventType, long nanoTime, CallTreeNode tree, Map<CallerEntry, CallerEntry> symbols, Object info) {
		this.name = name;
		this.typeId = typeId;
		this.policyEventType = policyEventType;
		this.nanoTime = nanoTime;
		this.tree = tree;
		// Kept as given: addCaller with a null prefix adds to this same map.
		this.callers = symbols;
		// The text is taken now, so later changes to info are not seen.
		this.transactionDetail = info == null ? null : info.toString();
	}

	public String getName() {
		return name;
	}

	/**
	 * The id of the {@link com.torrenex.agent.config.transactions.TransactionType}.
	 */
	public int getTypeId() {
		return typeId;
	}

	public PolicyEventType getPolicyEventType() {
		return policyEventType;
	}

	public long getNanoTime() {
		return nanoTime;
	}

	public CallTreeNode getTree() {
		return tree;
	}

	/**
	 * The key under which a sample of type SAMPLE_REMOTE is attached to its caller: its name.
	 */
	public String getRemoteKey() {
		return name;
	}

	/**
	 * The start in milliseconds since the epoch.
	 */
	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * The path of the VM that sent the sample.
	 */
	public String getVmName() {
		return vmName;
	}

	public void setVmName(String vmName) {
		this.vmName = vmName;
	}

	public String getTransactionDetail() {
		return transactionDetail;
	}

	/**
	 * The payloads under that prefix, or the sample's own for null.
	 */
	public Set<CallerEntry> getCallers(String prefix) {
		Map<CallerEntry, CallerEntry> entries = prefix == null ? callers : prefixedCallers.get(prefix);
		// Never null; the set is a live view of the stored entries.
		return entries == null ? Collections.<CallerEntry>emptySet() : entries.keySet();
	}

	/**
	 * Adds a copy of the entry under that prefix (null: to the sample's own), merged into an equal
	 * one already there.
	 */
	public void addCaller(CallerEntry entry, String prefix) {
		Map<CallerEntry, CallerEntry> entries = prefix == null ? callers : prefixedCallers.get(prefix);
		if (entries == null) {
			entries = new LinkedHashMap<>();
			if (prefix == null)
				callers = entries;
			else
				prefixedCallers.put(prefix, entries);
		}
		// Looked up by equality; the stored copy is both key and value, so get returns the one to
		// merge into.
		CallerEntry existing = entries.get(entry);
		if (existing == null) {
			// A copy is stored, so later changes to the caller's entry do not alter this sample.
			CallerEntry copy = entry.copy();
			entries.put(copy, copy);
		} else {
			existing.merge(entry);
		}
	}

	/**
	 * The prefixes under which payloads were added.
	 */
	public Set<String> getPrefixes() {
		// A live view, in the order the prefixes were first added.
		return prefixedCallers.keySet();
	}
}
