package com.torrenex.agent.sampling;

import com.torrenex.agent.tree.TransactionTreeVisitor;
import com.torrenex.agent.util.collections.primitive.LongList;

import java.io.Serializable;
import java.util.Objects;

/**
 * A node of a sampled call tree: a method called from a line of its parent's method, with the
 * nanoseconds sampled in it (not in its children). A node whose method made calls into other VMs
 * holds the ids of those calls; the sample that such a call starts in the other VM is named
 * {@link #formatName(String, String)} of the caller's owner id and the call id, which
 * {@link #remoteKey(String, long)} gives on the caller's side.
 */
public class CallTreeNode extends TransactionTreeVisitor {
	private static final long serialVersionUID = 1L;

	private final String className;
	private final String methodName;
	private final int line;
	private long time;
	private final LongList remoteIds = new LongList();
	private Serializable payload;

	/**
	 * A root.
	 */
	public CallTreeNode() {
		this("", "", 0);
	}

	private CallTreeNode(String className, String methodName, int line) {
		this.className = className;
		this.methodName = methodName;
		this.line = line;
	}

	/**
	 * A key node, as {@link #newNode(String, String, int)} gives; keys are never linked into a
	 * tree, so the parent is not kept and callers pass null.
	 */
	public CallTreeNode(CallTreeNode parent, String className, String methodName, int line) {
		this(className, methodName, line);
	}

	/**
	 * The name of the sample that a call from another VM starts: the caller's owner id (the offset
	 * that the server gave the calling agent, in base 36) and the call id.
	 */
	public static String formatName(String owner, String name) {
		return owner + ":" + name;
	}

	/**
	 * The name of the sample that the call with that id started in another VM, for a caller whose
	 * owner id is ownerSuffix.
	 */
	public static String remoteKey(String ownerSuffix, long id) {
		// For example, remoteKey("a1", 42) gives "a1:42". That is the name the called VM builds
		// with formatName from the caller's owner id and the call id.
		return formatName(ownerSuffix, Long.toString(id));
	}

	/**
	 * A key for {@link #getOrCreateChild(TransactionTreeVisitor)} and {@link #getChild(TransactionTreeVisitor)}.
	 */
	public CallTreeNode newNode(String className, String methodName, int line) {
		return new CallTreeNode(className, methodName, line);
	}

	@Override
	protected TransactionTreeVisitor copyKey() {
		// The copy carries only the fields that equals and hashCode use; its time, remote ids and
		// payload start empty.
		return newNode(className, methodName, line);
	}

	/**
	 * Adds the time and the descendants of the other node to this one.
	 */
	public void copyFrom(CallTreeNode other) {
		// Time adds up, so merging the same tree twice counts it twice. The other node's remote
		// ids and payload are not carried over.
		time += other.time;
		// Children are matched by class, method and line, so equal call paths merge into one node,
		// and the merge recurses.
		for (TransactionTreeVisitor child : other.getChildren()) {
			((CallTreeNode) getOrCreateChild(child)).copyFrom((CallTreeNode) child);
		}
	}

	public String getClassName() {
		return className;
	}

	public String getMethodName() {
		return methodName;
	}

	/**
	 * The line of the parent's method from which this method was called.
	 */
	public int getLine() {
		return line;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void addTime(long time) {
		this.time += time;
	}

	public LongList getRemoteIds() {
		return remoteIds;
	}

	public void addRemoteId(long id) {
		remoteIds.add(id);
	}

	/**
	 * The payload of the probe event whose fixed stack ends in this node; kept only if serializable.
	 */
	public void setPayload(Object payload) {
		// Null or a non-serializable value clears the payload, which keeps the node serializable.
		this.payload = payload instanceof Serializable ? (Serializable) payload : null;
	}

	public Object getPayload() {
		return payload;
	}

	/**
	 * A visitor that writes the tree it walks, one node a line indented by depth, as its toString.
	 */
	public static class TreeDumper implements TreeVisitorCallbacks {
		private final StringBuilder text = new StringBuilder();
		private int depth;

		/**
		 * @param title written as the first line, unless null
		 */
		public TreeDumper(Object title) {
			if (title != null)
				text.append(title).append('\n');
		}

		@Override
		public boolean preVisit(TransactionTreeVisitor node) {
			CallTreeNode n = (CallTreeNode) node;
			// Two spaces per level. Depth counts the preVisit calls not yet matched by a
			// postVisit.
			for (int i = 0; i < depth; i++)
				text.append("  ");
			text.append(n.className).append('.').append(n.methodName).append(':').append(n.line).append(' ').append(n.time).append(" ns\n");
			depth++;
			return true;
		}

		@Override
		public void postVisit(TransactionTreeVisitor node) {
			depth--;
		}

		@Override
		public String toString() {
			return text.toString();
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CallTreeNode))
			return false;
		CallTreeNode other = (CallTreeNode) o;
		// Time, remote ids and payload are left out, so nodes that differ only in those are the
		// same child.
		return line == other.line && className.equals(other.className) && methodName.equals(other.methodName);
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals.
		return Objects.hash(className, methodName, line);
	}
}
