/*
 * Static hub that routes call reports from instrumented code to a replaceable ReportSink. start
 * creates the suppression policy, report buffer, config and a DefaultReportSink, then binds a
 * SafetyDispatcher for interceptor failures. Each report call is gated by the armed flag, which
 * setArmed raises and which report, reset, restore and a suppressing policy lower, so one arming
 * allows at most one report. activateFallback installs an ActiveReportSink and sets switched,
 * after which reports also reach the sink marked as errors; reset and restore put back a no-op or
 * a default sink.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.javaspecific.BoundedCounter;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SafetyManager {

    private static Logger logger = Logger.getLogger(decode(prepare("")));

    /**
     * Null until init runs, so resetSink, restore and SafetyConfig.refreshSafety depend on init
     * having been called.
     */
    protected static volatile ReportBuffer reporter;
    protected static volatile ReportSink sink = NoOpReportSink.INSTANCE;
    protected static SafetyConfig config;
    protected static SuppressionPolicy suppression;
    /**
     * Marks that the fallback sink is installed; report sends error reports only while this is
     * true.
     */
    protected static volatile boolean switched = false;
    protected static volatile boolean armed = false;

    public static ReportBuffer getReporter() {
        return reporter;
    }

    public static void setSink(ReportSink override) {
        sink = override;
    }

    public static ReportSink getSink() {
        return sink;
    }

    static void init(SuppressionPolicy override) {
        suppression = override;
        reporter = new ReportBuffer();
        config = SafetyConfig.getInstance();
        // The default sink shares this buffer and config, so what it records lands in the buffer
        // returned by getReporter.
        sink = new DefaultReportSink(reporter, config);
    }

    /** Starts the safety manager; from then on the interceptors' failures go to its dispatcher. */
    public static void start() {
        init(new SuppressionPolicy());
        FastInterceptorClassRegistryBoot.bindFailureDispatcher(new SafetyDispatcher());
    }

    public static void reset() {
        if (reporter != null) reporter.flush();
        // Drops to the no-op sink but leaves switched as it was.
        if (sink != null) {
            sink = NoOpReportSink.INSTANCE;
        }
        armed = false;
    }

    public static void resetSink() {
        sink = new DefaultReportSink(reporter, config);
    }

    public static void setArmed(boolean flag) {
        armed = flag;
    }

    public static void restore() {
        if (sink != null) {
            sink = new DefaultReportSink(reporter, config);
            switched = false;
        }
        armed = false;
    }

    static void suppress(int suppressedType, BoundedCounter<Integer> counter) {
        // Before init there is no policy, so nothing is suppressed. When the policy decides to
        // suppress, disarming makes the next report return at once.
        if (suppression == null) return;

        boolean suppressing = suppression.shouldSuppress(suppressedType, counter);
        if (suppressing) {
            armed = false;
        }
    }

    static void suppress(int suppressedType) {
        if (suppression == null) return;

        boolean suppressing = suppression.shouldSuppress(suppressedType);
        if (suppressing) {
            armed = false;
        }
    }

    /**
    Reports the call to the current sink, swallowing any failure.
     */
    public static void report(String className, String methodName, int depth, Class target) {
        try {

            // armed is cleared before any reporting, so each setArmed(true) permits one pass, and
            // a report made again from inside the sink on this thread returns here.
            if (!armed) return;
            armed = false;

            // With the error flag raised, the sink gets a non-error report and the rule
            // suppression threshold flag is reset; in mode 0 nothing more is done. Example: flag
            // raised, mode 1 and switched true give two sink calls, first with false and then with
            // true.
            if (AgentErrorHandler.safeIsErrorFlagRaised()) {

                sink.report(false, className, methodName, depth, target);
                AgentErrorHandler.safeResetRuleSuppressionThresholdFlag();

                if (AgentFlags.mode == 0) return;

            }

            boolean shovel = switched;
            if ( !shovel ) return;

            sink.report(true, className, methodName, depth, target);
        } catch (Throwable t) {
            try {
                logger.error(reportErrorTag, t);
            } catch (Throwable gag) {
            }
        }
    }

    /**
    Reports the call described by the execution environment, swallowing any failure.
     */
    public static void report(MethodExecutionEnvironment env) {

        // Takes the same steps as the other report, but hands the environment to
        // reportEnvironment.
        try {

            if (!armed) return;
            armed = false;

            if (AgentErrorHandler.safeIsErrorFlagRaised()) {
                sink.reportEnvironment(false, env);
                AgentErrorHandler.safeResetRuleSuppressionThresholdFlag();

                if (AgentFlags.mode == 0) return;

            }
            boolean shovel = switched;
            if ( !shovel ) return;

            sink.reportEnvironment(true, env);
        } catch (Throwable t) {
            try {
                logger.error(reportErrorTag, t);
            } catch (Throwable gag) {
            }
        }
    }

    static void activateFallback() {

        // The instanceof test is repeated after locking the current sink, so that among threads
        // entering with the same sink only the first installs the ActiveReportSink and logs the
        // switch.
        if (!(sink instanceof ActiveReportSink)) synchronized (sink) {

            if (!(sink instanceof ActiveReportSink)) {
                logger.info(normalSwitchTag);
                switched = true;
                sink = new ActiveReportSink(reporter, config);
            }

        }

    }


	/**
	 * The first entry tags logged report failures and the second tags the switch to the fallback
	 * sink.
	 */
	private static final String[] strings = new String[] {
		decode(prepare("")), 
		decode(prepare(""))
	};
	private static final String reportErrorTag = strings[0];
	private static final String normalSwitchTag = strings[1];

	private static char[] prepare(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x6d;
		}
		return chars;
	}

	// Decodes an obfuscated string constant.
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 39;
					break;
				case 1:
					key = 108;
					break;
				case 2:
					key = 24;
					break;
				case 3:
					key = 57;
					break;
				default:
					key = 109;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
