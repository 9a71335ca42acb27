package com.torrenex.agent.tree;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the tree nodes: each child is found by its key, which subclasses define through equals
 * and hashCode, and the tree is walked with {@link #visit(TreeVisitorCallbacks)}.
 */
public abstract class TransactionTreeVisitor implements Serializable {
	private static final long serialVersionUID = 1L;

	private TransactionTreeVisitor parent;
	/**
	 * Each child is both key and value, so a lookup with any node of equal key finds it. Null
	 * until the first child is added. Insertion order is kept.
	 */
	private Map<TransactionTreeVisitor, TransactionTreeVisitor> children;

	/**
	 * Called before and after the children of each node.
	 */
	public interface TreeVisitorCallbacks {
		/**
		 * Returns false to leave out the node's children.
		 */
		boolean preVisit(TransactionTreeVisitor node) throws Exception;

		void postVisit(TransactionTreeVisitor node) throws Exception;
	}

	/**
	 * A new node with the key of this one and no data, used as a child when no child has that key.
	 */
	protected abstract TransactionTreeVisitor copyKey();

	public TransactionTreeVisitor getParent() {
		return parent;
	}

	/**
	 * The child with the key of the given node, or null.
	 */
	public TransactionTreeVisitor getChild(TransactionTreeVisitor key) {
		return children == null ? null : children.get(key);
	}

	/**
	 * The child with the key of the given node; a new one, holding only that key, if there is none.
	 * The given node itself is never added.
	 */
	public TransactionTreeVisitor getOrCreateChild(TransactionTreeVisitor key) {
		TransactionTreeVisitor child = getChild(key);
		if (child == null) {
			if (children == null)
				children = new LinkedHashMap<>();
			// The child is a copy, so the caller's node and its data stay out of the tree. The
			// copy gets this node as its parent.
			child = key.copyKey();
			child.parent = this;
			children.put(child, child);
		}
		return child;
	}

	public int getChildCount() {
		return children == null ? 0 : children.size();
	}

	public Collection<TransactionTreeVisitor> getChildren() {
		// Read-only view that shows children added later.
		return children == null ? Collections.<TransactionTreeVisitor>emptyList() : Collections.unmodifiableCollection(children.values());
	}

	/**
	 * The children in the order they were added; the iterator's remove takes a child out.
	 */
	protected Iterator<TransactionTreeVisitor> childIterator() {
		// Removing through this iterator takes the entry out of the map.
		return children == null ? Collections.<TransactionTreeVisitor>emptyIterator() : children.values().iterator();
	}

	/**
	 * Walks this node and its descendants in pre-order. An exception of a callback ends the walk and
	 * is passed on unchecked. Callbacks must not add children to the tree they walk.
	 */
	public void visit(TreeVisitorCallbacks callbacks) {
		try {
			walk(callbacks);
		} catch (RuntimeException e) {
			// Runtime exceptions pass unchanged. Checked ones arrive as the cause of an
			// IllegalStateException.
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void walk(TreeVisitorCallbacks callbacks) throws Exception {
		// postVisit runs even when preVisit returns false.
		if (callbacks.preVisit(this) && children != null) {
			// A child added during the walk changes this map under its iterator, which then fails.
			for (TransactionTreeVisitor child : children.values())
				child.walk(callbacks);
		}
		callbacks.postVisit(this);
	}
}
