package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The calls reported as failing, as "class.method", within the depth and up to the limit that
 * {@link SafetyConfig} sets.
 */
public class ReportBuffer {

    private static final Logger logger = Logger.getLogger(ReportBuffer.class.getName());

    private final List<String> calls = new ArrayList<String>();

    synchronized void record(String className, String methodName, int depth) {
        SafetyConfig config = SafetyConfig.getInstance();
        if ((config.hasDepth() && depth > config.getDepth()) || (config.hasLimit() && calls.size() >= config.getLimit())) {
            return;
        }
        calls.add(className + '.' + methodName);
    }

    /** Drops the calls past a lowered limit. */
    synchronized void refresh() {
        SafetyConfig config = SafetyConfig.getInstance();
        while (config.hasLimit() && calls.size() > config.getLimit()) {
            calls.remove(calls.size() - 1);
        }
    }

    /** Logs the recorded calls and empties the buffer. */
    synchronized void flush() {
        for (String call : calls) {
            logger.info("Failing call: " + call);
        }
        calls.clear();
    }
}
