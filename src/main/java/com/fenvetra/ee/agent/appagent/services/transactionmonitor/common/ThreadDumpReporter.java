/*
 * Logs the current thread's stack trace together with the caller frames resolved from it, for a
 * limited number of dumps. Loading the class fills its text table and schedules a StackSamplerTask
 * with a 60000 ms delay and period. Each dumpThreadState call checks the shared volatile disabled
 * flag and counts the attempt. It then resolves caller frames from the stack with the agent's
 * Instrumentation, and writes a header, the thread and stack, one line per frame that has a call
 * type, and a footer. disable cancels the scheduled task and sets the same flag.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallerFrameResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.util.ConstantKeys;
import com.fenvetra.ee.util.StackMarker;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.instrument.Instrumentation;
import java.util.Collection;

public class ThreadDumpReporter {

	/* Constants */

	public static final String configKeyPrimary;
	public static final String configKeySecondary;
	public static final String configKeyTertiary;

	/** The number of times we will dump the thread state before giving up! */
	public static final int maxDumps = 20;

	/** The number of milliseconds between each scheduled run. */
	public static final int intervalMillis = 60000;


	/* Cache */
	private static final Logger logger;
	/** Keeps track of how many times we've dumped the thread state so that we eventually stop dumping it. */
	private static volatile int dumpCount;

	/* --- Support ---------------------------------------------------------*/

	private static volatile boolean disabled;
	/**
	 * Handle of the sampler task scheduled at class load; disable cancels the task through this
	 * field.
	 */
	private static ScheduledTask scheduledTask;

	/* ---------------------------------------------------------------------*/
	/* --- Static Initializers ------                                      -*/
	/* ---------------------------------------------------------------------*/
	private static final String[] strings;

	static {
		strings = new String[6];

		configKeyPrimary = decodeString(decodeChars(""));
		configKeySecondary = decodeString(decodeChars(""));
		configKeyTertiary = decodeString(decodeChars(""));
		strings[2] = decodeString(decodeChars(""));
		strings[3] = decodeString(decodeChars(""));
		strings[4] = decodeString(decodeChars(""));
		strings[1] = decodeString(decodeChars(""));
		strings[0] = decodeString(decodeChars(""));
		strings[5] = decodeString(decodeChars(""));

		logger = Logger.getLogger(decodeString(decodeChars("")));

		// Schedule the sampler task at a fixed interval

		scheduledTask = AgentConfiguration.getInstance().scheduleTask(
				new StackSamplerTask(null),
				intervalMillis, intervalMillis,
				AgentTimeUnit.MILLISECONDS);
	}

	public static void dumpThreadState() {
		// Read once per dump, so the flag cannot change how the frame loop below behaves partway
		// through.
		boolean yolo = AgentFlags.controlFlag;
		if (disabled) {
			return;
		}

		// Counting comes before the dump, so the call that crosses the limit still logs: the 21st
		// call raises dumpCount to 21, sets disabled and resets the count to 0, and the 22nd
		// returns at the check above.
		recordDumpAttempt();

		Instrumentation instrumentation = TransactionMonitorAgentService.getTransactionMonitor().getKernel().getInstrumentation();
		StackTraceElement[] allStackTraceElements = ThreadUtils.getStackTrace(new StackMarker());
		Collection<CallerFrame> callerFrames = CallerFrameResolver.resolve(instrumentation, allStackTraceElements);

		logger.info(strings[2]);
		logger.info(strings[1] + ThreadUtils.format(Thread.currentThread()) + strings[4] + ThreadUtils.format(allStackTraceElements) + strings[0]);
		int i = 0;
		// Frames without a call type are skipped and i advances only for logged frames, so
		// numbering stays consecutive; with the control flag set, the loop stops after the first
		// frame whether or not that frame was logged.
		for (CallerFrame callerFrame : callerFrames) {
			if (callerFrame.getCallType() != null) {
				StringBuilder sb = new StringBuilder();
				sb			.append(i++)
							.append("")
							.append("\t")
							.append(ConstantKeys.lookup(callerFrame.getCallType(), callerFrame.getCallType()))
							.append("\t")
							.append(callerFrame.getClassName())
							.append("\t")
							.append("\t")
							.append(callerFrame.getMethodName());
				logger.info(sb.toString());
			}
			if (yolo) {
				break;
			}
		}
		logger.info(strings[5] + ThreadUtils.format(Thread.currentThread()));
		logger.info(strings[3]);
	}

	private static void recordDumpAttempt() {
		dumpCount++;
		if (dumpCount > maxDumps) {
			disabled = true;
			dumpCount = 0;
		}
	}

	/**
	 * Cancel the scheduled task and disable any further thread dumps
	 */
	public static void disable() {
		// With no scheduled task this does nothing, leaving the disabled flag unchanged.
		if (scheduledTask != null) {
			scheduledTask.cancel(false);
			disabled = true;
		}
	}

	/**
	 * Returns the value just stored, not the previous one.
	 */
	static boolean setDisabled(boolean disabled) {
		ThreadDumpReporter.disabled = disabled;
		return disabled;
	}

	/* Decoding of the encoded string constants. */
	private static char[] decodeChars(String input){
		char[] chars = input.toCharArray();
		// A single-character input gets one extra XOR here before decodeString applies its own
		// per-index XOR; longer inputs pass through unchanged.
		if(chars.length == 1){
			chars[0] = (char) (chars[0] ^ 57);
			return chars;
		}
		return chars;
	}

	private static String decodeString(char[] chars) {
		int len = chars.length;
		for(int i = 0; i < len; i++){
			char cons = (char) 0;
			switch(i % 5){
			case 0:
				cons = 54;
				break;
			case 1:
				cons = 28;
				break;
			case 2:
				cons = 43;
				break;
			case 3:
				cons = 85;
				break;
			default:
				cons = 57;
				break;
			}
			chars[i] = (char) (chars[i] ^ cons);
		}
		return new String(chars).intern();
	}
}
