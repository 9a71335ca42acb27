/*
 * Runs one eager, max-priority daemon thread that periodically dumps the stacks of threads under
 * sampling and folds each stack into the ThreadSample of every handle on that thread. Every
 * checkMultiplier ticks the loop re-reads the filter and, when cross-VM sampling is on, adds
 * registry threads whose sample is due to timedThreads. addThread also adds threads to
 * timedThreads, and finishSample removes them. finishSample turns a finished sample into a
 * SampleRecord in nextEntries. transmit moves those records into a pending SampleBatch under
 * transmitLock, and clearPending drops that batch so the next transmit starts and sends a new one.
 */
package com.torrenex.agent.sampling;

import com.torrenex.agent.Agent;
import com.torrenex.agent.AgentSettings;
import com.torrenex.agent.SampleRegistry;
import com.torrenex.agent.runtime.logging.category.LogCategory;
import com.torrenex.agent.comm.ServerLink;
import com.torrenex.agent.comm.MessageType;
import com.torrenex.agent.data.SampleBatch;
import com.torrenex.agent.data.SampleRecord;
import com.torrenex.agent.config.recording.SamplingOptions;
import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.threads.SampleHandle;
import com.torrenex.agent.threads.ThreadInfo;
import com.torrenex.agent.transaction.TransactionInfo;
import com.torrenex.agent.util.Defaults;
import com.torrenex.agent.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

import net.jcip.annotations.GuardedBy;

public class Sampler extends Thread
{
	/**
	 * Length of one loop tick in nanoseconds: 5 ms unless overridden. The multipliers below count
	 * ticks, so by default threads are checked every 10 ticks, overdue every 200 and data
	 * transmitted every 1000, roughly every 5 s plus sampling work.
	 */
	private final static long samplingPeriod = AgentSettings.getLong("samplingNanos", TimeUnit.MILLISECONDS.toNanos(5));
	private final static int checkMultiplier = AgentSettings.getInt("checkSamplingMultiplier", 10);
	private final static int overdueMultiplier = AgentSettings.getInt("checkOverdueMultiplier",200);
	private final static int transmitMultiplier = AgentSettings.getInt("transmitSamplingMultiplier",1000);
	private final static int minRemoveSamples = AgentSettings.getInt("pendingSamplesThresholdMinRemove",20);
	/**
	 * With defaults this is 100 + 20 = 120: the pending batch is trimmed only once it holds more
	 * than 120 records.
	 */
	private final static int pendingThreshold = AgentSettings.getInt("pendingSamplesThreshold",100) + minRemoveSamples;
	
	/**
	 * Class-name prefixes whose frames both filters classify as IGNORE, so they never become tree
	 * nodes.
	 */
	public static final String[] skipPrefixes = {
		Defaults.getPrefix(false), 
		"com.torrenex.agent.",
		"com.torrenex.annotation.",
		"__ejt",
	};

	 /**
	  * Threads currently sampled, keyed by their ThreadInfo. addThread writes it from the calling
	  * thread while the loop iterates it, which the concurrent map allows without
	  * ConcurrentModificationException.
	  */
	 private final Map<ThreadInfo, Thread> timedThreads = new ConcurrentHashMap<ThreadInfo, Thread>();
	/**
	 * Backs nextCounter only; the loop keeps its own local tick counter.
	 */
	private AtomicLong counter = new AtomicLong();

	private static Sampler instance = new Sampler();
	/**
	 * Stays null when the reflective lookup fails; the failure is logged.
	 */
	private final Method dumpThreadsMethod;

	/**
	 * Finished records waiting for the next transmit; shared by finishSample and drainSamples
	 * under this list's own monitor.
	 */
	@GuardedBy("nextEntries") private static final List<SampleRecord> nextEntries = new ArrayList<SampleRecord>();

	/**
	 * Volatile because configure can replace it from another thread; the loop copies it into a
	 * local once per check tick so one tick uses one filter.
	 */
	private volatile SamplingFilter filter;

	private boolean crossVmSampling = true;

	private final Object transmitLock = new Object();

	/**
	 * Batch already handed to ServerLink; later transmits keep appending to this same object until
	 * clearPending nulls it.
	 */
	@GuardedBy("transmitLock") private SampleBatch pendingBatch;

	public static Sampler getInstance()
	{
		return instance;
	}

	private Sampler()
	{
		// Daemon status keeps this endless loop from holding the JVM open.
		super(Agent.threadGroup, "_torrenex_sampler");
		setDaemon(true);
		setPriority(MAX_PRIORITY);
		configure(new SamplingOptions().initDefault(), false);

		Method dtm = null;
		try
		{
			// Thread.dumpThreads is a non-public static JDK method that returns one stack array
			// per given thread, in the same order. doPrivileged lets setAccessible pass under a
			// security manager, and the RuntimeException catch covers a refused setAccessible.
			dtm = AccessController.doPrivileged(new PrivilegedExceptionAction<Method>()
			{

				public Method run() throws Exception
				{
					Method dtm = Thread.class.getDeclaredMethod("dumpThreads", Thread[].class);
					dtm.setAccessible(true);
					return dtm;
				}

			});
		}
		catch (PrivilegedActionException | RuntimeException ex)
		{
			Log.logThrowable(LogCategory.COMMON, 0, true, ex);
		}
		dumpThreadsMethod = dtm;
	}

	/**
	 * Rebuilds the filter from the options; the running loop picks it up at its next check tick.
	 */
	public void configure(SamplingOptions samplingOptions, boolean simple)
	{
		filter = SamplingFilter.create(samplingOptions, simple);
		crossVmSampling = samplingOptions.isCrossVmSampling();
	}

	/**
	 * UNFILTERED frames become nodes. A COMPACT frame becomes a node only when the frame below it
	 * was UNFILTERED, so a run of compact frames collapses to its first frame. IGNORE frames never
	 * become nodes.
	 */
	public enum FrameFilter
	{
		UNFILTERED, COMPACT, IGNORE;
	}

	/**
	 * Any Throwable from the endless loop is logged, after which the thread ends.
	 */
	@Override
	public void run()
	{
		try
		{
			sampleLoop();
		}
		catch (Throwable th)
		{
			Log.logThrowable(LogCategory.COMMON, 0, true, th);
		}
	}
	
	/**
	 * The lists and protoTree are allocated once and reused every tick; each list is cleared after
	 * use.
	 */
	private void sampleLoop()
	{
		long now = System.nanoTime();
		long previousNow = now;
		
		long counter = 0;
		
		CallTreeNode protoTree = new CallTreeNode();
		List<ThreadInfo> registeredThreads = new ArrayList<ThreadInfo>();
		List<Thread> threads = new ArrayList<Thread>();
		List<ThreadInfo> threadInfos = new ArrayList<ThreadInfo>();
		ArrayList<SampleHandle> handles = new ArrayList<SampleHandle>();
		
		SamplingFilter sf = this.filter;
		
		while (true)
		{
			counter++;
			if (counter % checkMultiplier == 0)
			{
				sf = filter;
				if (sf.crossVm)
				{
					// The overdue check runs at a coarser rate than the due check: by default
					// every 200th tick, which is also every 20th check tick.
					boolean needCheckOverdue = counter % overdueMultiplier == 0;
					SampleRegistry.getInstance().collectThreads(registeredThreads);
					for (ThreadInfo ti : registeredThreads)
					{
						// A due thread is queued only while its Thread object is still available.
						if (ti.isSampleDue(now, needCheckOverdue, protoTree))
						{
							Thread th = ti.getThread();
							if (th != null)
							{
								Log.log(LogCategory.SAMPLING, 5, true, "timing sample for %s\n", th);
								timedThreads.put(ti, th);
							}
						}
					}
					registeredThreads.clear();
				}
			}

			if (timedThreads.size() > 0)
			{
				// threadInfos and threads are filled in the same order, so index i of the dump
				// result belongs to threadInfos.get(i).
				for (Map.Entry<ThreadInfo, Thread> e : timedThreads.entrySet())
				{
					threadInfos.add(e.getKey());
					threads.add(e.getValue());
				}
				if (threads.size() > 0)
				{
					try
					{
						// Time between the starts of the previous tick and this one. On the first
						// tick now equals previousNow, so the period is 0 and recordSample only
						// stores the stack.
						long previousPeriod = now - previousNow;
						// The receiver is null because the method is static; the array is wrapped
						// in Object[] so it is passed as one argument instead of being spread as
						// varargs.
						StackTraceElement[][] stackFrames = (StackTraceElement[][]) dumpThreadsMethod.invoke(null, new Object[] { threads
								.toArray(new Thread[threads.size()]) });
						for (int i = 0; i < stackFrames.length; i++)
						{
							StackTraceElement[] stackElements = stackFrames[i];
							// A null entry means no stack was returned for that thread, and it is
							// skipped.
							if (stackElements != null)
							{
								ThreadInfo threadInfo = threadInfos.get(i);
								recordStacks(handles, threadInfo, stackElements, now, previousPeriod, protoTree, sf);
							}
						}
					}
					catch (IllegalAccessException ex)
					{
						ex.printStackTrace();
					}
					catch (InvocationTargetException ex)
					{
						ex.printStackTrace();
					}
				}
				threads.clear();
				threadInfos.clear();
			}

			LockSupport.parkNanos(samplingPeriod);

			// The transmit runs after the park, so records finished during this tick are included.
			if (counter % transmitMultiplier == 0)
			{
				transmit();
			}
			
			previousNow = now;
			// now is taken after the park, so the next previousPeriod covers the park plus the
			// sampling work.
			now = System.nanoTime();
		}
	}

	/**
	 * Hands the finished samples to the link: a new batch, or appended to the batch not yet sent.
	 * The sampling loop calls it every transmit period, the agent once more when the program ends.
	 */
	public void transmit()
	{
		/* sample records to transmit */
		Collection<SampleRecord> transmitCollection = new ArrayList<SampleRecord>();
		// Swaps all queued records out at once, so finishSample is blocked only for the copy.
		drainSamples(transmitCollection);
		if (transmitCollection.size() > 0)
		{
			synchronized (this.transmitLock)
			{
				// The first batch is sent at once; records from later transmits are added to that
				// same object until clearPending resets it.
				if (this.pendingBatch == null)
				{
					this.pendingBatch = new SampleBatch();
					this.pendingBatch.getSamples().addAll(transmitCollection);
					Log.log(LogCategory.SAMPLING, 6, true, "pushing %d samples\n", transmitCollection.size());
					ServerLink.getInstance().send(MessageType.SAMPLE_DATA, null, this.pendingBatch, null, 0L);
				}
				else
				{
					Log.log(LogCategory.SAMPLING, 6, true, "append %d pending samples\n", transmitCollection.size());
					try
					{
						List<SampleRecord> pending = pendingBatch.getSamples();
						if (pending.size() > pendingThreshold)
						{
							// The oldest records are dropped first. Example: 130 pending (more
							// than 120) and 5 new gives remove = max(20, 5) = 20, which keeps the
							// last 110; appending the 5 new ones leaves 115.
							int remove = Math.max(minRemoveSamples, transmitCollection.size());
							Log.log(LogCategory.SAMPLING, 6, true, "dropping %d pending samples\n", remove);
							if (remove > pending.size())
							{
								pendingBatch.setSamples(new ArrayList<SampleRecord>());
							}
							else
							{
								// A copied list is used instead of a subList view, so the dropped
								// records are not kept reachable.
								pendingBatch.setSamples(new ArrayList<SampleRecord>(pending.subList(remove, pending.size())));
							}
						}
					}
					catch (Throwable th)
					{
						Log.logThrowable(LogCategory.COMMON, 0, true, th);
						// On any failure during trimming, every pending record is dropped and only
						// the new ones are appended.
						pendingBatch.setSamples(new ArrayList<SampleRecord>());
					}
					// continue with appending the sample
					this.pendingBatch.getSamples().addAll(transmitCollection);
				}
			}
		}
	}

	/**
	 * Every handle on the thread records the same stack. The returned last-seen time in
	 * nanoseconds is converted to whole seconds by integer division, so 2.9 s counts as 2 against
	 * overdueMinSeconds.
	 */
	private void recordStacks(ArrayList<SampleHandle> handles, ThreadInfo threadInfo, StackTraceElement[] stackElements, long now,
			long period, CallTreeNode protoTree, SamplingFilter filter)
	{
		threadInfo.collectHandles(handles);
		for (int i = 0; i < handles.size(); i++)
		{
			SampleHandle sampleHandle = handles.get(i);
			ThreadSample ts = sampleHandle.getSample();
			if (ts != null)
			{
				long lastTime = ts.recordSample(filter, stackElements, period, protoTree);
				
				if (sampleHandle.checksOverdue() && (now - lastTime) / 1000 / 1000 / 1000 >= filter.overdueMinSeconds)
				{
					threadInfo.sampleOverdue(now, sampleHandle);
				}
			}
		}
		// Cleared so the caller's list is empty for the next thread.
		handles.clear();
	}


	public long nextCounter()
	{
		return counter.addAndGet(1);
	}

	/**
	 * Samples the calling thread from the next tick on, whatever its due state.
	 */
	public void addThread(ThreadInfo ti)
	{
		Thread th = Thread.currentThread();
		Log.log(LogCategory.SAMPLING, 5, false, "adding thread %s: %s\n", ti, th);
		timedThreads.put(ti, th);
	}


	private void drainSamples(Collection<SampleRecord> transmitCollection)
	{
		transmitCollection.clear();
		synchronized (nextEntries)
		{
			transmitCollection.addAll(nextEntries);
			nextEntries.clear();
		}
	}

	/**
	 * A sample without a call site is recorded under its transaction name and type id. One with a
	 * call site becomes a SAMPLE_REMOTE record named from the call site's owner and name. Nothing
	 * is recorded when the handle has no sample or no transaction info.
	 */
	public void finishSample(ThreadInfo ti, PolicyEventType type, SampleHandle handle, long now, boolean overdue)
	{
		ThreadSample sample = handle.getSample();
		if (sample != null)
		{
			TransactionInfo tinfo = handle.getContext().getInfo();
			if (tinfo != null)
			{
				Log.log(LogCategory.SAMPLING, 5, true, "finished sample for %s,%s,%s\n", tinfo.getName(), overdue, type);
				if (Log.isEnabled(LogCategory.SAMPLING, 10))
				{
					Log.logObject(LogCategory.SAMPLING, 10, false, sample);
				}

				sample.finish(now);
				synchronized (nextEntries)
				{
					if (sample.getCallSite() == null)
					{
						nextEntries.add(new SampleRecord(tinfo.getName(), tinfo.getTypeId(), type, sample
								.getStartTime(), sample.getCallTree(), sample.getSymbols(), sample.getInfo()));
					}
					else
					{
						String actualName = CallTreeNode.formatName(sample.getCallSite().getOwner(), sample.getCallSite().getName());
						nextEntries.add(new SampleRecord(actualName, TransactionType.SAMPLE_REMOTE.getId(), type, sample.getStartTime(), sample
								.getCallTree(), sample.getSymbols(), sample.getInfo()));
					}
				}
			}
		}
		// Overdue finishes leave the thread in timedThreads so it keeps being sampled; any other
		// finish stops sampling it, even when no record was made.
		if (!overdue)
		{
			timedThreads.remove(ti);
		}
	}

	public boolean isCrossVmSampling()
	{
		return crossVmSampling;
	}

	/**
	 * The lock under which samples are appended to the pending batch; the link serializes the
	 * batch under it.
	 */
	public Object getTransmitLock()
	{
		return transmitLock;
	}

	/**
	 * The next transmit that has records then creates and sends a fresh batch.
	 */
	public void clearPending()
	{
		synchronized (this.transmitLock)
		{
			this.pendingBatch = null;
		}
	}
}
