package com.torrenex.data.transactions;

import com.fasterxml.jackson.annotation.JsonValue;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.core.probes.callsites.CallSiteInfo;
import com.torrenex.agent.payload.CallerEntry;
import com.torrenex.agent.tree.TransactionTreeVisitor;
import com.torrenex.agent.tree.node.NodeStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A node of a transaction tree: a transaction (or a VM, an execution site, an end user) with its
 * count and total time, the payloads recorded in it, and the call sites through which it called
 * other VMs. A child is keyed by name, type and status. The root has no name and no type. Times
 * are in nanoseconds and include the time of the children.
 */
@XmlJavaTypeAdapter(TransactionTree.XmlExport.class)
public class TransactionTree extends TransactionTreeVisitor implements Iterable<TransactionTree> {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final TransactionType type;
	private final int status;
	private long count;
	private long time;
	private String caller;
	private Set<CallSiteInfo> callSites;
	private Map<CallerEntry, CallerEntry> payloads;

	/**
	 * A root node.
	 */
	public TransactionTree() {
		this(null, null, NodeStatus.NORMAL.getValue());
	}

	/**
	 * A node with that key; status is a NodeStatus value.
	 */
	public TransactionTree(String name, TransactionType type, int status) {
		// The key fields are final because equals and hashCode use them, and children are looked
		// up by them.
		this.name = name;
		this.type = type;
		this.status = status;
	}

	/**
	 * The call site that an execution site's info names, or null.
	 */
	public static CallSiteInfo getCallSite(String info) {
		return CallSiteInfo.parse(info);
	}

	@Override
	protected TransactionTreeVisitor copyKey() {
		// A node with the same key and none of the counts, times, call sites, payloads or
		// children.
		return new TransactionTree(name, type, status);
	}

	public String getName() {
		return name;
	}

	public TransactionType getType() {
		return type;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * The name, which for an execution site is its caller's call site.
	 */
	public String getInfo() {
		return name;
	}

	public boolean isVm() {
		return type == TransactionType.VM;
	}

	public boolean isExecutionSite() {
		return type == TransactionType.EXECUTION_SITE;
	}

	@Override
	public TransactionTree getParent() {
		return (TransactionTree) super.getParent();
	}

	@Override
	public TransactionTree getChild(TransactionTreeVisitor key) {
		return (TransactionTree) super.getChild(key);
	}

	@Override
	public TransactionTree getOrCreateChild(TransactionTreeVisitor key) {
		// Any node with the same name, type and status serves as the key, as mergeFrom and
		// copyValues use it.
		return (TransactionTree) super.getOrCreateChild(key);
	}

	/**
	 * The children; remove takes one out.
	 */
	@Override
	public Iterator<TransactionTree> iterator() {
		Iterator<TransactionTreeVisitor> children = childIterator();
		return new Iterator<TransactionTree>() {
			@Override
			public boolean hasNext() {
				return children.hasNext();
			}

			@Override
			public TransactionTree next() {
				return (TransactionTree) children.next();
			}

			@Override
			public void remove() {
				// Takes the child out of this node while iterating, as removeEmpty does.
				children.remove();
			}
		};
	}

	public long getCount() {
		return count;
	}

	public long getTime() {
		return time;
	}

	public void addCount(long count) {
		this.count += count;
	}

	public void addTime(long time) {
		this.time += time;
	}

	/**
	 * Adds the time to this node and all above it.
	 */
	public void addTimeRecursive(long time) {
		// Walks up to the root: adding 5 at a node two levels down adds 5 to its parent and to the
		// root as well.
		for (TransactionTree node = this; node != null; node = node.getParent())
			node.time += time;
	}

	/**
	 * Sets count and time to the sums of the children's.
	 */
	public void sumChildren() {
		// Resets first, so calling it again does not add up; a node without children ends with 0
		// and 0.
		count = 0;
		time = 0;
		for (TransactionTree child : this) {
			count += child.count;
			time += child.time;
		}
	}

	/**
	 * Drops count, time and payloads; children and call sites stay.
	 */
	public void clear() {
		count = 0;
		time = 0;
		// payloads goes back to null, which removeEmpty requires of an empty node; caller and call
		// sites are kept.
		payloads = null;
	}

	/**
	 * The display name of the VM that called an execution site, when known.
	 */
	public String getCaller() {
		return caller;
	}

	public void setCaller(String caller) {
		this.caller = caller;
	}

	public Collection<CallSiteInfo> getCallSites() {
		// A read-only view; the empty set while no call site was added.
		return callSites == null ? Collections.<CallSiteInfo>emptySet() : Collections.unmodifiableSet(callSites);
	}

	public void addCallSite(CallSiteInfo callSite) {
		if (callSites == null)
			callSites = new LinkedHashSet<>();
		callSites.add(callSite);
	}

	public void addCallSites(Collection<CallSiteInfo> callSites) {
		// A null collection is skipped, so mergeFrom and copyValues can pass another node's field
		// that was never set.
		if (callSites != null) {
			for (CallSiteInfo callSite : callSites)
				addCallSite(callSite);
		}
	}

	public Collection<CallerEntry> getPayloads() {
		return payloads == null ? Collections.<CallerEntry>emptyList() : Collections.unmodifiableCollection(payloads.values());
	}

	/**
	 * Adds a payload, merged with one of the same type and description.
	 */
	public void addPayload(CallerEntry payload) {
		if (payloads == null)
			payloads = new LinkedHashMap<>();
		// The first entry of a key is stored as payload.copy(); later ones merge into that stored
		// entry, not into the argument.
		CallerEntry entry = payloads.get(payload);
		if (entry == null)
			payloads.put(payload, payload.copy());
		else
			entry.merge(payload);
	}

	/**
	 * Adds the values, call sites and payloads of the other node and of its descendants.
	 */
	public void mergeFrom(TransactionTree other) {
		// The other node's own key is not compared; only its descendants are matched by key.
		addCount(other.count);
		addTime(other.time);
		addCallSites(other.callSites);
		for (CallerEntry payload : other.getPayloads())
			addPayload(payload);
		for (TransactionTree child : other)
			getOrCreateChild(child).mergeFrom(child);
	}

	/**
	 * A copy of this tree; with mergeStatus every node gets status NORMAL, so that nodes differing
	 * only in their status merge.
	 */
	public TransactionTree copy(boolean mergeStatus) {
		// With mergeStatus, two children "a" that differ only in their status both become "a"
		// NORMAL and add up in one node.
		TransactionTree copy = new TransactionTree(name, type, mergeStatus ? NodeStatus.NORMAL.getValue() : status);
		copy.copyValues(this, mergeStatus);
		return copy;
	}

	private void copyValues(TransactionTree source, boolean mergeStatus) {
		addCount(source.count);
		addTime(source.time);
		addCallSites(source.callSites);
		for (CallerEntry payload : source.getPayloads())
			addPayload(payload);
		// When several sources fold into one node, the first caller found is kept.
		if (caller == null)
			caller = source.caller;
		for (TransactionTree child : source)
			getOrCreateChild(new TransactionTree(child.name, child.type, mergeStatus ? NodeStatus.NORMAL.getValue() : child.status)).copyValues(child, mergeStatus);
	}

	/**
	 * Removes the children without count, time and payloads whose own children are all removed;
	 * with recursive, at every level, else only below this node.
	 */
	public void removeEmpty(boolean recursive) {
		for (Iterator<TransactionTree> it = iterator(); it.hasNext();) {
			TransactionTree child = it.next();
			// Children are cleaned first, so a node whose children were all removed can itself go
			// in the same pass.
			if (recursive)
				child.removeEmpty(true);
			// Call sites and caller do not count: a node that holds only call sites is removed.
			if (child.count == 0 && child.time == 0 && child.payloads == null && child.getChildCount() == 0)
				it.remove();
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TransactionTree))
			return false;
		TransactionTree other = (TransactionTree) o;
		// The root's name is null, hence Objects.equals. Count and time play no part in equality.
		return Objects.equals(name, other.name) && type == other.type && status == other.status;
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, type, status);
	}

	@Override
	public String toString() {
		return name + " (" + type + ", " + NodeStatus.fromValue(status) + "): " + count + " / " + time;
	}

	/**
	 * The form in which the REST API writes the tree (JSON, XML and text).
	 */
	@JsonValue
	public Export toExport() {
		Export export = new Export();
		export.name = name;
		export.type = type;
		// The root has no name and is written without a status.
		export.status = name == null ? null : NodeStatus.fromValue(status);
		export.count = count;
		export.time = time;
		export.caller = caller;
		// Lists stay null rather than empty when the node has none.
		if (callSites != null) {
			export.callSite = new ArrayList<>();
			for (CallSiteInfo callSite : callSites)
				export.callSite.add(callSite.toString());
		}
		if (payloads != null) {
			export.payload = new ArrayList<>();
			for (CallerEntry payload : payloads.values())
				export.payload.add(new Export.Payload(payload));
		}
		if (getChildCount() > 0) {
			export.node = new ArrayList<>();
			for (TransactionTree child : this)
				export.node.add(child.toExport());
		}
		return export;
	}

	/**
	 * FIELD access makes JAXB write the public fields.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Export {
		public String name;
		public TransactionType type;
		public NodeStatus status;
		public long count;
		public long time;
		public String caller;
		public List<String> callSite;
		public List<Payload> payload;
		public List<Export> node;

		@XmlAccessorType(XmlAccessType.FIELD)
		public static class Payload {
			public int type;
			public String description;
			public long count;
			public long time;

			/**
			 * JAXB needs a no-argument constructor.
			 */
			public Payload() {
			}

			Payload(CallerEntry entry) {
				type = entry.getType();
				description = entry.getDescription();
				count = entry.getCount();
				time = entry.getTime();
			}
		}
	}

	public static class XmlExport extends XmlAdapter<Export, TransactionTree> {
		@Override
		public Export marshal(TransactionTree tree) {
			// A null tree marshals to null.
			return tree == null ? null : tree.toExport();
		}

		@Override
		public TransactionTree unmarshal(Export export) {
			// Export is written only, never read back into a tree.
			throw new UnsupportedOperationException("transaction trees are written only");
		}
	}
}
