package com.fenvetra.ee.agent.util;

/**
 * Control-flow flag read by the JMS exit-call interceptor; it starts at false, the normal path.
 */
public class RuntimeFlags {
    public static boolean alternateFlow;
}
