package com.torrenex.agent;

import com.torrenex.agent.comm.ServerLink;
import com.torrenex.agent.probe.ProbeInstaller;
import com.torrenex.agent.runtime.logging.category.LogCategory;
import com.torrenex.agent.sampling.Sampler;
import com.torrenex.agent.telemetry.Telemetries;
import com.torrenex.agent.transaction.TransactionCollector;
import com.torrenex.agent.transaction.TransactionTransformer;
import com.torrenex.agent.util.Log;
import com.torrenex.server.transform.ProguardMapper;

import java.io.File;
import java.lang.instrument.Instrumentation;

/**
 * The start of the agent ("-javaagent:torrenex.jar=options"): it instruments the monitored
 * program's @Instrumented methods, samples their threads, reads its @MetricInfo telemetries and
 * sends all to the server; with a ProGuard "mappingFile" it records the original names. A failure
 * here is logged and leaves the program running unmonitored.
 */
public class Agent {
	/**
	 * The group of the agent's own threads.
	 */
	public static final ThreadGroup threadGroup = new ThreadGroup("torrenex");

	public static void premain(String agentArgs, Instrumentation instrumentation) {
		try {
			AgentSettings.parse(agentArgs);
			Sampler sampler = Sampler.getInstance();
			sampler.configure(AgentSettings.getSamplingOptions(), false);
			sampler.start();
			ServerLink.getInstance().start();
			new Telemetries().start();
			TransactionCollector.start();
			String mappingFile = AgentSettings.getString("mappingFile", "");
			if (!mappingFile.isEmpty()) {
				// A missing file is only logged; loading it is still attempted.
				if (!new File(mappingFile).isFile())
					Log.log(LogCategory.COMMON, 0, true, "mapping file %s not found\n", mappingFile);
				ProguardMapper.load(new File(mappingFile));
			}
			// false means classes that are already loaded are not retransformed; only classes
			// loaded from now on pass through it.
			instrumentation.addTransformer(new TransactionTransformer(!mappingFile.isEmpty()), false);
			ProbeInstaller.install(instrumentation);
			Log.log(LogCategory.COMMON, 1, true, "started, server %s:%d\n", AgentSettings.getHost(), AgentSettings.getPort());
		} catch (Throwable t) {
			// Catches Throwable so that no failure of the agent stops the program from starting.
			Log.logThrowable(LogCategory.COMMON, 0, true, t);
		}
	}
}
