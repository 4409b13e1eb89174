package com.fenvetra.ee.agent.util;

/**
 * Control-flow guard read by the transaction monitor service; it starts at 0, the normal path.
 */
public class FlowGuard {
    public static int counter;
    public static int state;
}
