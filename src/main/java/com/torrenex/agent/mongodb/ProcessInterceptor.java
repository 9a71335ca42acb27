/*
 * Tracks child processes started through the JDK's process classes as control objects of a
 * "Processes" probe, and counts reads and writes on their standard streams. A handler on start
 * opens a control object keyed by the returned Process. The end is recorded either when waitFor
 * returns or, if the exit checker is enabled, by a daemon thread that polls exitValue. The
 * getInputStream, getErrorStream and getOutputStream handlers associate the underlying stream with
 * its process, so later read and write handlers can resolve that process and record an event with
 * a byte amount. The lock guards the set of processes still open and the map of live processes.
 */
package com.torrenex.agent.mongodb;

import com.torrenex.agent.core.AgentRuntime;
import com.torrenex.agent.core.instrument.MethodPatternRule;
import com.torrenex.agent.probe.Handler;
import com.torrenex.agent.probe.Interceptor;
import com.torrenex.agent.probe.ProbeControl;
import com.torrenex.agent.core.probe.annotations.Hook;
import com.torrenex.agent.core.probe.annotations.Hooks;
import com.torrenex.agent.core.probe.annotations.ValueType;
import com.torrenex.agent.core.probe.data.ProbeData;
import com.torrenex.agent.core.probe.events.CallRecord;
import com.torrenex.agent.core.probe.events.ProbeEvent;
import com.torrenex.agent.core.probe.runtime.Probe;
import com.torrenex.agent.core.shared.config.probes.ColumnType;
import com.torrenex.agent.core.shared.config.probes.PatternRule;
import com.torrenex.agent.core.shared.config.probes.ProbeCatalog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Each hook name here matches a handler name used in getInstrumentedMethods, and the parameter and
 * return types describe the values passed to the handlers.
 */
@Hooks(hooks={
	@Hook(name="writeIo", access=65536, returnType=ValueType.VOID), 
	@Hook(name="writeArrayIo", access=65536, parameterType=ValueType.OBJECT, returnType=ValueType.VOID),
	@Hook(name="writeBytesIo", access=65536, parameterType=ValueType.INT, returnType=ValueType.VOID), 
	@Hook(name="readIo", access=65536, returnType=ValueType.INT), 
	@Hook(name="readBytesIo", access=65536, returnType=ValueType.INT) })
public class ProcessInterceptor extends Interceptor
{
	// Internal class names use the slash form because the pattern rules match classes by that
	// name.
	static final String PROCESS_IMPL = "java/lang/ProcessImpl";
	static final String UNIX_PROCESS = "java/lang/UNIXProcess";
	static final String PROCESS_INPUT_STREAM = "java/lang/ProcessInputStream";
	static final String FILE_INPUT_STREAM = "java/io/FileInputStream";
	static final String FILE_OUTPUT_STREAM = "java/io/FileOutputStream";
	
	private static final String START_METHOD = "start";
	private static final String WAIT_FOR_METHOD = "waitFor";
	
	// The input and error stream getters share the processGetIn handler, so both stdout and stderr
	// reads count as process reads.
	static final String GET_INPUT_STREAM = "getInputStream";
	static final String GET_ERROR_STREAM = "getErrorStream";
	static final String GET_OUTPUT_STREAM = "getOutputStream";
	
	// Read once at class load, so changing the setting later has no effect on this interceptor.
	private static final boolean useExitChecker = AgentRuntime.isExitCheckerEnabled();
	
	private final Object lock = new Object() {};
	private ExitChecker exitChecker;
	// Weak keys let a Process that nobody waited for drop out once it is garbage collected, rather
	// than being held here forever.
	private Map<Process, Boolean> liveProcesses = new WeakHashMap<Process, Boolean>();
	
	// Polls each tracked process once per second and closes its control object as soon as
	// exitValue succeeds, covering processes whose owner never calls waitFor.
	private class ExitChecker extends Thread
	{
		/**
		 * Read and changed only while holding the outer lock, both here and in the start and end
		 * handlers.
		 */
		private Set<Process> processes;
		
		private ExitChecker() 
		{
			super("_jprofiler_process_exit_checker");
			processes = new HashSet<Process>();
			setDaemon(true);
		}

		@Override
		public void run()
		{
			while(true)
			{
				try
				{
					Thread.sleep(1000L);
				}
				catch (InterruptedException e)
				{
					// An interrupt is only printed, and the loop keeps running, so the thread runs
					// until the JVM exits.
					e.printStackTrace();
				}
				synchronized(lock)
				{
					if(probe.isRecording())
					{
						for(Iterator<Process> iterator = processes.iterator(); iterator.hasNext(); )
						{
							Process process = iterator.next();
							try
							{
								// This throws while the process is still running, and the catch
								// below keeps that process in the set for the next poll.
								int exitValue = process.exitValue();
								closeProcess(process, exitValue, probe, true);
								iterator.remove();
							}
							catch (Throwable e)
							{
								// probably IllegalThreadStateException
							}
						}
					}
					else
					{
						// When recording stops, pending processes are forgotten, so a process
						// started before the stop never gets a close event from this thread.
						processes.clear();
					}
				}
			}
		}
	}
	
	// Maps JDK methods to handlers. withArgs picks the argument indexes passed to the handler; for
	// start that is the command array, the environment and the directory, and for write it is the
	// length argument.
	public PatternRule[] getInstrumentedMethods()
	{
		return new PatternRule[] {
				new MethodPatternRule(PROCESS_IMPL, GET_INPUT_STREAM, 
				"()Ljava/io/InputStream;", 70656).withHandler("processGetIn"),
				new MethodPatternRule(PROCESS_IMPL, GET_ERROR_STREAM, 
				"()Ljava/io/InputStream;", 70656).withHandler("processGetIn"),
				new MethodPatternRule(PROCESS_IMPL, GET_OUTPUT_STREAM, 
				"()Ljava/io/OutputStream;", 70656).withHandler("processGetOut"),
				
				new MethodPatternRule(UNIX_PROCESS, GET_INPUT_STREAM, 
				"()Ljava/io/InputStream;", 70656).withHandler("processGetIn"),
				new MethodPatternRule(UNIX_PROCESS, GET_ERROR_STREAM, 
				"()Ljava/io/InputStream;", 70656).withHandler("processGetIn"),
				new MethodPatternRule(UNIX_PROCESS, GET_OUTPUT_STREAM, 
				"()Ljava/io/OutputStream;", 70656).withHandler("processGetOut"),
				new MethodPatternRule(UNIX_PROCESS, "waitForProcessExit", 
				"(I)I", 70656).withHandler("wait"),
				
				new MethodPatternRule(PROCESS_IMPL, WAIT_FOR_METHOD, 
				"()I", 70656).withHandler("wait"),
				new MethodPatternRule(UNIX_PROCESS, WAIT_FOR_METHOD, 
				"()I", 70656).withHandler("wait"),
				
				new MethodPatternRule(PROCESS_IMPL, START_METHOD, 
				"([Ljava/lang/String;Ljava/util/Map;Ljava/lang/String;Z)Ljava/lang/Process;", 70656).withHandler("start").withArgs(new int[] {0,1,2}),
				new MethodPatternRule(PROCESS_IMPL, START_METHOD, 
				"([Ljava/lang/String;Ljava/util/Map;Ljava/lang/String;[Ljava/lang/ProcessBuilder$Redirect;Z)Ljava/lang/Process;", 70656).withHandler("start").withArgs(new int[] {0,1,2}),
				
				new MethodPatternRule(PROCESS_INPUT_STREAM, "read", "()I", 65536).withHandler("readIo"),
				new MethodPatternRule(PROCESS_INPUT_STREAM, "read", "([B)I", 65536).withHandler("readBytesIo"),
				new MethodPatternRule(PROCESS_INPUT_STREAM, "read", "([BII)I", 65536).withHandler("readBytesIo"),
				// Since JDK 9 the process streams are buffered file streams.
				new MethodPatternRule(FILE_INPUT_STREAM, "read", "([BII)I", 65536).withHandler("readBytesIo"),
				new MethodPatternRule(FILE_OUTPUT_STREAM, "write", "([BII)V", 65536).withHandler("writeBytesIo").withArgs(2) };
	}

	// Holds the call started at the entry of a stream operation until the exit or error handler on
	// the same thread consumes it.
	private static class ThreadState extends Interceptor.InterceptorState
	{
		CallRecord pending;

		private ThreadState(Interceptor interceptor)
		{
			super(interceptor);
		}
	}

	// One state per thread, created on first use, so concurrent stream operations on different
	// threads never share a pending record.
	private ThreadLocal<ThreadState> threadState = new ThreadLocal<ThreadState>()
	{
		protected ThreadState createThreadState()
		{
			return new ThreadState(ProcessInterceptor.this);
		}

		@Override
		protected ThreadState initialValue()
		{
			return createThreadState();
		}
	};

	/**
	 * Returns the thread state for the current thread.
	 */
	public ThreadState getThreadState()
	{
		return threadState.get();
	}

	@Override
	public ProbeCatalog createProcessConfig() 
	{
		// The probe has control objects, events, a timeline and telemetries; control objects are
		// the processes themselves.
		ProbeData probe = (ProbeData)ProbeCatalog.create("Processes").withEvents(true).withControlObjects(true).withTimeline(true).withTelemetries(true);

		probe.openedText("Process created").closedText("Process ended");

		// The positions in this name array match READ_INDEX and WRITE_INDEX and the 0 and 1
		// entries in readCol and writeCol below.
		probe.setOperationNames(new String[] { "Read", "Write" });
		probe.setOperationIndexes(new int[] { READ_INDEX, WRITE_INDEX } );

		// The column order is fixed: 0 parameters, 1 directory, 2 environment, 3 exit code, and
		// closeProcess writes the exit code at index 3.
		probe.addColumn("Parameters", ColumnType.STRING, true);
			
		probe.addColumn("Directory", ColumnType.STRING, true);
		probe.addColumn("Environment", ColumnType.STRING, true);
		probe.addColumn("Exit Code", ColumnType.STRING, true);
		
		int[] writeCol = { 1 };
		int[] readCol = { 0 };
				
		probe.addTelemetryGroup("Live Processes");
		probe.addTelemetry("Recorded Live Processes", "lp");
		
		probe.addTelemetryGroup("Process Stream Operations");
		probe.addOperationTelemetry("Write Operations",  writeCol, "wo", false);
		probe.addOperationTelemetry("Read Operations",  readCol, "ro", false);
		
		probe.addTelemetryGroup("Process Stream Throughput");
		probe.addThroughputTelemetry("Write Throughput", writeCol, "wt", false);
		probe.addThroughputTelemetry("Read Throughput", readCol, "rt", false);

		probe.mapOperation("read", readCol);
		probe.mapOperation("write", writeCol);

		return probe;
	}
	
	// The result is the newly created Process, which becomes the key of the control object. This
	// method only acts while recording and when a non-empty command array is given.
	@Handler("start")
	public void onProcessStart(Process result, Class clazz, Object o, String[] cmdarray, Map envp, String dir)
	{
		if(!probe.isRecording())
		{
			return;
		}
		if (cmdarray == null || cmdarray.length <= 0)
		{
			return;
		}
		
		// The first element is the program name, and the remaining elements become the parameters
		// column.
		String cmdname = cmdarray[0];
		String cmdline = buildCommandLine(cmdarray);
		
		// buildCommandLine puts a space before every argument and returns null if formatting
		// fails, so the trim only runs on a non-null result. For example, {"ls","-l"} yields "
		// -l", which is trimmed to "-l".
		if(cmdline != null)
		{
			cmdline = cmdline.trim();
		}
		
		String environment = formatEnvironment(envp);
		synchronized(lock)
		{
			// The fourth column value "N/A" stays until closeProcess replaces it with the exit
			// code.
			probe.record(probe.openControlObject(cmdname, result, -1, new Object[] { cmdline, dir, environment, "N/A" }));
			if(useExitChecker)
			{
				// The checker thread is created lazily on the first recorded start and then reused
				// for every later process.
				if(exitChecker == null)
				{
					exitChecker = new ExitChecker();
					exitChecker.start();
				}
				exitChecker.processes.add(result);
			}
			else
			{
				liveProcesses.put(result, Boolean.TRUE);
			}
		}
	}
	
	// The int result is the exit code returned by waitFor or waitForProcessExit, and o is the
	// Process instance.
	@Handler("wait")
	public void onProcessEnd(int exitCode, Class clazz, Object o)
	{
		if(!probe.isRecording())
		{
			return;
		}
		synchronized(lock)
		{
			if(useExitChecker)
			{
				if(exitChecker == null)
				{
					// exit checker not running
					return;
				}
				// Removing the process under the lock ensures it is closed only once, whether the
				// waiting thread or the checker thread sees the exit first.
				if(exitChecker.processes.remove(o))
				{
					closeProcess(o, exitCode, probe, false);
				}
			}
			else
			{
				// A null result means this process was never recorded or was already closed, so no
				// second close event is sent.
				if(liveProcesses.remove(o) != null)
				{
					closeProcess(o, exitCode, probe, false);
				}
			}
		}
	}
	
	@Handler("processGetIn")
	public void recordInputStream(InputStream result, Class clazz, Object o)
	{
		if(!probe.isRecording())
		{
			return;
		}
		// The wrapper is unwrapped so that the stream whose read methods are instrumented is the
		// one linked to the process. unwrapInputStream can return null.
		InputStream stream = unwrapInputStream(result);
		probe.associate(stream, o, true, false);
	}
	
	@Handler("processGetOut")
	public void recordOutputStream(OutputStream result, Class clazz, Object o)
	{
		if(!probe.isRecording())
		{
			return;
		}
		FileOutputStream stream = unwrapFileOutputStream(result);
		probe.associate(stream, o, true, false);
	}

	// Consumes the pending record of the current thread. A zero or negative increment, such as -1
	// at end of stream, only clears it and records nothing.
	private void finishStreamOperation(Object o, int operation, int increment)
	{
		if(!probe.isRecording())
		{
			return;
		}
		ThreadState threadState = getThreadState();
		CallRecord pending = threadState.pending;
		if (pending == null)
		{
			return;
		}
		threadState.pending = null;
		if(increment > 0)
		{
			probe.record(pending.toEvent(probe));

			// The amount event is recorded only while the process's control object is still open,
			// so I/O after the process has ended adds no throughput.
			ProbeEvent event = (ProbeEvent)probe.createEvent(pending, operation, o);
			if (event.getControlObject() != null && !event.getControlObject().isClosed())
			{
				event.setAmount(increment);
				probe.record(event);
			}
		}
	}

	// Starts a pending call only for streams that were associated with a process; reads on other
	// FileInputStreams resolve to null and are ignored.
	private void startStreamOperation(Object o, int operation)
	{
		if (!probe.isRecording())
		{
			return;
		}
		Object context = probe.resolveControlObject(o, operation, false);
		if (context == null)
		{
			return;
		}
		ThreadState threadState = getThreadState();
		// The record is stored before it is pushed, so the matching exit handler on this thread
		// can find it.
		threadState.pending = new ProcessRecord(context);
		ProbeControl.pushEvent(probe, threadState.pending);
	}
	
	// Called on exceptions so that a failed operation leaves no pending record for the next call
	// on this thread.
	private void clearThreadRecord()
	{
		if (!probe.isRecording())
		{
			return;
		}
		getThreadState().pending = null;
	}
	
	//-- JVM IO: Read operation - single byte --------------------------------------
	@Handler(value = "readIo", at = Handler.ENTRY)
	public void beginRead(Class clazz, Object o)
	{
		startStreamOperation(o, READ_INDEX);
	}

	// The single-byte read always counts an amount of 1.
	@Handler("readIo")
	public void endRead(Class clazz, Object o)
	{
		finishStreamOperation(o, READ_INDEX, 1);
	}

	@Handler(value = "readIo", at = Handler.ERROR)
	public void onReadError(Throwable t, Class clazz, Object o)
	{
		clearThreadRecord();
	}

	@Handler(value = "readBytesIo", at = Handler.ENTRY)
	public void beginReadCount(Class clazz, Object o)
	{
		startStreamOperation(o, READ_INDEX);
	}

	// retval is the byte count returned by read, for example 512, which becomes the event amount;
	// -1 records nothing.
	@Handler("readBytesIo")
	public void updateRead(int retval, Class clazz, Object o)
	{
		finishStreamOperation(o, READ_INDEX, retval);
	}

	@Handler(value = "readBytesIo", at = Handler.ERROR)
	public void onReadCountError(Throwable t, Class clazz, Object o, int off)
	{
		clearThreadRecord();
	}

	//-- JVM IO: Read operation - bytes --------------------------------------

	public void beginReadBytes(Class clazz, Object o)
	{
		startStreamOperation(o, READ_INDEX);
	}

	public void updateReadBytes(int retval, Class clazz, Object o, byte[] b)
	{
		finishStreamOperation(o, READ_INDEX, retval);
	}

	public void onReadBytesError(Throwable t, Class clazz, Object o, byte[] buf)
	{
		clearThreadRecord();
	}
	
	public void beginWriteBytes(Class clazz, Object o)
	{
		startStreamOperation(o, WRITE_INDEX);
	}

	public void updateWrite(int retval, Class clazz, Object o)
	{
		// just 1 and 0
		finishStreamOperation(o, WRITE_INDEX, retval < 0 ? 0 : 1);
	}

	public void onWriteError(Throwable t, Class clazz, Object o)
	{
		clearThreadRecord();
	}

	//-- JVM IO: write operation - array of bytes --------------------------------------

	@Handler(value = "writeBytesIo", at = Handler.ENTRY)
	public void beginWriteOperation(Class clazz, Object o)
	{
		startStreamOperation(o, WRITE_INDEX);
	}

	// len is the third argument of write(byte[],int,int), as selected by withArgs(2). Writing 100
	// bytes records an amount of 100.
	@Handler("writeBytesIo")
	public void updateWriteCount(Class clazz, Object o, int len)
	{
		finishStreamOperation(o, WRITE_INDEX, len < 0 ? 0 : len);
	}

	@Handler(value = "writeBytesIo", at = Handler.ERROR)
	public void onWriteCountError(Throwable t, Class clazz, Object o)
	{
		clearThreadRecord();
	}

	// The pending call pushed at the start of a stream operation and turned into an event when it
	// finishes.
	private static class ProcessRecord extends CallRecord
	{
		private ProcessRecord(Object context)
		{
			super(context);
		}

		@Override
		public int getOperationType()
		{
			return -12;
		}
	}

	// Closes the control object of process o and stores the exit code in column 3 ("Exit Code").
	// The exit checker passes fromExitChecker=true, which clears thread id and duration because
	// the exit is noticed on the checker thread rather than on a thread that waited for the
	// process.
	private void closeProcess(Object o, int exitCode, Probe probe, boolean fromExitChecker)
	{
		ProbeEvent event = (ProbeEvent)probe.createCloseEvent(o);
		if (event.getControlObject() != null)
		{
			if(fromExitChecker)
			{
				event.setThreadId(0);
				event.setDuration(0L);
			}
			
			event.getControlObject().setValue(3, String.valueOf(exitCode), valueId);
			probe.record(event);
		}
	}
	
	// Returns the FileOutputStream under a BufferedOutputStream, the stream itself if it already
	// is one, and null otherwise or if reflection or the cast fails.
	static FileOutputStream unwrapFileOutputStream(OutputStream result)
	{
		FileOutputStream stream;
		try
		{
			stream = null;
			if(result instanceof BufferedOutputStream)
			{
				// Walks up from the runtime class to FilterOutputStream, because the out field is
				// declared there and getDeclaredField only finds fields of the exact class.
				Class cs = result.getClass().getSuperclass();
				do
				{
					if (cs.equals(FilterOutputStream.class))
					{
						break;
					}
					cs = cs.getSuperclass();
				}
				while(true);
				Field out = cs.getDeclaredField("out");
				out.setAccessible(true);
				stream = (FileOutputStream)out.get(result);
			} 
			else if(result instanceof FileOutputStream)
			{
				stream = (FileOutputStream)result;
			}
			return stream;
		}
		catch(Throwable t)
		{
			// stream cannot be unwrapped
		}
		return null;
	}

	// Works like unwrapFileOutputStream but reads the in field of FilterInputStream. A
	// FileInputStream or a java.lang.ProcessInputStream is returned as is, and null is returned
	// for anything else.
	static InputStream unwrapInputStream(InputStream result)
	{
		InputStream stream;
		
		try
		{
			stream = null;
			if(result instanceof BufferedInputStream)
			{
				Class cs = result.getClass().getSuperclass();
				do
				{
					if (cs.equals(FilterInputStream.class))
					{
						break;
					}
					cs = cs.getSuperclass();
				}
				while(true);
				Field in = cs.getDeclaredField("in");
				in.setAccessible(true);
				stream = (InputStream)in.get(result);
			}
			else if(result instanceof FileInputStream)
			{
				stream = result;
			}
			else if(result != null && "java.lang.ProcessInputStream".equals(result.getClass().getName()))
			{
				stream = result;
			}
			
			return stream;
		}
		catch(Throwable t)
		{
			// stream cannot be unwrapped
		}
		return null;
	}

	// Joins the arguments after the program name, quoting any that contain a space or a tab. It
	// returns null if an element is null.
	private static String buildCommandLine(String cmdarray[])
	{
		try
		{
			StringBuilder sb = new StringBuilder(80);
			for(int i = 1; i < cmdarray.length; i++)
			{
				if(i > 0)
				{
					sb.append(' ');
				}
				String arg = cmdarray[i];
				if(arg.indexOf(' ') >= 0 || arg.indexOf('\t') >= 0)
				{
					// An argument that already starts and ends with a quote is copied unchanged;
					// one that starts with a quote but does not end with one is left out.
					if(arg.charAt(0) == '"')
					{
						if(arg.endsWith("\""))
						{
							sb.append(arg);
						}
						continue;
					}
					sb.append('"');
					sb.append(arg);
					// A trailing backslash is doubled so that it does not escape the closing quote
					// added next.
					if(arg.endsWith("\\"))
					{
						sb.append("\\");
					}
					sb.append('"');
				} else
				{
					sb.append(arg);
				}
			}
			return sb.toString();
		}
		catch(Throwable t)
		{
			// command line cannot be built
		}
		return null;
	}

	// Formats the map as one key=value line per entry, each ending in a newline. For {A=1, B=2} it
	// gives "A=1\nB=2\n" in the map's iteration order, an empty string for null, and null if
	// iteration fails.
	private static String formatEnvironment(Map m)
	{
		try
		{
			if(m == null)
			{
				return "";
			}
			StringBuilder sb = new StringBuilder();
			for(Iterator<Map.Entry> iterator = m.entrySet().iterator(); iterator.hasNext();)
			{
				Map.Entry entry = iterator.next();
				sb.append(entry.getKey());
				sb.append('=');
				sb.append(entry.getValue());
				sb.append('\n');
			}
			return sb.toString();
		}
		catch(Throwable t)
		{
			// environment cannot be formatted
		}
		return null;
	}

}
