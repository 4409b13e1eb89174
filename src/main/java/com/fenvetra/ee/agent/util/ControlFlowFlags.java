package com.fenvetra.ee.agent.util;

/**
 * Loop-exit flags read by the transaction filters; they start at false, the normal path.
 */
public class ControlFlowFlags {
    public static int loopExitFlag;
    public static int scanExitFlag;
}
