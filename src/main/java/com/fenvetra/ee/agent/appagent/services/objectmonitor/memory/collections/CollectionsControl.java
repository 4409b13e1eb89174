/*
 * Controls collection capture through static state only. initialize must run first: it sets up the
 * capture rules, builds the memory calculator, applies any saved limits and creates the collector
 * and the record handler. start and pause clear the stopped flag and start the collector; stop
 * tears everything down and clears the registries. The record methods pass objects to the handler
 * only while the kernel is enabled and capture is initialized and not stopped. The flags started,
 * finished, drained and stopped are shared across these calls and are read by isReady and
 * getState.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ObjectMonitorConfig;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.CollectionsState;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryCollector;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.Log4jAdapter;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.memory.MemoryCalculator;
import com.fenvetra.ee.util.memory.MemoryCalculatorBuilder;
import com.fenvetra.ee.util.memory.MemoryCalculatorFactory;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

public class CollectionsControl {

	private static final Logger log = Logger.getLogger(decode(toChars("")));
	/**
	 * dataLog is the log that is handed to the memory calculator through its adapter.
	 */
	private static final Logger dataLog = Logger.getLogger(decode(toChars("")));
	private static final Logger auditLog = Logger.getLogger(decode(toChars("")));

	public static int defaultCount = 30;
	public static int currentCount = defaultCount;

	public static int defaultSizeMb = 5;

	/**
	 * 5 MB expressed in bytes: 5 * 1024 * 1024 = 5,242,880.
	 */
	public static int maxBytes = defaultSizeMb*1024*1024;
	
	public static int defaultRecords = 500;
	public static int currentRecords = defaultRecords;

	public static volatile boolean disabled = false;

	public static volatile boolean trackingEnabled = false;

	public static volatile int maxDepth = 30;

	public static volatile int currentDepth = maxDepth;

	static MemoryCalculator calculator = null;

	/**
	 * Starts out true, so every record call returns early until start or pause clears it.
	 */
	public  static AtomicBoolean stopped = new AtomicBoolean(true);

	static volatile boolean initialized = false;


	/**
	 * Count and depth limits that were set before the calculator existed. initialize applies them
	 * only when they are above zero.
	 */
	private static int savedCount = 0;
	private static int savedDepth = 0;

	private static volatile boolean finished = false;
	private static volatile boolean started = false;
	private static volatile boolean drained = false;
	private static ObjectRecordHandler handler = null;

	private static ScheduledTask task = null;

	private RecordBuffer buffer = null;
	private static CommonServices commonServices;
	
	public static volatile int pollInterval = 1000;
	public static volatile int cleanupInterval = 300;
	public static volatile boolean immediate = false;
	public static volatile boolean debugEnabled = false;
	private static final CollectionsState state = new CollectionsState();

	static final ArrayList<ArrayList<MemoryBatch>> pendingBatches = new ArrayList<ArrayList<MemoryBatch>>(1);
	private static MemoryCollector collector;

	/**
	 * Sixteen log and event texts, each used by a fixed index, so their order must stay as it is.
	 */
	private static final String[] MESSAGES = new String[] {
	decode(toChars("")),
	decode(toChars("")),
	decode(toChars("")),
	decode(toChars("")),
	decode(toChars("")),
	decode(toChars("")),
	decode(toChars("")),
	decode(toChars("")),
	decode(toChars("")),
	decode(toChars("")),
	decode(toChars("")),
	decode(toChars("")),
	decode(toChars("")),
	decode(toChars("")),
	decode(toChars("")),
	decode(toChars(""))};

	/**
	 * initialized is set last, so a record call cannot reach the handler before it exists. Saved
	 * limits are applied right after the calculator is built.
	 */
	public static void initialize(Instrumentation instrumentation, CommonServices cu, AgentContext agentContext, String[] repoArray, String[] captureArray) {
		commonServices = cu; 

		CollectionCaptureRules.init(agentContext, repoArray, captureArray);

		calculator = new MemoryCalculatorBuilder(instrumentation, new Log4jAdapter(dataLog), MemoryCalculatorFactory.CalculatorType.ADVANCED, null,null).build();

		if (savedCount>0)
			calculator.setMaxCount(savedCount);

		if (savedDepth>0)
			calculator.setMaxDepth(savedDepth);

		collector = new MemoryCollector();
		handler = new ObjectRecordHandler();
		initialized = true;

	}

	public static MemoryCollector getCollector() {
		return collector;
	}


	// Currently does nothing.
	private static void clearState() {
	}


	/**
	 * The byte limit is divided in integers before the float cast, so for example 5,500,000 bytes
	 * logs as 5.0.
	 */
	private static void logSettings() {
		log.info(MESSAGES[10]+currentCount +MESSAGES[3]);
		log.info(MESSAGES[8]+((float)(maxBytes/(1024*1024)))+MESSAGES[9]);
		log.info(MESSAGES[5]+currentDepth +MESSAGES[2]);
		log.info(MESSAGES[7]+pollInterval+"");
		log.info(MESSAGES[4]+ cleanupInterval +MESSAGES[6]);
	}


	/**
	 * 	Once monitoring has started, reports ready only after it has finished and been drained.
	 */
	public static boolean isReady() {
		// Before any start this reports true. While started, both finished and drained must be
		// set.
		if (started) {
			return finished && drained;
		} else {
			return true;
		}
	}

	/**
	 * When the calculator exists, the count is applied to it at once and is also kept only when
	 * controlFlag is set. Before initialize it is kept, so that initialize can apply it; for
	 * example, 40 set early becomes the calculator's maximum count.
	 */
	public static void setSavedCount(int count) {
		if (calculator != null) {
			calculator.setMaxCount(count);
			if (!AgentFlags.controlFlag)
				return;
		}

		savedCount = count;
	}

	/**
	 * Same rule as setSavedCount, but for the maximum depth.
	 */
	public static void setSavedDepth(int depth) {
		if (calculator != null) {
			calculator.setMaxDepth(depth);
			if (!AgentFlags.controlFlag)
				return;
		}

		savedDepth = depth;
	}
	
	public static void reset() {
		CollectionCaptureRules.stop();
	}

	/**
	 * Recreates the handler if stop has set it to null. The stopped flag is cleared before capture
	 * rules and collector start, so records begin to reach the handler from that point on.
	 */
	public static void start() {
		if (!initialized) {
			log.warn(MESSAGES[0]);
			return;
		}
		if (handler == null)
			handler = new ObjectRecordHandler();
		stopped.set(false);
		String message = MESSAGES[1];
		log.info(message);
		postEvent(message);

		logSettings();
		started = true;

		clearState();
		CollectionCaptureRules.start();

		collector.start();
	}

	/**
	 * 	Starts monitoring after the poll interval.
	 */
	public static void enableDeferred() {
		// Runs start once, pollInterval milliseconds later (1000 by default); the initialized
		// check happens at that later time.
		AgentConfiguration.getScheduler().schedule(new Runnable() {
			public void run() {
				start();
			}
		}, pollInterval, AgentTimeUnit.MILLISECONDS);
	}

	/**
	 * 	Applies the capture rules again while monitoring runs.
	 */
	public static void refresh() {
		// Stopping and then starting the rules makes them take the current capture settings again.
		// The call is skipped while capture is uninitialized or stopped.
		if (initialized && !stopped.get()) {
			CollectionCaptureRules.stop();
			CollectionCaptureRules.start();
		}
	}

	/**
	 * 	The settings of the running monitoring; null while it does not run.
	 */
	public static CollectionsState getState() {
		// The same shared settings object is returned on every call; null is returned only while
		// started is false.
		return started ? state : null;
	}

	public static void stop() {
		// A second stop, or a stop before initialize, returns here without doing anything.
		if (!initialized || stopped.get())
			return;

		if (!stopped.get()) {
			CollectionCaptureRules.stop();
			finished = true;
			started = false;
		}

		stopped.set(true);

		collector.stop();
		ObjectMonitorService.getCollectionsMonitor().stop();
		if (null != task) {
			task.cancel( true);
			task = null;
			drained = true;
		}

		if (handler != null) {
			handler.close();
			handler = null;
		}

		CollectionsRegistry.getInstance().clear();

		// The list is not synchronized, so it is cleared while holding its own monitor.
		synchronized (pendingBatches) {
			pendingBatches.clear();
		}

		ObjectMonitorService.getMemoryManager().clearCollections();
		String message = MESSAGES[15];
		log.info(message);
		postEvent(MESSAGES[14]);

	}

	public static void stopIfEnabled() {
		if (ObjectMonitorConfig.isEnabled()) {
			// Resumes capture through pause, but only while some kind of object monitoring is
			// switched on.
			pause();
		}
	}

	/**
	 * 	Clears the stopped flag and restarts the collector without touching the capture rules.
	 */
	public static void pause() {

		// Unlike start, this does not check initialized or restart the capture rules.
		if (handler == null)
			handler = new ObjectRecordHandler();
		stopped.set(false);
		String message = MESSAGES[13];
		log.info(message);
		collector.start();
		postEvent(MESSAGES[12]);
	}
	
	public static void shutdown() {
		stop();
	}


	public static void recordObject(Object o) {
		// Calls are dropped while the kernel is disabled or capture is not running.
		if (AgentKernel.getInstance().isDisabled() || !initialized || stopped.get())
			return;

		handler.record(o);
	}

	public static void recordObject(Object o, String reference) {
		if (AgentKernel.getInstance().isDisabled() || !initialized || stopped.get())
			return;

		handler.record(o);
	}

	public static void recordField(Object o) {
		if (AgentKernel.getInstance().isDisabled() || !initialized || stopped.get())
			return;

		handler.record(o);
	}

	public static void recordField(Object o, String reference) {
		if (AgentKernel.getInstance().isDisabled() || !initialized || stopped.get())
			return;

		handler.record(o);
	}

	public static String captureStack() {

		// When controlFlag is set, the loop stops after the first stack element.
		boolean b = AgentFlags.controlFlag;
		
		StringBuffer sb = new StringBuffer();
		
		for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
			
			sb.append(element).append("\n");

			if (b) break;
		}

		return sb.toString();
	}


	/**
	 * Publishes an INFO memory event with an empty detail map, using the shared subtype text.
	 * commonServices is set by initialize.
	 */
	private static void postEvent(String message) {
		AgentEventData event = new AgentEventData(System.currentTimeMillis(), NotificationSeverity.INFO,
				 EventType.MEMORY, Collections.<String,Object>emptyMap(), message);
		event.setSubType(MESSAGES[11]);
		commonServices.publishEvent(event);


	}

	/**
	 * Returns its argument so that callers can set the flag and test it in one expression.
	 */
	static boolean setDrained(boolean b) {
		drained = b;
		return b;
	}

	static Logger getLog() {
		return log;
	}

	static void postMessage(String message) {
		postEvent(message);
	}

	private static char[] toChars(String s2) {
		char[] charArray = s2.toCharArray();

		// Only a one-character array is changed here. Empty and longer arrays pass to decode
		// unchanged.
		if (charArray.length == 1) {
			charArray[0] ^= 0x13;
		}

		return charArray;
	}

	// XOR-decodes an encoded string constant
	private static String decode(char[] charArray) {

		for (int i = 0, length = charArray.length; i < length; i++) {
			// The mask repeats every five characters and is chosen by i % 5.
			switch (i % 5) {
				case 0: charArray[i] ^= 115; break;
				case 1: charArray[i] ^= 71; break;
				case 2: charArray[i] ^= 127; break;
				case 3: charArray[i] ^= 107; break;
				default: charArray[i] ^= 19;
			}
		}

		return new String(charArray).intern();
	}
}
