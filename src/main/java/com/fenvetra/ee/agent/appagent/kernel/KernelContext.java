package com.fenvetra.ee.agent.appagent.kernel;

import java.lang.instrument.Instrumentation;

/**
 * The kernel as the transaction monitor keeps it: the JVM's instrumentation.
 */
public interface KernelContext {
    Instrumentation getInstrumentation();
}
