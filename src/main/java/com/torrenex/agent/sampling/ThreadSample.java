/*
 * Accumulates the sampled time of one sample into a call tree rooted at callTree, along with start
 * and last-seen times, the call site it came from and an interned symbol table. recordSample runs
 * once per stack dump. When a fixed stack has been set by startStackTree, recordSample adds the
 * period to that stack's cached leaf. Otherwise it adds the period to the path of frames the new
 * stack shares with the previous one. finish stamps the end time and makes sure the tree holds
 * more than the detection node before the sample is turned into a record.
 */
package com.torrenex.agent.sampling;

import com.torrenex.agent.payload.CallerEntry;
import com.torrenex.agent.runtime.probe.site.CallSiteInfo;
import com.torrenex.agent.sampling.Sampler.FrameFilter;

import java.util.HashMap;
import java.util.Map;

public class ThreadSample
{
	/**
	 * A probe event whose stack is fixed for a while, with its payload. No class of the agent
	 * implements it: nothing calls startStackTree, which takes one.
	 */
	public interface ContextRecord
	{
		Object getPayload();
	}

	/* thread's current call tree */
	private CallTreeNode callTree = new CallTreeNode();


	/* trace we came from */
	private CallSiteInfo callSite;
	/* sample start */
	private long startTime;
	/* sample end */
	private long lastSeen;
	
	/**
	 * Stack from the previous dump, compared against the next one in recordSample.
	 */
	private StackTraceElement[] stackTrace;
	/**
	 * Volatile because startStackTree and stopStackTree change it outside the synchronized
	 * recordSample that reads it.
	 */
	private volatile StackTraceTree stackTree;
	
	/**
	 * Created on the first intern.
	 */
	private Map<CallerEntry, CallerEntry> symbols;
	private Object info;

	/**
	 * Seeds a ".policy_detection" child with the time that passed before sampling started
	 * (lastSeen - startTime).
	 */
	public ThreadSample(long startTime, long lastSeen, Object info, CallTreeNode protoTree)
	{
		this.startTime = startTime;
		this.lastSeen = lastSeen;
		this.info = info;

		((CallTreeNode) callTree.getOrCreateChild(protoTree.newNode(".policy_detection", "", 0))).addTime(lastSeen - startTime);
	}

	public ThreadSample(long startTime, CallSiteInfo callSite, Object info)
	{
		this.startTime = startTime;
		this.lastSeen = startTime;
		this.callSite = callSite;
		this.info = info;
	}

	public CallSiteInfo getCallSite()
	{
		return callSite;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public CallTreeNode getCallTree()
	{
		return callTree;
	}

	public Map<CallerEntry, CallerEntry> getSymbols()
	{
		return symbols;
	}

	public Object getInfo()
	{
		return info;
	}



	@Override
	public String toString()
	{
		CallTreeNode.TreeDumper dumper = new CallTreeNode.TreeDumper(null);
		callTree.visit(dumper);
		return callSite + ": " + dumper.toString();
	}

	/**
	 * Class names are converted from slash to dot form to match stack frames. The first frame
	 * matching class and method, plus all frames after it, are kept: with 10 frames and a match at
	 * index 3, minTrace holds 7. With no match or no record, the current stackTree is left as it
	 * is.
	 */
	public void startStackTree(ContextRecord cr, String className, String methodName)
	{
		className = className.replace('/', '.');
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		StackTraceElement[] minTrace = null;
		int npos = 0;
		for (int i = 0; i < trace.length; i++)
		{
			StackTraceElement ste = trace[i];
			if (minTrace == null)
			{
				if (ste.getClassName().equals(className) && ste.getMethodName().equals(methodName))
				{
					minTrace = new StackTraceElement[trace.length - i];
				}
			}
			if (minTrace != null)
			{
				minTrace[npos++] = ste;
			}
		}
		if (cr != null && minTrace != null)
		{
			stackTree = new StackTraceTree(cr, minTrace);
		}
	}
	
	/**
	 * Sampling falls back to comparing consecutive stacks.
	 */
	public void stopStackTree()
	{
		stackTree = null;
	}

	public CallerEntry intern(CallerEntry sym)
	{
		return internName(sym, true);
	}

	/**
	 * Returns the canonical entry for an equal key. The first occurrence is stored, as a copy when
	 * fullClone is set, and later equal entries are merged into it.
	 */
	public CallerEntry internName(CallerEntry entry, boolean fullClone)
	{
		if (symbols == null)
		{
			symbols = new HashMap<CallerEntry, CallerEntry>();
		}
		CallerEntry st = symbols.get(entry);
		if (st == null)
		{
			st = fullClone ? entry.copy() : entry;
			symbols.put(st, st);
		}
		else
		{
			st.merge(entry);
		}
		return st;
	}

	public synchronized void finish(long endTime)
	{
		lastSeen = endTime;
		// A tree that is empty, or that holds only the ".policy_detection" child, gets a ".below"
		// node, so the record always has a node besides detection.
		if (callTree.getChildCount() == 0
				|| (callTree.getChildCount() == 1 && callTree.getChild(new CallTreeNode(null, ".policy_detection", "", 0)) != null))
		{
			callTree.getOrCreateChild(new CallTreeNode(null, ".below", "", 0));
		}
	}

	private static class StackTraceTree
	{
		ContextRecord trace;
		private StackTraceElement[] elements;
		private CallTreeNode leaf;

		private StackTraceTree(ContextRecord trace, StackTraceElement[] elements)
		{
			this.trace = trace;
			this.elements = elements;
		}

		/**
		 * The tree path is built once and cached in leaf, so later samples add time to the same
		 * leaf without walking the frames again.
		 */
		public CallTreeNode buildTree(SamplingFilter filter, CallTreeNode callTree, CallTreeNode protoTree)
		{
			if (leaf == null)
			{
				leaf = callTree;
				FrameFilter lastDecision = FrameFilter.UNFILTERED;
				int currentLine = -1;
				// Walks from the outermost caller to the innermost frame. Each new node gets the
				// line at which its caller made the call: main:12 calling foo:30 calling bar gives
				// nodes main(-1), foo(12), bar(30).
				for (int i = elements.length - 1; i >= 0; i--)
				{
					StackTraceElement ste = elements[i];
					FrameFilter decision = filter.classify(ste.getClassName());
					if (decision == FrameFilter.UNFILTERED || (decision == FrameFilter.COMPACT && lastDecision == FrameFilter.UNFILTERED))
					{
						leaf = (CallTreeNode) leaf.getOrCreateChild(protoTree.newNode(ste.getClassName(), ste.getMethodName(), currentLine));
						// A compact frame's own line is not carried to its child.
						currentLine = decision == FrameFilter.UNFILTERED ? ste.getLineNumber() : -1;
					}
					lastDecision = decision;
				}
				leaf.setPayload(trace.getPayload());
			}
			return leaf;
		}
	}

	public synchronized long recordSample(SamplingFilter sf, StackTraceElement[] elements, long period, CallTreeNode protoTree)
	{
		if (period > 0)
		{
			// Rounds down to whole microseconds: 5,123,456 ns becomes 5,123,000.
			long adjustedPeriod = (period / 1000) * 1000;
			StackTraceTree tree = stackTree;
			if (tree != null)
			{
				tree.buildTree(sf, callTree, protoTree).addTime(adjustedPeriod);
			}
			else if (stackTrace != null && elements != null)
			{
				/* only the frames shared with the previous sample, counted from the bottom, get the time */
				int max = Math.min(stackTrace.length, elements.length);
				CallTreeNode root = callTree;
				FrameFilter lastDecision = FrameFilter.UNFILTERED;
				int currentLine = -1;
				for (int i = 0; i < max; i++)
				{
					StackTraceElement ste = stackTrace[stackTrace.length - 1 - i];
					StackTraceElement ste2 = elements[elements.length - 1 - i];
					// The walk stops at the first frame that differs in line, method or class, or
					// whose method starts with "__ejt_".
					if (ste.getLineNumber() == ste2.getLineNumber() && ste.getMethodName().equals(ste2.getMethodName())
							&& ste.getClassName().equals(ste2.getClassName())
							&& !ste.getMethodName().startsWith("__ejt_"))
					{
						FrameFilter decision = sf.classify(ste.getClassName());
						if (decision == FrameFilter.UNFILTERED || (decision == FrameFilter.COMPACT && lastDecision == FrameFilter.UNFILTERED))
						{
							root = (CallTreeNode) root.getOrCreateChild(protoTree.newNode(ste.getClassName(), ste.getMethodName(), currentLine));
							currentLine = decision == FrameFilter.UNFILTERED ? ste.getLineNumber() : -1;
						}
						lastDecision = decision;
					}
					else
					{
						break;
					}
				}
				// When no shared frame made a node, the time goes to a ".filtered" child instead
				// of the root.
				if (root == callTree)
				{
					root = (CallTreeNode) root.getOrCreateChild(protoTree.newNode(".filtered", "", 0));
				}
				root.addTime(adjustedPeriod);
			}
		}
		// Stored even when the period is 0, so the next call compares against this dump.
		stackTrace = elements;
		// lastSeen is set only by the constructors and finish, so the caller's overdue check
		// measures from that time.
		return lastSeen;
	}

}
