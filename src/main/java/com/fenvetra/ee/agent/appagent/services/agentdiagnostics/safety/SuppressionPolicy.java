package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.util.javaspecific.BoundedCounter;

/**
 * When errors of the agent's interceptors are logged, and when an interceptor is suppressed.
 * An error is logged the first {@link #LOGGED_FAILURES} times and then every {@link #LOG_INTERVAL}th
 * time; a rule stays in force while it failed fewer than {@link #RULE_THRESHOLD} times. An
 * interceptor type is suppressed once its failure rate is over the threshold of the error rate
 * counter, or once its bounded counter is full.
 */
public class SuppressionPolicy {

    static final short LOGGED_FAILURES = 5;

    static final short LOG_INTERVAL = 100;

    static final short RULE_THRESHOLD = 10;

    private final ErrorRateCounter rates = new ErrorRateCounter();

    /** @return true while the safety limits are in force */
    public static boolean isActive() {
        return SafetyConfig.getInstance().isActive();
    }

    public static boolean shouldLog(short failCount) {
        return failCount <= LOGGED_FAILURES || failCount % LOG_INTERVAL == 0;
    }

    public static boolean isWithinRuleThreshold(short failCount) {
        return failCount < RULE_THRESHOLD;
    }

    boolean shouldSuppress(int type) {
        rates.recordTotal(type);
        rates.recordFailure(type);
        if (rates.isOverThreshold(type)) {
            rates.flag(type);
        }
        return rates.isFlagged(type);
    }

    boolean shouldSuppress(int type, BoundedCounter<Integer> counter) {
        return !counter.add(type) || shouldSuppress(type);
    }
}
